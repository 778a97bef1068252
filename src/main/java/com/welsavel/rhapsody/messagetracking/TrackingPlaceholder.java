/*
 * An empty class with no fields or methods, so it carries no behaviour.
 */
package com.welsavel.rhapsody.messagetracking;

class TrackingPlaceholder
{
}
