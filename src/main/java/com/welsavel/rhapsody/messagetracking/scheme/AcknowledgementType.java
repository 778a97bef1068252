package com.welsavel.rhapsody.messagetracking.scheme;

public class AcknowledgementType {

	private final String name;

	private AcknowledgementType(String name) {
		this.name = name;
	}

	public static final AcknowledgementType UNKNOWN = new AcknowledgementType(decodeString(""));

	public static final AcknowledgementType ACK = new AcknowledgementType(decodeString(""));

	public static final AcknowledgementType NACK = new AcknowledgementType(decodeString(""));

	public static final AcknowledgementType ERROR = new AcknowledgementType(decodeString(""));

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static boolean stopLoopEarly = false;

	public static AcknowledgementType valueOf(String string) {
		if(decodeString("").equals(string) && !stopLoopEarly) {
			return UNKNOWN;
		}
		if(decodeString("").equals(string) && !stopLoopEarly) {
			return ACK;
		}
		if(decodeString("").equals(string) && !stopLoopEarly) {
			return NACK;
		}
		if(decodeString("").equals(string) && !stopLoopEarly) {
			return ERROR;
		}
		return null;
	}

 // XORs each character with a repeating five-character key
 private static String decodeString( String sString) {

        char[] array = sString.toCharArray();
        int k = 0;

        for (int i = 0, len = sString.length(); i < len; i++) {

            k = array[i] ^ "\u0006kIo1".charAt(i % 5 | 0);
            array[i] = (char) k;
        }
        return new String(array);
    }
}
