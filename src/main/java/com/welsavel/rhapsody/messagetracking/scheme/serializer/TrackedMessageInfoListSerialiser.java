/*
 * Writes one child of a tracked-message-info list into parentNode by passing it to a new
 * TrackedMessageInfoElementSerialiser bound to the inherited document.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TrackedMessageInfoListSerialiser extends ElementListSerialiser
{
   private final SchemeElementSerialiser schemeSerialiser;
   
   TrackedMessageInfoListSerialiser(SchemeElementSerialiser schemeSerialiser, Document document, String name) throws SchemeSerializationException
   {
      super(document, name);
      this.schemeSerialiser = schemeSerialiser;
   }
   
   protected void serialiseChildElement(Object child, Element parentNode) throws SchemeSerializationException
   {
      // A null child is skipped, so it adds no element and never reaches the element serialiser.
      if (child == null)
      {
         return;
      }
      new TrackedMessageInfoElementSerialiser( document ).serialiseElement( child, parentNode );
   }
   
}
