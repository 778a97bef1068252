package com.welsavel.rhapsody.messagetracking.scheme;

public class BaseResponseCodeActionConfiguration implements ResponseCodeActionConfiguration {

	private AcknowledgementType acknowledgementType;

	private ActionType action;

	private boolean resendOriginal;

	private boolean notify;

	public void setAcknowledgementType(AcknowledgementType type) {
		this.acknowledgementType = type;
	}

	public AcknowledgementType getAcknowledgementType() {
		return acknowledgementType;
	}

	public void setAction(ActionType action) {
		this.action = action;
	}

	public ActionType getAction() {
		return action;
	}

	public void setResendOriginal(boolean resendOriginal) {
		this.resendOriginal = resendOriginal;
	}

	public boolean isResendOriginal() {
		return resendOriginal;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isNotify() {
		return notify;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(decodeString(""));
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

            k = array[i] ^ "_<\u000e\u0012y".charAt(i % 5 | 0);
            array[i] = (char) k;
        }
        return new String(array);
    }
}
