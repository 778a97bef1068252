/*
 * Empty marker type that DescriptorData's tag-taking constructor requires; it carries no data.
 */
package com.welsavel.rhapsody.core;

class PrivateAccessTag {
}
