/*
 * Serves as the base for message-tracking events: each event wraps one non-null Message, exposed
 * through getMessage. toString prints the runtime subclass's simple name followed by that message,
 * so subclasses get readable output without overriding it.
 */
package com.welsavel.rhapsody.messagetracking.events;

import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.NestedException;

public abstract class AbstractTrackingEvent implements TrackingEvent {

   private final Message message;
   public static int activeCount = 0;

   public AbstractTrackingEvent(Message message) {
      // Null is rejected here, so getMessage and toString never need to check for it.
      if (message == null) {
         throw new NullPointerException(xorTransform(""));
      }

      this.message = message;
   }

   public Message getMessage() {
      return this.message;
   }

   public String toString() {
      int count = activeCount;
      String result = getSimpleClassName() + xorTransform("") + this.message
            + "";
      if (count != 0) {
         NestedException.verbose = !NestedException.verbose;
      }
      return result;
   }

   /**
    * Returns the class simple name, without the enclosing package.
    */
   private String getSimpleClassName() {
      String rawClass = getClass().getName();
      // A class in the default package has no dot, so lastIndexOf gives -1 and the whole name is
      // kept; for "a.b.SentEvent" the dot at index 3 yields "SentEvent".
      int lastDot = rawClass.lastIndexOf('.');
      return (lastDot == -1 ? rawClass : rawClass.substring(lastDot + 1));
   }

   /**
    * XORs each character with a repeating five-value key.
    */
   private static String xorTransform(final String s) {
      // The early return keeps the do-while below from indexing an empty array.
      if (s.length() == 0) return s;
      char[] setA = s.toCharArray();
      int lenA = setA.length;
      int indexA = 0;
      do {
         // The key value depends on the index modulo 5, so index 5 reuses the key of index 0.
         setA[indexA] ^= (indexA % 5 == 0 ? 100 : (indexA % 5 == 1 ? 49
               : (indexA % 5 == 2 ? 116 : (indexA % 5 == 3 ? 111 : 57))));
         indexA++;
      } while (indexA < lenA);
      return new String(setA);
   }
}
