/*
 * Response-code action configuration that adds a code string to the inherited acknowledgement
 * type, action, resend-original and notify settings; toString lists all five values, each after a
 * label from decodeString.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

public class BaseExplicitResponseCodeActionConfiguration extends BaseResponseCodeActionConfiguration implements ExplicitResponseCodeActionConfiguration {

	/**
	 * This stays null until setCode is called, and getCode and toString pass it through unchanged,
	 * so toString then shows null.
	 */
	private String code;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(decodeString("")).append(getCode());
		buffer.append(decodeString("")).append(getAcknowledgementType());
		buffer.append(decodeString("")).append(getAction());
		buffer.append(decodeString("")).append(isResendOriginal());
		buffer.append(decodeString("")).append(isNotify()).append("");
		return buffer.toString();
	}

 // XORs each character with a repeating five-character key
 private static String decodeString( String sString) {

        char[] array = sString.toCharArray();
        int k = 0;

        for (int i = 0, len = sString.length(); i < len; i++) {

            k = array[i] ^ "8\u0019aG9".charAt(i % 5 | 0);
            array[i] = (char) k;
        }
        return new String(array);
    }
}
