package com.welsavel.rhapsody.filter;

/**
 * Schnittstelle fuer die XML-Praefixe von Signatur- und Verschluesselungsfiltern.
 *  
 */
public interface FilterConstants {
	
	String getXMLSignaturePrefix();
	
	String getXMLEncryptionPrefix();	
}
