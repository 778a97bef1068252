package com.welsavel.rhapsody;

/**
 *  Runs the engine shutdown on a separate thread and waits up to one
 *  minute for it to finish, then reports the outcome on standard output.
 *
 **/
class ShutdownWatchdog extends Thread
{
  private final WelsavelMessagingEngine engine;
  
  ShutdownWatchdog(WelsavelMessagingEngine engine, final String engineName)
  {
    super(engineName);
    this.engine = engine;
  }

  public void run()
  {
    Thread shutDownThread = new EngineShutdownThread(this, decodeString(""));
    long shutdown = System.currentTimeMillis();
    shutDownThread.start();
    
    try
    {
      shutDownThread.join(60000);
    } catch (InterruptedException exception)
    {
    } 
    
    long millis = System.currentTimeMillis() - shutdown;
    if (millis >= 60000)
    {
      System.out.println(decodeString(""));
      if (RhapsodyFileSystem.controlFlag == 0)
      {
        return;
      } 
    } 
    System.out.println(decodeString(""));
  } 
    
  static WelsavelMessagingEngine getEngine(ShutdownWatchdog wd)
  {
    return wd.engine;
  } 

  private static String decodeString(String encodedString)
  {
    if (encodedString.length() == 0) return encodedString;
    char[] chars = encodedString.toCharArray();
    int length = chars.length;
    int i = 0;
    // Each character is XORed with a key that repeats every five positions
    do
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 33; break;
        case 1: key = 35; break;
        case 2: key = 27; break;
        case 3: key = 17; break;
        default: key = 113; break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }
}
