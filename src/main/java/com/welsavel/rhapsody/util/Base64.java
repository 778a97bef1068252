/*
 * Static facade over NewBase64Encoder: encode defaults to multiline output and otherwise passes an
 * option value for single-line output, while decode accepts either a String or an InputStream.
 */
package com.welsavel.rhapsody.util;

import java.io.IOException;
import java.io.InputStream;

 public class Base64 {
   private Base64() { }

   public static String encode(byte[] bytes) { return encode(bytes, true); }

   public static String encode(byte[] bytes, boolean multiline) { if (multiline) {
       return NewBase64Encoder.encodeBytes(bytes);
     }
     return NewBase64Encoder.encodeBytes(bytes, 8);
   }

   public static byte[] decode(String encoded) throws IOException { return NewBase64Encoder.decode(encoded); }

   public static byte[] decode(InputStream encodedStream) throws IOException { return NewBase64Encoder.decode(encodedStream); }
}
