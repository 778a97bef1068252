/*
 * Empty marker type taken by constructors meant to be called within this package, such as
 * CaseInsensitiveComparator's.
 */
package com.welsavel.rhapsody.core;

class PackageAccessTag {
}
