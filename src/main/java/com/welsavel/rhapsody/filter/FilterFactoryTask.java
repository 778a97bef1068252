package com.welsavel.rhapsody.filter;

import java.util.TimerTask;

/**
 * A TimerTask which runs the filter factory's periodic sweep.
 *
 */
class FilterFactoryTask extends TimerTask {
  private LCFilterFactory factory;

  FilterFactoryTask(LCFilterFactory factory) {
    this.factory = factory;
  }

  public void run() {
    LCFilterFactory.runSweep(factory);
  }
}
