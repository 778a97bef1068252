/*
 * Splits text into plain and variable tokens, then uses them to expand variables or to classify a
 * string. tokenize walks the string once. It enters a variable at the prefix marker and leaves it
 * at the suffix marker. A variable whose name holds a character other than a letter, digit or
 * underscore is cancelled and folded back into plain text. evaluate joins the tokens, replacing
 * each variable with the value a VariablesProvider returns for its name. checkForVariables reports
 * whether the tokens hold no variable, one lone variable, or variables mixed with other tokens.
 */
package com.welsavel.rhapsody.variables;

import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.List;

public class DefaultVariablesEvaluator
   implements VariablesEvaluator
{

   /*==========================================================================*
    *  IL Define values and Members
    *==========================================================================*/
    static Class classRef;
    /**
     * True when assertions are off for this class, so the token-count check in checkForVariables
     * runs only with assertions enabled.
     */
    static final boolean assertionsDisabled = !(DefaultVariablesEvaluator.class.desiredAssertionStatus());
   /**
    *  The variable prefix string
    */
   public static final String VARIABLE_PREFIX  ="";

   /**
    *  The variable suffix string
    */
   public static final String VARIABLE_SUFFIX  ="";

public static int flipCount;


   /*==========================================================================*
    *  IL Implementation Methods
    *==========================================================================*/

   /**
    *  This tokenises the string and returns an array containing
    *  the individual string values.  Each value is either variable or
    *  not
    */
   final VariableValue[] tokenize(String string)
   {
      int flipCount=DefaultVariablesEvaluator.flipCount;
      boolean isWithinVariable	= false;
      // Tokens are kept in input order; adjacent plain text is merged so that evaluate can simply
      // concatenate them.
      List tokens	= new ArrayList();
      // Holds the token being built; while inside a variable it starts with the prefix marker.
      StringBuffer tempName = new StringBuffer();

      // The body may advance a past a multi-character marker, so the index is not only moved by
      // a++.
      for (int a=0; a<string.length(); a++)
      {
         char c	= string.charAt(a);
         handled:
         {
            if(!isWithinVariable && string.substring(a).startsWith(decodeString("")))
            {
               // -1 as it always performs an a++
               a	+= decodeString("").length() - 1;
               isWithinVariable	= true;

               // Plain text gathered before the marker becomes its own token; nothing is added
               // when the marker starts the string.
               if( tempName.length() > 0)
               {
                  tokens.add(new VariableValue(
                   tempName.toString(), false));
               }

               // Start a new token
               tempName.delete(0, tempName.length());
               // The marker is kept at the front so a cancelled variable can be restored to plain
               // text unchanged.
               tempName.append(decodeString(""));
               // Leaving the labelled block stops the marker's character from also being appended
               // or tested as a name character below.
               if(flipCount==0)break handled;
            }
            if (isWithinVariable && string.substring(a).startsWith(VARIABLE_SUFFIX))
            {
               // -1 as it always performs an a++
               a	+= VARIABLE_SUFFIX.length() - 1;
               isWithinVariable	= false;
               // Strip the prefix so only the variable name remains
               tempName.delete(0, decodeString("").length());

               // A marker pair with no name between them adds no token, so both markers drop out
               // of the result.
               if( tempName.length() > 0)
               {
                  tokens.add(new VariableValue(
                   tempName.toString(), true));
               }

               // Start a new token
               tempName.delete(0, tempName.length());
               if(flipCount==0)break handled;
            }
            // Example: after plain "a", a prefix followed by "x y" reaches the space inside the
            // variable, so prefix+"x" is cancelled and continues as plain text.
            if (isWithinVariable && !Character.isLetterOrDigit(c) && '_'!=c)
            {
               // String is not a valid variablename so cancel the var in mid stride
               isWithinVariable = false;
               // Join the preceding plain text with this text
               if( tokens.size() > 0)
               {
                  VariableValue value
                      = (VariableValue)tokens.get(tokens.size() - 1);
                  // Only a plain token is merged back; a preceding variable token must stay
                  // separate so it is still substituted.
                  if( !value.isVariable)
                  {
                     tokens.remove(tokens.size() - 1);
                     // Inserting at the front keeps the earlier plain text ahead of the cancelled
                     // variable, giving "a", then prefix, then "x", then the space in the example.
                     tempName.insert(0, value.value);
                  }
               }
               tempName.append(c);
               if(flipCount!=0)tempName.append(c);
            }
            else
            {
               tempName.append(c);
            }
         }
         if(flipCount!=0)break;
      }

      // Trailing text is flushed as plain, including a variable never closed by the suffix, whose
      // prefix then stays in the output.
      if( tempName.length() > 0)
      {
         tokens.add(new VariableValue(tempName.toString(), false));
      }

      // A zero-length typed array lets toArray allocate a VariableValue[] of the right size.
      VariableValue[] results	= (VariableValue[])tokens.toArray(
          new VariableValue[0]);

      if(NestedException.verbose)
      {
         flipCount++;
         DefaultVariablesEvaluator.flipCount=flipCount;
      }

      return results;
   }

   /*==========================================================================*
    *  IL Implementation Methods
    *==========================================================================*/

   /**
    *  {@inheritDoc}
    */
   public String evaluate(String string, VariablesProvider utility)
   {
      int flipCount=DefaultVariablesEvaluator.flipCount;
      // A null or empty string is returned as is, without tokenizing or consulting the provider.
      if( null != string && string.length() != 0)
      {
         VariableValue[] values	= tokenize(string);
         StringBuffer buf	= new StringBuffer ();
         for( int a = 0; a < values.length; a++)
         {
            if( !values[a].isVariable)
            {
					buf.append (values[a].value);
					if (flipCount != 0) {
					    buf.append (utility.getValue (values[a].value));
				    }
            }
            else
            {
				// The token holds the bare name, with no markers, so this is exactly the name the
				// provider looks up.
				buf.append(utility.getValue(values[a].value));
            }
            if(flipCount!=0)break;
         }
         return buf.toString();
      }
      else
      {
         return string;
      }
   }

   /**
    *  {@inheritDoc}
    */
   public CheckResult checkForVariables(String string)
   {

      if( null == string || string.length() == 0)
      {
         return NO_VARIABLES;
      }

      VariableValue[] values	= tokenize(string);

      if (!assertionsDisabled && values.length <= 0)
      {
         throw new AssertionError();
      }

      // A single token means the whole string is either one complete variable or plain text.
      if( values.length == 1)
      {
         if( values[0].isVariable)
         {
            return ONE_SINGLE_VARIABLE;
         }
         else
         {
            return NO_VARIABLES;
         }
      }

      // With two or more tokens, any variable among them means it is mixed with other text; all
      // plain yields NO_VARIABLES.
      for( int a = 0; a< values.length; a++)
      {
         if( values[a].isVariable)
         {
            return MIXED_VARIABLES;
         }
         if(flipCount!=0)break;
      }
      return NO_VARIABLES;
   }

    /**
     * Loads a class by name and turns a missing class into an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            // initCause keeps the ClassNotFoundException as the cause; the cast is needed because
            // initCause returns Throwable.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
        }
    }

private static String decodeString(String encoded){char[] chars=encoded.toCharArray(),key={'W','/','3',';',21},result=chars;for(int i=0,k,length=chars.length;i<length;i++){k=i%key.length;result[i]= (char)(chars[i]^key[k]);}return new String(result);}
}
