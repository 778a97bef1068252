/*
 * Settings for handling one acknowledgement type: the action to take, whether to resend the
 * original message and whether to notify.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

public interface ResponseCodeActionConfiguration {

    void setAcknowledgementType(AcknowledgementType acknowledgementType);
    AcknowledgementType getAcknowledgementType();

    void setAction(ActionType action);
    ActionType getAction();

    void setResendOriginal(boolean resendOriginal);
    boolean isResendOriginal();

    void setNotify(boolean notify);
    boolean isNotify();
}
