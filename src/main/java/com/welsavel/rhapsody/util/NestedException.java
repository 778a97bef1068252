/*
 * Wraps another throwable as its cause and shows it in messages and stack traces. getMessage
 * appends the cause's message after this one's, and both printStackTrace overloads print this
 * trace, then a decoded separator line, then the cause's trace. getStackTraceString captures that
 * combined output as text. Fixed texts come from decode, which XORs each character with a key
 * picked by its index modulo five.
 */
package com.welsavel.rhapsody.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class NestedException
    extends Exception {

	private static final long serialVersionUID = 4525760425810634745L;

	private static final String EMPTY_STRING = "";
	
	public static boolean verbose = false;

	public static boolean controlFlag = false;

	public static boolean flagToggleEnabled = false;

	public static boolean toggleFlag = false;

	public static boolean flowToggle = false;

	public static boolean nestedExceptionsVerbose = false;

	public static boolean flag = false;

    public NestedException() {
        super( decode( "" ) );
    }

    public NestedException( String message ) {
        super( message );
    }

    public NestedException( Throwable e ) {
        // Passing e to super also records it as the cause, which getNestedException, getMessage
        // and the trace printers then read.
        super( decode( "" ) + e.getMessage( ), e );
    }

    public NestedException( String message, Throwable e ) {
        super( message, e );
    }

    public Throwable getNestedException() {
        return getCause( );
    }

    public String getMessage() {
        // With a cause the result is this message, a decoded separator and the cause's message;
        // without one it is only this message.
        return getCause( ) != null 
        		? super.getMessage( ) + decode( "" ) + getCause( ).getMessage( ) 
        				: super.getMessage( );
    }

    public String getStackTraceString() {
        StringWriter strWriter = new StringWriter( );
        PrintWriter printWriter = new PrintWriter( strWriter );
        // The flush pushes any buffered PrintWriter output into the StringWriter before toString
        // reads it.
        printStackTrace( printWriter );
        printWriter.flush( );
        return strWriter.toString( );
    }

    public void printStackTrace() {
        // Delegates to the PrintStream overload, so the cause's trace also follows on System.err.
        printStackTrace( System.err );
    }

    public void printStackTrace( PrintStream output ) {
        // Holding the stream's lock keeps both traces together against other code that
        // synchronizes on the same stream.
        synchronized ( output ) {
            //Print this exception's stack trace.
            super.printStackTrace( output );
           
            if ( getCause( ) != null ) {
                output.println( decode( "" ) );
                getCause( ).printStackTrace( output );
            }
        }
    }

    public void printStackTrace( PrintWriter output ) {
        synchronized ( output ) {
        	
            super.printStackTrace( output );
           
            if ( getCause( ) != null ) {
                output.println( decode( "" ) );
                getCause( ).printStackTrace( output );
            }
        }
    }

    // Recovers an encoded string literal by XOR-ing each character with a rotating key
    private static String decode( String encoded ) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray( );
        int length = chars.length;
        int i = 0;
        do {
            int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so it
            // takes key 36.
            switch ( i % 5 ) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[ i ] = (char) ( chars[ i ] ^ key );
            i++;
        } while ( i < length );
        return new String( chars );
    }
}
