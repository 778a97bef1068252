/*
 * Linked-list node for a route queue; its name is copied once at construction.
 */
package com.welsavel.rhapsody.thread;

import com.welsavel.rhapsody.queue.RouteQueue;

class QueueNode
{
    RouteQueue queue;

    String name;

    QueueNode next = null;

    QueueNode(RouteQueue queue)
    {
        this.queue = queue;
        this.name = queue.getName();
    }
}
