/*
 * Extends X509Certificate by holding another X509Certificate and forwarding every query, validity
 * check and signature verification to it. The held certificate can be swapped through
 * updateCertificate. Each forwarding method reads the field at call time, so any call after a swap
 * answers for the new certificate. WrappedKeyStoreSpi uses this to refresh certificates it has
 * already handed out.
 */
package com.welsavel.rhapsody.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Provides a wrapper for X509Certificates that allows them to be updated.
 * All methods simply delegate to the underlying certificate. If updateCertificate
 * is called, the reported information can change underneath the client.
 */
public class X509CertificateWrapper extends X509Certificate
{
    private X509Certificate certificate;

    public X509CertificateWrapper(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    /**
     * The replacement must be non-null, since every later forwarded call dereferences it.
     */
    public void updateCertificate(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    public void checkValidity()
            throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Tests the current time against the held certificate's notBefore and notAfter dates, and
        // throws the matching exception when the time falls outside them.
        certificate.checkValidity();
    }

    public void checkValidity(Date date)
            throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Runs the same check against the supplied date instead of the current time.
        certificate.checkValidity(date);
    }

    public int getVersion()
    {
        return certificate.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return certificate.getSerialNumber();
    }

    public Principal getIssuerDN()
    {
        return certificate.getIssuerDN();
    }

    public X500Principal getIssuerX500Principal()
    {
        return certificate.getIssuerX500Principal();
    }

    public Principal getSubjectDN()
    {
        return certificate.getSubjectDN();
    }

    public X500Principal getSubjectX500Principal()
    {
        return certificate.getSubjectX500Principal();
    }

    public Date getNotBefore()
    {
        return certificate.getNotBefore();
    }

    public Date getNotAfter()
    {
        return certificate.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        // The signed bytes, the signature and the algorithm values are each read at call time. A
        // caller that fetches them on both sides of an updateCertificate call can end up mixing
        // parts of two certificates.
        return certificate.getTBSCertificate();
    }

    public byte[] getSignature()
    {
        return certificate.getSignature();
    }

    public String getSigAlgName()
    {
        return certificate.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return certificate.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return certificate.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID()
    {
        return certificate.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID()
    {
        return certificate.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage()
    {
        return certificate.getKeyUsage();
    }

    public List getExtendedKeyUsage() throws CertificateParsingException
    {
        return certificate.getExtendedKeyUsage();
    }

    public int getBasicConstraints()
    {
        // Follows the X509Certificate contract. It returns -1 when the held certificate is not a
        // CA. Otherwise it returns the path length limit, or Integer.MAX_VALUE when no limit is
        // set.
        return certificate.getBasicConstraints();
    }

    public Collection getSubjectAlternativeNames() throws CertificateParsingException
    {
        return certificate.getSubjectAlternativeNames();
    }

    public Collection getIssuerAlternativeNames() throws CertificateParsingException
    {
        return certificate.getIssuerAlternativeNames();
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        // Returns the encoded form of whichever certificate is held at the moment of the call.
        return certificate.getEncoded();
    }

    public String toString()
    {
        // The text comes from the held certificate, so the wrapper prints exactly as that
        // certificate does.
        return certificate.toString();
    }

    public PublicKey getPublicKey()
    {
        return certificate.getPublicKey();
    }

    public void verify(PublicKey publicKey)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        // Checks the held certificate's signature with the given key. The outcome can differ
        // before and after an updateCertificate call.
        certificate.verify(publicKey);
    }

    public void verify(PublicKey publicKey, String sigProvider)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        // Runs the same check, using the named signature provider.
        certificate.verify(publicKey, sigProvider);
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return certificate.hasUnsupportedCriticalExtension();
    }

    public byte[] getExtensionValue(String oid)
    {
        return certificate.getExtensionValue(oid);
    }

    public Set getCriticalExtensionOIDs()
    {
        return certificate.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs()
    {
        return certificate.getNonCriticalExtensionOIDs();
    }

}
