package com.welsavel.rhapsody;

/**
 *  Purpose:  Just a class to wrap the call to shutdown the engine
 *            so that a new thread can be spawned to detect if the
 *            shutdown actually does occur.
 *
 **/
class EngineShutdownThread extends Thread
{
  private final ShutdownWatchdog watchdog;

  EngineShutdownThread(ShutdownWatchdog wd, final String shutDownName)
  {
    super(shutDownName);
    watchdog = wd;
  }

  public void run()
  { 
     ShutdownWatchdog.getEngine(watchdog).shutDownEngine();
  } 
}
