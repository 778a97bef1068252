package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.List;

/**
 * Interface that specifies the common features of TrackedMessageInfo objects
 * that need to be persisted beyond the startup of the tracking scheme.
 */
public interface TrackedMessageConfiguration {

    /**
     * Sets the message control id message field objects used by this tracked
     * message.
     * 
     * @param messageFieldIds
     *            a list of MessageField objects which can be used to generate a
     *            MessageControlId. MessageField objects can likely be obtained
     *            from the relevant message entry in the messageMap. Note: The
     *            order of the fields in the list is important.
     */
    public void setMessageControlIdFields(List messageFieldIds);

    /**
     * Get the list of message field objects that will be used to calculate the
     * message's message control id. The order of these fields is important.
     * 
     * @return a list of MessageField objects used by the tracked message
     *         instance to generate its control id.
     */
    public List getMessageControlIdFields();

    /**
     * Set whether any response message received will be accepted as the
     * response to the message being tracked. If false, the tracked message will
     * look for one of its own registered responses.
     * 
     * @param anyResponse
     *            true if any response will be accepted, false otherwise
     */
    public void setAcceptAnyResponseMessage(boolean anyResponse);

    /**
     * Is any response message received will be accepted as the response to the
     * message being tracked. If false, the tracked message will look for one of
     * its own registered responses.
     * 
     * @return true if any response will be accepted, false otherwise
     */
    public boolean isAcceptAnyResponseMessage();

    /**
     * Sets the message control id message field objects used by this tracked
     * message to parse the response messages.
     * 
     * @param messageFieldIds
     *            a list of MessageField objects which can be used to generate a
     *            MessageControlId. MessageField objects can likely be obtained
     *            from the relevant message entry in the messageMap. Note: The
     *            order of the fields in the list is important.
     */
    public void setValidResponseMessages(List messageFieldIds);

    /**
     * Get the list of message field objects that will be used to calculate the
     * responses's message control id. The order of these fields is important.
     * 
     * @return a list of MessageField objects used by the tracked message
     *         instance to generate its control id.
     */
    public List getValidResponseMessages();

}
