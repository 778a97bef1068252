/*
 * Exposes the keys and certificates held by SecurityManager through the JCA KeyStoreSpi, so they
 * can be read through a java.security.KeyStore. Lookups delegate to SecurityManager and turn
 * IOException or GeneralSecurityException into false, null or an empty enumeration instead of
 * propagating. engineAliases merges the crypto key, private key and trusted certificate lists and
 * cuts each alias at its first newline, and engineGetCertificateAlias walks that merged list.
 * Writing, deleting, sizing, alias checks and creation dates print a stack trace and throw
 * UnsupportedOperationException. engineLoad ignores its arguments because the data comes from
 * SecurityManager.
 */
package com.welsavel.rhapsody.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Implements the KeyStoreSpi on top of the SecurityManager.
 * Write operations are not supported.
 */
public class RhapsodyKeyStore extends KeyStoreSpi {
    /**
     * Fetched once per keystore object; every lookup goes through it.
     */
    private SecurityManager securityManager = SecurityManager.getInstance();

    public int engineSize() {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    /**
     * Does nothing, but KeyStore still requires load to be called before its other methods can be
     * used.
     */
    @Override
    public void engineLoad(InputStream inputStream, char[] chars) { }

    @Override
    public void engineStore(OutputStream outputStream, char[] chars) throws IOException, NoSuchAlgorithmException, CertificateException {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    @Override
    public void engineDeleteEntry(String s) throws KeyStoreException {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    @Override
    public boolean engineContainsAlias(String s) {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    @Override
    public boolean engineIsCertificateEntry(String s) {
        try {
            // True when a certificate exists for the alias; a lookup failure is treated as no
            // certificate entry.
            return securityManager.getCertificate(s) != null;
        } catch (IOException ioe) {
            return false;
        } catch (GeneralSecurityException gse) {
            return false;
        }
    }

    @Override
    public boolean engineIsKeyEntry(String s) {
        try{
            // The alias counts as a key entry if SecurityManager returns a key for it; no password
            // is involved.
            return securityManager.getKey(s) != null;
        } catch (IOException ioe) {
            return false;
        } catch (GeneralSecurityException gse) {
            return false;
        }
    }

    @Override
    public Enumeration engineAliases() {
        try {
            // The collection returned here is extended with addAll, so it must accept additions.
            Collection keys = securityManager.listCryptoKeys();
            keys.addAll(securityManager.listPrivateKeys());
            keys.addAll(securityManager.listTrustedCertificates());
            // trimAliases copies into a String array, so any non-String element would cause an
            // ArrayStoreException.
            return Collections.enumeration(trimAliases(keys));
        } catch (IOException e) {
            return Collections.enumeration(new ArrayList());
        } catch (GeneralSecurityException gse) {
            return Collections.enumeration(new ArrayList());
        }
    }
    /* Cuts each alias at its first newline, if it has one */
    private Collection trimAliases(Collection c) {
        // Works on a copy and returns a fixed-size list view of it; for example "ab\ncd" has its
        // newline at index 2 and becomes "ab".
        String strings[] = (String[]) c.toArray(new String[c.size()]);
        for (int i = 0; i < strings.length; i++) {
            int index = strings[i].indexOf('\n');
            if (index != -1) {
                strings[i] = strings[i].substring(0, index);
            }
            if (SecurityManager.stopEarly != 0) { break; }
        }
        return Arrays.asList(strings);
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        // Returns the first alias whose certificate is equal to the argument, or null if none
        // matches; an IOException on one alias skips only that alias.
        Enumeration e = engineAliases();
        while (e.hasMoreElements()) {
            try {
                String strAlias = (String) e.nextElement();
                if (certificate.equals(securityManager.getCertificate(strAlias)))
                    return strAlias;
            } catch (IOException ioe) {
            } catch (GeneralSecurityException gse) {
                if (SecurityManager.stopEarly != 0) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public Key engineGetKey(String s, char[] chars) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            // The password is ignored; a failed lookup returns null, the same as a missing alias.
            return securityManager.getKey(s);
        } catch (IOException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String s) {
        try {
            return securityManager.getCertificate(s);
        } catch (IOException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String s) {
        try {
            // The chain comes straight from SecurityManager; failures give null instead of an
            // exception.
            return securityManager.getCertificateChain(s);
        } catch (IOException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public void engineSetCertificateEntry(String s, Certificate certificate) throws KeyStoreException {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    @Override
    public void engineSetKeyEntry(String s, byte[] bytes, Certificate[] certificates) throws KeyStoreException {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }


    @Override
    public Date engineGetCreationDate(String s) {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    @Override
    public void engineSetKeyEntry(String s, Key key, char[] chars, Certificate[] certificates) throws KeyStoreException {
        new UnsupportedOperationException().printStackTrace();
        throw new UnsupportedOperationException(decodeString(""));
    }

    private static String decodeString(String s) {
        char c[] = s.toCharArray();
        for (int i = 0, n = c.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 9;
                    break;

                case 1:
                    c[i] ^= 90;
                    break;

                case 2:
                    c[i] ^= 103;
                    break;

                case 3:
                    c[i] ^= 56;
                    break;

                case 4:
                    c[i] ^= 72;
                    break;
            }
        }

        return new String(c);
    }
}
