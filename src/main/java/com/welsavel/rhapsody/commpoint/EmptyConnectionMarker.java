/*
 * Memberless class; ConnectionValidator takes one as a constructor argument it ignores.
 */
package com.welsavel.rhapsody.commpoint;

class EmptyConnectionMarker {
}
