/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

class PersistenceMarker {
}
