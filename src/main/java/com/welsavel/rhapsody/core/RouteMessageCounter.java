/*
 * Declares callbacks that report message counts for a route, keyed by route name.
 */
package com.welsavel.rhapsody.core;

public interface RouteMessageCounter
{
    void updateNumberRouteMessages(String routeName, int n);
    void updateNumberWaitingRouteMessages(String routeName, int n);
}
