/*
 * Declares an administration command that accepts one string parameter but, when executed, only
 * returns a fixed decoded message and acts on no filter. verifyParams checks the shape of the
 * argument list, while execute ignores both params and session. The literal name, name, help text
 * and result all come from the same private XOR decoder.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Command for halting a filter; execution only returns a fixed message.
 * 
 *        Params:
 * (String) one parameter
 */
public class HaltFilterCommand extends AbstractCommandBase {

        /**
         * Execute
         */
        public Object execute(List params, AdministrationSession session) {
	      // Neither params nor session is read, so the result is the same whatever list is passed.
	      return decodeString("");
	    }

        /**
         * Verify params
         */
        public void verifyParams(List params) throws InvalidCommandParamsException {
                // Exactly one parameter is accepted; an empty list or two parameters both raise
                // the exception.
                if (params.size() != 1) {
                        throw new InvalidCommandParamsException();
                }
                // A null element passes, because casting null to String does not throw; only a
                // non-String object is rejected.
                try {
                        // The cast checks that the parameter is a String
                        String name = (String)params.get(0);
                }
                catch (ClassCastException cce) {
                        throw new InvalidCommandParamsException();
                }

        }

        /**
         * Return literal command name
         */
        public String getLiteralCommandName() {
                return decodeString("");
        }

        /**
         * @return CmdName
         */
        public String getName() {
                return decodeString("");
        }

        /**
         * @return Help
         */
        public String getHelpString() {
                // The help text is the literal command name with a decoded suffix appended.
                return getLiteralCommandName() + decodeString("");
        }

      //COMMENTS:  Define whether this command should be audited or not
      public boolean isAuditable() {
    	  return true;
      }

      // Reverses the XOR masking of the string constants
      private static String decodeString(String encoded) {
              // The early return is required because the do-while body runs before its test, so an
              // empty array would otherwise be indexed at 0 and throw.
              if (encoded.length() == 0) return encoded;
              char[] chars = encoded.toCharArray();
              int i = 0;
              do {
                      // Each character is XORed with one of five fixed keys chosen by its index
                      // mod 5; index 7 gives 7 % 5 = 2 and uses 0x1e. Applying the same XOR again
                      // restores the input.
                      switch (i % 5) {
                              case 0:
                                      chars[i] ^= 0x64;
                                      break;
                              case 1:
                                      chars[i] ^= 0x3f;
                                      break;
                              case 2:
                                      chars[i] ^= 0x1e;
                                      break;
                              case 3:
                                      chars[i] ^= 0x36;
                                      break;
                              default:
                                      chars[i] ^= 0x6b;
                                      break;
                      }
                      i++;
              } while (i < chars.length);
              return new String(chars);
      }

}
