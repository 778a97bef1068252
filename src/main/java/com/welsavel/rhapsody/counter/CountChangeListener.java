/*
 * Callback that receives a counter's ID with its previous and new count.
 */
package com.welsavel.rhapsody.counter;

public interface  CountChangeListener {
   
    public void countChanged(String counter, long oldCount, long newCount); 

}
