/*
 * Exports a named message-tracking scheme configuration as XML text. doExecute fetches the
 * configuration from a SchemeConfigurationManager, serializes it with
 * XMLSchemeConfigurationSerializer into an in-memory byte stream, and turns those bytes into a
 * String using a decoded charset name. Serialization and I/O failures are logged through the
 * manager's log and returned as FAIL results. The manager is the one given to the package-private
 * constructor, or the singleton when that constructor receives null.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeConfigurationSerializer;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeSerializationException;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.XMLSchemeConfigurationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class GetSchemeCommand implements CommandType {
   /**
    * Set once in the constructor; a null argument is replaced there by
    * SchemeConfigurationManager.getInstance().
    */
   private final SchemeConfigurationManager schemeConfigManager;

   public void verifyParams(List params) throws InvalidCommandParamsException {
      // Only the count is checked here; the element's type is first tested by the cast in
      // doExecute.
      if (params.size() != 1) {
         throw new InvalidCommandParamsException();
      }
   }

   public String getName() {
      return decode("");
   }

   public GetSchemeCommand() {
      // Delegates with null so that the package-private constructor substitutes the singleton
      // manager; code in this package can pass its own manager instead.
      this((SchemeConfigurationManager)null);
   }

   public CommandResult doExecute(List params, AdministrationSession session) {
      // This cast runs before the try, so a non-String parameter throws ClassCastException out of
      // doExecute rather than producing a FAIL result.
      String schemeName = (String)params.get(0);

      try {
         SchemeConfiguration configuration = this.schemeConfigManager.getSchemeConfiguration(schemeName);
         SchemeConfigurationSerializer serializer = new XMLSchemeConfigurationSerializer();
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         serializer.serialize(configuration, stream);
         // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns every byte
         // written.
         stream.close();
         byte[] bytes = stream.toByteArray();
         // String(byte[], String) throws UnsupportedEncodingException, a subclass of IOException,
         // for an unknown charset name, so that case lands in the IOException handler below.
         String xml = new String(bytes, decode(""));
         return new CommandResult(CommandResult.SUCCESS, xml);
      } catch (SchemeSerializationException e) {
         // Each failure is logged as a warning with the full exception and is then reported back
         // with the scheme name and the exception message.
         this.schemeConfigManager.getLog().warn(decode("") + schemeName + decode(""), e);
         return new CommandResult(CommandResult.FAIL, decode("") + schemeName + decode("") + e.getMessage());
      } catch (IOException e) {
         this.schemeConfigManager.getLog().warn(decode("") + schemeName + decode(""), e);
         return new CommandResult(CommandResult.FAIL, decode("") + schemeName + decode("") + e.getMessage());
      }
   }

   GetSchemeCommand(SchemeConfigurationManager manager) {
      // Null selects the shared singleton, so the public no-argument constructor and an explicit
      // null behave the same.
      if (manager == null) {
         manager = SchemeConfigurationManager.getInstance();
      }

      this.schemeConfigManager = manager;
   }

   public String getLiteralCommandName() {
      return decode("");
   }

   public String getHelpString() {
      return this.getLiteralCommandName() + decode("");
   }

   public boolean isAuditable() {
      return false;
   }

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // An empty input returns here because the do-while below reads chars[0] before it checks the
      // length.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 123;
               break;
            case 1:
               key = 9;
               break;
            case 2:
               key = 7;
               break;
            case 3:
               key = 106;
               break;
            default:
               key = 60;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
