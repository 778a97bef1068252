/*
 * FilterConstants holding the XML signature and encryption prefixes, each fixed at construction.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.filter.FilterConstants;

class XmlPrefixConstants implements FilterConstants {

  private final String xmlEncryptionPrefix;
  private final String xmlSignaturePrefix;
  private final SystemConfiguration owner;

  /**
   * The signature prefix comes before the encryption prefix, the reverse of the field order, so
   * callers that swap the arguments silently exchange the two prefixes.
   */
  XmlPrefixConstants(SystemConfiguration owner, String signaturePrefix, String encryptionPrefix) {
    this.owner = owner;
    this.xmlSignaturePrefix = signaturePrefix;
    this.xmlEncryptionPrefix = encryptionPrefix;
  }

  public String getXMLSignaturePrefix() {
    return xmlSignaturePrefix;
  }

  public String getXMLEncryptionPrefix() {
    return xmlEncryptionPrefix;
  }

}
