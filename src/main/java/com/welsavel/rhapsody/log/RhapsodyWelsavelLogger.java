package com.welsavel.rhapsody.log;

import com.orion.welsavel3.WelsavelLogger;
import com.orion.welsavel3.WelsavelLoggerFactory;

import org.apache.log4j.Priority;

/**
   Each new request for a log class results in a new WelsavelLogger instance
   being returned which routes info out of the Welsavel 3 kernel into the
   rhapsody log facility. The returned object is intended for use by this
 package only.
*/

public class RhapsodyWelsavelLogger implements WelsavelLoggerFactory {

    private LogManager       logManager;
    private org.apache.log4j.Priority priority;
    private final static String defaultPrefix = "";

   /**
       Creates a new welsavel logging class.
    */

   public RhapsodyWelsavelLogger(LogManager logManager, Priority priority) {
        this.logManager = logManager;
        this.priority   = priority;
    }

   /**
       Retrieves a new logger for use by the Welsavel kernel. The name
       should meaningfully indicate the purpose of the logging class.
    */

   public WelsavelLogger getLogger(String name) {
        Logger theLogger
             = this.logManager.getLogInstance(decodeString("") + name);
        return new WelsavelLoggerAdapter(this, theLogger);
     }

   static org.apache.log4j.Priority getPriority(RhapsodyWelsavelLogger s) {
      return s.priority;
   }

 // Decodes a string obfuscated with a position-dependent XOR.
 private static String decodeString(String string){
        if (string.length() == 0) return string;
        char [] cStr = string.toCharArray();
        int length = cStr.length;
        boolean t = false;
        if (length > 1)
            t = true;
        else
            t = false;
        for(int i = 0; (t)?(i < length):true; i++){
            cStr[i] = (char)(cStr[i] ^
                            ((i % 5 == 0)?37:
                            ((i % 5 == 1)?65:
                            ((i % 5 == 2)?85:
                            ((i % 5 == 3)?102:39)))));
            if(length != 0) {
                t = true;
                } else {
                cStr = string.toCharArray();
                t = !t;
                }
            }
         return new String(cStr);
      }
}
