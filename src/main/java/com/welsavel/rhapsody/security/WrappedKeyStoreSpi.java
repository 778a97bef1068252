/*
 * Implements a KeyStoreSpi whose work is done by a KeyStore created in the constructor from a
 * BouncyCastleProvider instance and a decoded type name. Most engine methods forward directly.
 * Read methods that would throw KeyStoreException instead return 0, false, null or an empty
 * enumeration. engineGetCertificate hands out X509CertificateWrapper objects kept in a per-alias
 * cache. engineSetCertificateEntry swaps the new certificate into a cached wrapper before storing
 * it, so wrappers handed out earlier report the replacement.
 */
package com.welsavel.rhapsody.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Delegates all calls to an underlying KeyStore.
 */
public class WrappedKeyStoreSpi extends KeyStoreSpi
{
    KeyStore keyStore;
    private final String alias;
    /**
     * Maps each alias to the X509CertificateWrapper returned for it and is filled only by
     * engineGetCertificate. Being a Hashtable, it throws NullPointerException when looked up with
     * a null alias.
     */
    private Hashtable certificateCache;

    public WrappedKeyStoreSpi()
    {
        alias = decrypt("");
        certificateCache = new Hashtable();

        // Because the provider object itself is passed to getInstance, it need not be registered
        // with java.security.Security.
        BouncyCastleProvider provider = new BouncyCastleProvider();
        try
        {
            keyStore = KeyStore.getInstance(decrypt(""), provider);
        }
        catch (KeyStoreException e)
        {
        }
    }

    /**
     * KeyStore methods throw KeyStoreException while the store is not loaded, so before engineLoad
     * this reports 0. The other query methods map the same case to false, null or an empty
     * enumeration.
     */
    public int engineSize()
    {
        try
        {
            return keyStore.size();
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // A null stream makes the underlying KeyStore start out empty, as KeyStore.load does.
        keyStore.load(stream, password);
    }

    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // KeyStore.store also throws KeyStoreException, which engineStore cannot declare, so it is
        // caught here. All four failures are printed to standard error and not passed on to the
        // caller.
        try
        {
            keyStore.store(stream, password);
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        keyStore.deleteEntry(alias);
    }

    public boolean engineContainsAlias(String alias)
    {
        try
        {
            return keyStore.containsAlias(alias);
        }
        catch (KeyStoreException e)
        {
            return false;
        }
    }

    public boolean engineIsCertificateEntry(String alias)
    {
        try
        {
            return keyStore.isCertificateEntry(alias);
        }
        catch (KeyStoreException e)
        {
            return false;
        }
    }

    public boolean engineIsKeyEntry(String alias)
    {
        try
        {
            return keyStore.isKeyEntry(alias);
        }
        catch (KeyStoreException e)
        {
            return false;
        }
    }

    public Enumeration engineAliases()
    {
        try
        {
            return keyStore.aliases();
        }
        catch (KeyStoreException e)
        {
            return Collections.enumeration(new ArrayList());
        }
    }


    public String engineGetCertificateAlias(Certificate certificate)
    {
        try
        {
            return keyStore.getCertificateAlias(certificate);
        }
        catch (KeyStoreException e)
        {
            return null;
        }
    }



    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // KeyStore.getKey returns null for an unknown alias, and each failure below also yields
        // null, so a null result does not tell a missing entry from a wrong password.
        try
        {
            return keyStore.getKey(alias, password);
        }
        catch (KeyStoreException e)
        {
            return null;
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
        catch (UnrecoverableKeyException e)
        {
            return null;
        }
    }

    public Certificate engineGetCertificate(String alias)
    {
        // Worked example: the first call for an alias whose entry type matches misses the cache,
        // then wraps the certificate and stores the wrapper. A second call returns that same
        // wrapper object.
        Certificate cert = (Certificate)certificateCache.get(alias);

        if (cert == null)
        {
            try
            {
                cert = keyStore.getCertificate(alias);

                if (cert != null)
                {
                    // Only on a type match is the entry cast to X509Certificate and wrapped. Other
                    // types are returned as they are and never cached, so they are read from the
                    // store on every call.
                    if (cert.getType().equals(decrypt("")))
                    {
                        cert = new X509CertificateWrapper((X509Certificate)cert);
                        certificateCache.put(alias, cert);
                    }
                }
            }
            catch (KeyStoreException e)
            {
                cert = null;
            }
        }

        return cert;
    }

    public Certificate[] engineGetCertificateChain(String alias)
    {
        try
        {
            // Chain elements come straight from the store; they are not the cached wrappers handed
            // out by engineGetCertificate.
            return keyStore.getCertificateChain(alias);
        }
        catch (KeyStoreException e)
        {
            return null;
        }
    }

    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException
    {
        X509CertificateWrapper cert = (X509CertificateWrapper)certificateCache.get(alias);

        // When a wrapper is cached for the alias, the replacement must be an X509Certificate, or a
        // ClassCastException is thrown before the store changes. Updating the wrapper first lets
        // holders of an earlier engineGetCertificate result see the new certificate.
        if (cert != null)
            cert.updateCertificate((X509Certificate)certificate);

        keyStore.setCertificateEntry(alias, certificate);
    }



    public void engineSetKeyEntry(String alias, byte[] keyEncoded, Certificate[] certificates)
            throws KeyStoreException
    {
        keyStore.setKeyEntry(alias, keyEncoded, certificates);
    }

    public Date engineGetCreationDate(String alias)
    {
        try
        {
            return keyStore.getCreationDate(alias);
        }
        catch (KeyStoreException e)
        {
            return null;
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certificates)
            throws KeyStoreException
    {
        keyStore.setKeyEntry(alias, key, password, certificates);
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decrypt(String s)
    {
        // Empty input returns at once, because the do-while body would otherwise touch chars[0].
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
}
