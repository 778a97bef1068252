/*
 * Declares an empty package-private class with no members.
 */
package com.welsavel.rhapsody.admin;

class AdminPlaceholder 
{
}
