/*
 * Implements FilterConstants with both the XML encryption and the signature prefix getters
 * returning null.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.filter.FilterConstants;

class XmlPrefixes implements FilterConstants {
    public String getXMLEncryptionPrefix() {
        return null;
    }

    public String getXMLSignaturePrefix() {
        return null;
    }
}
