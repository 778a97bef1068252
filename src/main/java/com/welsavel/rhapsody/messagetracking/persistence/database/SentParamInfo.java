package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

class SentParamInfo implements SentStateParamInfo
{
    private final int timeoutResendCount, responseCodeResendCount;
    private final String connectionId;
    private final TrackingStateParamInfo paramInfo;

    private final SentStateDataHandler handler;

    SentParamInfo(SentStateDataHandler handler, int timeoutResendCount, int responseCodeResendCount,
                  String connectionId, TrackingStateParamInfo paramInfo)
    {
        this.handler = handler;
        this.timeoutResendCount = timeoutResendCount;
        this.responseCodeResendCount = responseCodeResendCount;
        this.connectionId = connectionId;
        this.paramInfo = paramInfo;
    }

    /**
     Returns the number of resends due to timeout responses.
     @return         the number of timeout responses
     */
    public int getTimeoutResendCount()
    {
        return this.timeoutResendCount;
    }

    /**
     Returns the number of resends due to retryable responses.
     @return         the number of retryable responses
     */
    public int getResponseCodeResendCount()
    {
        return this.responseCodeResendCount;
    }

    /**
     @return    the connection from which this message was received,
                <code>null</code> if it equals the decoded marker string
     */
    public String getConnectionId()
    {
        return (!this.connectionId.equals(decodeString("")) ? this.connectionId : null);
    }

    /**
     @return    the MCID
     */
    public MessageControlId getMessageControlId()
    {
        return this.paramInfo.getMessageControlId();
    }

    /**
     Decodes an XOR-encoded string literal.
     */
    private static String decodeString(String encoded)
    {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;

        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);

        return new String(chars);
    }
}
