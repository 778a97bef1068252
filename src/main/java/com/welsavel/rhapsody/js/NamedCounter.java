/*
 * Holds a named current value and maximum value, with the name fixed at construction.
 */
package com.welsavel.rhapsody.js;

class NamedCounter {
   private final String name;
   private volatile int currentValue;
   private volatile int maxValue;

   NamedCounter(String name, int currentValue, int maxValue) {
      this.name = name;
      this.currentValue = currentValue;
      this.maxValue = maxValue;
   }

   int getCurrentValue() {
      return currentValue;
   }

   public int getMaxValue() {
      return maxValue;
   }

   // the name of counter can not be changed.

   public int incValue() {
      // Post-increment: with a current value of 4 this returns 4 and leaves 5, and maxValue is not
      // checked.
      return currentValue++;
   }

   public void setMaxValue(int value) {
      maxValue = value;
   }

   public void setCurrentValue(int value) {
      currentValue = value;
   }

   public String getName() {
      return name;
   }
}
