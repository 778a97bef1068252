/*
 * Response message settings: the response messages, read and set as an Iterator, plus lists of
 * control id fields and response code fields.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.Iterator;
import java.util.List;

public interface ResponseMessageConfiguration {

    void setResponseMessages(Iterator responseMessages);
    Iterator getResponseMessages();

    void setResponseControlIdFields(List responseControlIdFields);
    List getResponseControlIdFields();

    void setResponseCodeFields(List responseCodeFields);
    List getResponseCodeFields();
}
