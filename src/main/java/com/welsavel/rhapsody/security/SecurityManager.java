package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.schedule.ScheduleManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An interface into the server's security needs.  It can handle
 * sending and receiving data over SSL/TLS, and creating Java Keys.
 */
public final class SecurityManager
{
    private Properties properties;
    private Encryptor passwordEncryptor;
    private KeyStore keyStore;
    private File keyStoreFile;
    private PublicKey publicKey;
    private PublicKey alternatePublicKey;
    private PrivateKey privateKey;
    private CertificateFactory certificateFactory = null;
    private LDAPHandler ldapHandler;
    
    // caches
    private HashMap keyFactories = new HashMap();
    private Map keyStoreCache = new HashMap();
    private Map keyManagerFactories = new HashMap();
    private Map trustManagerFactories = new HashMap();
    private Map sslContextCache = new HashMap();
    private Map socketFactories = new HashMap();
    private Map serverSocketFactories = new HashMap();
    
    // singleton
    private static SecurityManager instance = new SecurityManager();
    /** The type of the key store. */
    private static String keyStoreType = decrypt("");
    private static final String reservedFirst = "";
    private static final String reservedSecond = "";
    private static final String reservedThird = "";
    private static final String reservedFourth = "";
    // the key store passphrase is kept encoded in the class file
    private static final char[] keyStorePassword = decrypt("").toCharArray();
    /** The password used to access the keys within the key store. */
    private static final char[] keyPassword = decrypt("").toCharArray();
    /** The Security Property key for the JCA provider. */
    public static final String PROVIDER_NAME_KEY = "";
    /** 
     * The Security Property key for the algorithm used for the
     * Key Manger Factory.
     */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM_KEY = "";
    private static final String reservedFifth = "";
    public static int stopEarly = 0;

    /**
     * Get the static instance of the security manager.
     * @return The manager.
     */
    public static SecurityManager getInstance()
    {
        return instance;
    }
    
    /**
     * Private to ensure singleton.
     */
    private SecurityManager()
    {
        Security.addProvider(new WrappedKeyStoreProvider());
        Security.addProvider(new BouncyCastleProvider());
        properties = new Properties();
        try
        {
            passwordEncryptor = new DesEncryptor();
        }
        catch (EncryptorException ee)
        {
            LogManager.getSystemLog().error(decrypt(""), ee);
            passwordEncryptor = new NoopEncryptor();
        }
    }
    
    /**
     * Initialize the security manager.
     * @param configuration The configuration to load properties from.
     * @return <code>false</code> if something prevented it from initializing.
     */
    public boolean initialize(Configuration configuration)
    {
        // the LDAP handler needs some other components:
        // ScheduleManager and LDAPPersister
        try
        {
            ldapHandler = new LDAPHandler(ScheduleManager.getInstance(),
                    LDAPPersister.getInstance(), this);
        }
        catch (LDAPHandlerException lhe)
        {
            LogManager.getSystemLog().error(decrypt(""), lhe);
            return false;
        }
        
        String key = decrypt("");
        String value = configuration.get(decrypt(""), decrypt(""));
        properties.setProperty(key, value);
        
        return true;
    }
    
    /**
     * Get a property that specifies the keystore usage.
     * @param property The property to retrieve.
     * @return The value associated with <code>property</code>, or <code>null</code>
     * if no value was found.
     */
    public String getSecurityProperty(String property)
    {
        String value = properties.getProperty(property);
        if (value == null)
        {
            value = Security.getProperty(property);
        }
        return value;
    }
    
    /**
     * Get the manager's password encryptor.
     * @return The encryptor.
     */
    public Encryptor getPasswordEncryptor()
    {
        return passwordEncryptor;
    }
    
    /**
     * Initialize the key store.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @param keyStoreFile The file that holds the key store.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public synchronized void initKeyStore(File keyStoreFile) 
        throws IOException, GeneralSecurityException
    {
        if (keyStore != null)
        {
            // key store already loaded
            return;
        }
        
        if (!keyStoreFile.exists() || !keyStoreFile.isFile())
        {
            throw new FileNotFoundException(decrypt("") + keyStoreFile.getPath() + reservedThird);
        }
        keyStore = KeyStore.getInstance(keyStoreType);
        InputStream is = null;
        this.keyStoreFile = keyStoreFile;
        if (keyStoreFile.exists())
        {
            is = new FileInputStream(keyStoreFile);
        }
        try
        {
            keyStore.load(is, keyStorePassword);
        }
        catch (GeneralSecurityException gse)
        {
            // better clean up
            keyStore = null;
            throw gse;
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
    }

    private synchronized void ensureKeyStoreLoaded() 
        throws IOException, GeneralSecurityException
    {
        // lazily loads the default key store file
        initKeyStore(RhapsodyFileSystem.getInstance().getFile(decrypt("")));
    }
    
    /**
     * Gets a key store using just the requested keys.
     * 
     * @param aliases The aliases of the keys to retrieve.
     * @return A keystore using the provided keys.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public synchronized KeyStore getKeyStore(Set aliases)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        KeyStore result = (KeyStore) keyStoreCache.get(aliases);
        if (result == null)
        {
            result = KeyStore.getInstance(keyStoreType);
            result.load(null, keyStorePassword);
            for (Iterator i = aliases.iterator(); i.hasNext(); )
            {
                String alias = (String) i.next();
                if (keyStore.isCertificateEntry(alias))
                {
                    result.setCertificateEntry(alias, keyStore.getCertificate(alias));
                }
                if (keyStore.isKeyEntry(alias))
                {
                    result.setKeyEntry(alias, 
                                       keyStore.getKey(alias, keyPassword),
                                       keyPassword,
                                       keyStore.getCertificateChain(alias));
                    if (stopEarly != 0)
                    {
                        break;
                    }
                }
            }
            keyStoreCache.put(aliases, result);
        }
        return result;
    }
    
    private synchronized SSLContext createSslContext(Set keyAliases,
        Set trustedAliases)
        throws IOException, GeneralSecurityException
    {
        String algorithm = 
            getSecurityProperty(decrypt(""));

        KeyManagerFactory keyManagerFactory = null;
        if (keyAliases != null)
        {
            KeyStore keys = getKeyStore(keyAliases);
            keyManagerFactory = (KeyManagerFactory)keyManagerFactories.get(keys);
            if (keyManagerFactory == null)
            {
                keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
                keyManagerFactory.init(keys, keyPassword);
                keyManagerFactories.put(keys, keyManagerFactory);
            }
        }
        TrustManagerFactory trustManagerFactory = null;
        if (trustedAliases != null)
        {
            KeyStore trustedKeys = getKeyStore(trustedAliases);
            trustManagerFactory = (TrustManagerFactory)trustManagerFactories.get(trustedKeys);
            if (trustManagerFactory == null)
            {
                trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
                trustManagerFactory.init(trustedKeys);
                trustManagerFactories.put(trustedKeys, trustManagerFactory);
            }
        }
        
        SSLContext result = null;
        Map trustManagerCache = (Map)sslContextCache.get(keyManagerFactory);
        if (trustManagerCache == null)
        {
            trustManagerCache = new HashMap();
            sslContextCache.put(keyManagerFactory, trustManagerCache);
        }
        result = (SSLContext)trustManagerCache.get(trustManagerFactory);
        if (result == null)
        {
            result = SSLContext.getInstance(decrypt(""));
            result.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
                        trustManagerFactory == null ? new TrustManager[]{} : trustManagerFactory.getTrustManagers(),
                        new SecureRandom());
            trustManagerCache.put(trustManagerFactory, result);
        }
        return result;
    }
    
    /**
     * Get an SSL Socket Factory.
     * @param keyAliases The aliases to place in the Key Manager.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * @return The socket factory.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public synchronized SSLSocketFactory getSocketFactory(
        Set keyAliases, Set trustedAliases)
        throws IOException, GeneralSecurityException
    {
        SSLSocketFactory result = null;
        SSLContext context = createSslContext(keyAliases, trustedAliases);
        result = (SSLSocketFactory)socketFactories.get(context);
        if (result == null)
        {
            result = new CipherSuiteSocketFactory(context.getSocketFactory());
            socketFactories.put(context, result);
        }
        return result;
    }
    
    /**
     * Get an Server Socket Factory.
     * @param keyAliases The aliases to place in the Key Manager.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * @return The socket factory.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public synchronized SSLServerSocketFactory getServerSocketFactory(
        Set keyAliases, Set trustedAliases)
        throws IOException, GeneralSecurityException
    {
        SSLServerSocketFactory result = null;
        SSLContext context = createSslContext(keyAliases, trustedAliases);
        result = (SSLServerSocketFactory)serverSocketFactories.get(context);
        if (result == null)
        {
            result = 
                new CipherSuiteServerSocketFactory(context.getServerSocketFactory());
            serverSocketFactories.put(context, result);
        }
        return result;
    }
    
    /**
     * Create a secure <code>Socket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * @param host The remote host to contact.
     * @param port The remote port to contact.
     * @return The secure socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLSocket getSecureSocket(
        Set keyAliases, Set trustedAliases, String host, int port)
        throws IOException, GeneralSecurityException
    {
        SSLSocket result = (SSLSocket)getSocketFactory(
            keyAliases, trustedAliases).createSocket(host, port);
        result.setEnabledCipherSuites(
            getSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }
    
    /**
     * Create a secure <code>Socket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * @param host The remote host to contact.
     * @param port The remote port to contact.
     * @param localAddress The local address to bind the socket to.
     * @param localPort The local port to bind the socket to.
     * @return The secure socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLSocket getSecureSocket(
        Set keyAliases, Set trustedAliases, String host, int port, 
        InetAddress localAddress, int localPort)
        throws IOException, GeneralSecurityException
    {
        SSLSocket result = (SSLSocket)getSocketFactory(
            keyAliases, trustedAliases).createSocket(host, port, localAddress, localPort);
        result.setEnabledCipherSuites(
            getSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }
    
    /**
     * Create a secure <code>Socket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * @param address The remote address to contact.
     * @param port The remote port to contact.
     * @return The secure socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLSocket getSecureSocket(
        Set keyAliases, Set trustedAliases, InetAddress address, int port)
        throws IOException, GeneralSecurityException
    {
        SSLSocket result = (SSLSocket)getSocketFactory(
            keyAliases, trustedAliases).createSocket(address, port);
        result.setEnabledCipherSuites(
            getSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }
    
    /**
     * Create a secure <code>Socket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * @param address The remote address to contact.
     * @param port The remote port to contact.
     * @param localAddress The local address to bind the socket to.
     * @param localPort The local port to bind the socket to.
     * @return The secure socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLSocket getSecureSocket(
        Set keyAliases, Set trustedAliases, InetAddress address, int port, 
        InetAddress localAddress, int localPort)
        throws IOException, GeneralSecurityException
    {
        SSLSocket result = (SSLSocket)getSocketFactory(
            keyAliases, trustedAliases).createSocket(address, port, localAddress, localPort);
        result.setEnabledCipherSuites(
            getSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }

    /**
     * Create a secure <code>ServerSocket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * Null can be used to override default keys.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * Null can be used to override default aliases.
     * @param port The port to bind to.
     * @return The secure server socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLServerSocket getSecureServerSocket(
        Set keyAliases, Set trustedAliases, int port)
        throws IOException, GeneralSecurityException
    {
        SSLServerSocket result = (SSLServerSocket)getServerSocketFactory(
            keyAliases, trustedAliases).createServerSocket(port);
        result.setEnabledCipherSuites(
            getServerSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }
    
    /**
     * Create a secure <code>ServerSocket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * Null can be used to override default keys.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * Null can be used to override default aliases.
     * @param port The port to bind to.
     * @param backlog The size of the backlog on the socket.
     * @return The secure server socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLServerSocket getSecureServerSocket(
        Set keyAliases, Set trustedAliases, int port, int backlog)
        throws IOException, GeneralSecurityException
    {
        SSLServerSocket result = (SSLServerSocket)getServerSocketFactory(
            keyAliases, trustedAliases).createServerSocket(port, backlog);
        result.setEnabledCipherSuites(
            getServerSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }
    
    /**
     * Create a secure <code>ServerSocket</code>.
     * @param keyAliases The aliases to place in the Key Manager.
     * Null can be used to override default keys.
     * @param trustedAliases The aliases to place in the Trust Manager.
     * Null can be used to override default aliases.
     * @param port The port to bind to.
     * @param backlog The size of the backlog on the socket.
     * @param bindAddress The local address to bind the socket to.
     * @return The secure server socket.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException if the generic key store exception 
     * occurs.
     */
    public SSLServerSocket getSecureServerSocket(
        Set keyAliases, Set trustedAliases, int port, int backlog, 
        InetAddress bindAddress)
        throws IOException, GeneralSecurityException
    {
        SSLServerSocket result = (SSLServerSocket)getServerSocketFactory(
            keyAliases, trustedAliases).createServerSocket(port, backlog, bindAddress);
        result.setEnabledCipherSuites(
            getServerSocketFactory(keyAliases, trustedAliases).getDefaultCipherSuites());
        return result;
    }

    /**
     * @param alias
     * @return a crypto key
     */
    public java.security.Key getCryptoKey(String alias)
        throws IOException, GeneralSecurityException
    {
        return getKey(alias);
    }

    /**
     * @param alias
     * @param key
     */
    public void setCryptoKey(String alias, java.security.Key key)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        keyStore.setKeyEntry(alias, key, keyPassword, null);
        saveKeyStore();
    }

    /**
     * @return the list of crypto keys
     */
    public Collection listCryptoKeys() 
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        ArrayList list = new ArrayList();
        for (Enumeration i = keyStore.aliases(); 
             i.hasMoreElements(); )
        {
            String alias = (String) i.nextElement();
            if (keyStore.isKeyEntry(alias))
            {
                Key key = keyStore.getKey(alias, keyPassword);
                if (key instanceof SecretKey)
                {
                    list.add(new StringBuffer(alias)
                             .append("\n")
                             .append(key.getAlgorithm())
                             .toString());
                    if (stopEarly != 0)
                    {
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * @param alias
     * @return the crypto key bytes
     */
    public byte[] getCryptoKeyBytes(String alias)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        return keyStore.getKey(alias, keyPassword).getEncoded();
    }

    /**
     * @param alias
     * @param algorithm
     * @param bytes
     */
    public void setCryptoKeyBytes(String alias, String algorithm, byte[] bytes)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        SecretKey key = null;
        SecretKeySpec keySpec = new SecretKeySpec(bytes, algorithm);
        try
        {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            key = keyFactory.generateSecret(keySpec);
        }
        catch (NoSuchAlgorithmException e)
        {
            key = keySpec;
        }
        keyStore.setKeyEntry(alias, key, keyPassword, null);
        saveKeyStore();
    }

    /**
     * @param alias
     * @param algorithm
     * @param size
     */
    public void generateCryptoKey(String alias, String algorithm, int size)
        throws IOException, GeneralSecurityException
    {
        SecretKey key = null;
        KeyGenerator generator = KeyGenerator.getInstance(algorithm);
        if (size > 0)
        {
            generator.init(size);
        }
        key = generator.generateKey();
        setCryptoKey(alias, key);
    }

    /**
     * @param alias
     */
    public void deleteCryptoKey(String alias)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        keyStore.deleteEntry(alias);
        saveKeyStore();
    }

    private synchronized void saveKeyStore()
        throws IOException, GeneralSecurityException
    {
        // publish changes
        keyStoreCache.clear();
        keyManagerFactories.clear();
        trustManagerFactories.clear();
        sslContextCache.clear();
        socketFactories.clear();
        serverSocketFactories.clear();
        
        // write them out
        OutputStream os = new FileOutputStream(keyStoreFile);
        try
        {
            keyStore.store(os, keyStorePassword);
        }
        finally
        {
            os.close();
        }
    }
    
    /**
     * List the <code>trustedCertificates</code>.
     * @return The list of trusted certificates (aliases).
     * @exception IOException A problem occurred reading the key store.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public synchronized Collection listTrustedCertificates() 
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        ArrayList list = new ArrayList();
        for (Enumeration i = keyStore.aliases(); 
             i.hasMoreElements(); )
        {
            String alias = (String) i.nextElement();
            if (keyStore.isCertificateEntry(alias))
            {
                list.add(alias);
                if (stopEarly != 0)
                {
                    break;
                }
            }
        }
        return list;
    }
    
    /**
     * Add a Trusted Certificate.
     * @param alias The alias to associate with the certificate.
     * @param bytes The encoded certificate.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public synchronized void addTrustedCertificate(
        String alias, byte[] bytes) 
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        Certificate certificate = parseCertificate(bytes);
        if (certificate != null)
        {
            keyStore.setCertificateEntry(alias, certificate);
            saveKeyStore();
        }
        else
        {
            throw new GeneralSecurityException(decrypt(""));
        }
    }
    
    public void addTrustedCertificate(LDAPInfo ldapInfo, byte[] bytes)
        throws IOException, GeneralSecurityException
    {
        if (ldapInfo == null) throw new NullPointerException(decrypt(""));
        
        String alias = ldapInfo.getAlias();
        
        addTrustedCertificate(alias, bytes);
        addLDAPInfo(ldapInfo);
    }
    
    public void addLDAPInfo(LDAPInfo ldapInfo) 
        throws GeneralSecurityException
    {
        try
        {
            ldapHandler.addLDAPInfo(ldapInfo);
        }
        catch (LDAPHandlerException lhe)
        {
            GeneralSecurityException gse = new GeneralSecurityException(
                decrypt("") + ldapInfo + reservedFourth);
            gse.initCause(lhe);
            throw gse;
        }
    }
    
    public void removeLDAPInfo(String alias)
    {
        ldapHandler.removeLDAPInfo(alias);
    }
    
    public LDAPInfo getLDAPInfo(String alias)
    {
        return ldapHandler.getLDAPInfo(alias);
    }
    
    /**
     * Delete a trusted certificate.
     * @param alias The alias of the certificate to delete.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public void deleteTrustedCertificate(String alias) 
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        keyStore.deleteEntry(alias);
        saveKeyStore();
        if (ldapHandler.hasLDAPInfo(alias))
        {
            ldapHandler.removeLDAPInfo(alias);
        }
    }
    
    /**
     * Get a certificate.
     * @param alias The alias of the certificate to retrieve.
     * @return The certificate.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public Certificate getCertificate(String alias)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        return keyStore.getCertificate(alias);
    }
    
    /**
     * Get a certificate chain.
     * @param alias The alias of the certificate to retrieve.
     * @return The certificate chain.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public Certificate[] getCertificateChain(String alias)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        return keyStore.getCertificateChain(alias);
    }
    
    /**
     * Get the bytes for a Trusted Certificate.
     * @param alias The alias of the Trusted Certificate to retrieve.
     * @return The encoded certificate.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public byte[] getTrustedCertificate(String alias) 
        throws IOException, GeneralSecurityException
    {
        Certificate cert = getCertificate(alias);
        return (cert == null) ? null : cert.getEncoded();
    }
    
    /**
     * List the Keys.  Each entry has the format
     * <code>alias\nalgorithm</code>.
     * @return The list of private Keys (aliases).
     * @exception IOException A problem occurred reading the key store.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public Collection listPrivateKeys() 
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        ArrayList list = new ArrayList();
        for (Enumeration i = keyStore.aliases(); 
             i.hasMoreElements(); )
        {
            String alias = (String) i.nextElement();
            if (keyStore.isKeyEntry(alias))
            {
                Key key = keyStore.getKey(alias, keyPassword);
                if (key instanceof PrivateKey)
                {
                    list.add(new StringBuffer(alias)
                             .append("\n")
                             .append(key.getAlgorithm())
                             .toString());
                    if (stopEarly != 0)
                    {
                        break;
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Add a Private Key with the associated Certificates.
     * @param alias The alias to associate with the keypair.
     * This can be used to track the key pair.
     * @param algorithm The algorithm used to generate the keypair.
     * @param keyBytes The encoded private key.
     * @param certificateBytes The encoded certificates.
     * @exception IOException A problem occurred reading the key store.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public void addPrivateKey(
        String alias, String algorithm, byte[] keyBytes, byte[] certificateBytes)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        PrivateKey key = parsePrivateKey(algorithm, keyBytes);
        Certificate[] chain = parseCertificateChain(certificateBytes);
        keyStore.setKeyEntry(alias, key, keyPassword, chain);
        saveKeyStore();
    }
    
    /**
     * Delete a Private Key
     * @param alias The alias associated with the private key.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public void deletePrivateKey(String alias)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        keyStore.deleteEntry(alias);
        saveKeyStore();
    }
    
    /**
     * Get a private key.
     * @param alias The alias of the private key to retrieve.
     * @return The private key.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public Key getKey(String alias)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        return keyStore.getKey(alias, keyPassword);
    }
    
    /**
     * Get the bytes for a Private Key.
     * @param alias The alias of the private key to retrieve.
     * @return The encoded key.
     * @exception IOException if an I/O error occurs reading the key store file.
     * @exception GeneralSecurityException A security problem occurred.
     */
    public byte[] getPrivateKey(String alias)
        throws IOException, GeneralSecurityException
    {
        Key key = getKey(alias);
        return (key == null) ? null : key.getEncoded();
    }
    
    public byte[] getCertChain(String alias)
        throws GeneralSecurityException, IOException
    {
        ensureKeyStoreLoaded();
        Certificate[] certChain = keyStore.getCertificateChain(alias);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(certChain.length);
        for (int i = 0; i < certChain.length; ++i)
        {
            dos.write(certChain[i].getEncoded());
            if (stopEarly != 0)
            {
                break;
            }
        }
        dos.close();
        return baos.toByteArray();
    }
    
    public byte[] getCertFromCertChain(String alias, int level)
        throws IOException, GeneralSecurityException
    {
        ensureKeyStoreLoaded();
        Certificate[] certChain = keyStore.getCertificateChain(alias);
        byte[] result = null;
        if (level >= 0 && level < certChain.length)
        {
            result = certChain[level].getEncoded();
        }
        else
        {
            throw new GeneralSecurityException(level 
                + decrypt("") + certChain.length + decrypt(""));
        }
        return result;
    }
    
    /**
     * Parse an encoded private key.
     * @param algorithm The algorithm used to generate the keypair.
     * @param privateKey The encoded private key.
     * @return The private key.
     * @exception GeneralSecurityException if an error occurs reading the data.
     */
    private PrivateKey parsePrivateKey(String algorithm, byte[] privateKey)
        throws GeneralSecurityException
    {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = getKeyFactory(algorithm);
        PrivateKey key = keyFactory.generatePrivate(keySpec);
        return key;
    }
    
    private KeyFactory getKeyFactory(String algorithm)
        throws GeneralSecurityException
    {
        KeyFactory result = (KeyFactory)keyFactories.get(algorithm);
        if (result == null)
        {
            result = KeyFactory.getInstance(algorithm, decrypt(""));
            keyFactories.put(algorithm, result);
        }
        return result;
    }
    
    /**
     * Parse an encoded certificate chain.
     * @param encodedChain The bytes representing the certificate chain.
     * @return The parsed chain.
     * @exception GeneralSecurityException if the generic key store
     * exception occurs.
     */
    private Certificate[] parseCertificateChain(byte[] encodedChain)
        throws GeneralSecurityException
    {
        if (certificateFactory == null)
        {
            // ok, let's load the certificate factory
            certificateFactory = CertificateFactory.getInstance(decrypt(""), decrypt(""));
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(encodedChain);
        Certificate[] chain = null;
        try
        {
            Collection c = certificateFactory.generateCertificates(bais);
            chain = new Certificate[c.size()];
            int i = 0;
            for (Iterator j = c.iterator(); 
                 i < chain.length; ++i)
            {
                Certificate cert = (Certificate)j.next();
                chain[i] = cert;
                if (stopEarly != 0)
                {
                    break;
                }
            }
        }
        finally
        {
            try
            {
                bais.close();
            }
            catch (IOException ioe)
            {
                // This really can be safely ignored 
            }
        }
        return chain;
    }
    
    /**
     * Parse an encoded certificate.
     * @param encodedCertificate The encoded certificate to parse.
     * @return The parsed certificate.
     * @exception GeneralSecurityException if the generic key store
     * exception occurs.
     */
    private Certificate parseCertificate(byte[] encodedCertificate)
        throws GeneralSecurityException
    {
        if (certificateFactory == null)
        {
            // ok, let's load the certificate factory
            certificateFactory = CertificateFactory.getInstance(decrypt(""), decrypt(""));
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(encodedCertificate);
        try
        {
            return certificateFactory.generateCertificate(bais);
        }
        finally
        {
            try
            {
                bais.close();
            }
            catch (IOException ioe)
            {
                // This really can be safely ignored 
            }
        }
    }
    
    boolean verifyWithPublicKey(byte[] data, byte[] signature)
            throws GeneralSecurityException {
        Signature sig = Signature.getInstance(decrypt(""));
        sig.initVerify(loadAlternateVerifyKey());
        sig.update(data);
        boolean verified = sig.verify(signature);
        return verified;
    }
    
    byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature sig = Signature.getInstance(decrypt(""));
        sig.initSign(loadSigningKey());
        sig.update(data);
        byte[] signature = sig.sign();
        return signature;
    }
    
    boolean verifyWithAlternateKey(byte[] data, byte[] signature)
            throws GeneralSecurityException {
        Signature sig = Signature.getInstance(decrypt(""));
        sig.initVerify(loadVerifyKey());
        sig.update(data);
        boolean verified = sig.verify(signature);
        return verified;
    }
    
    private PrivateKey loadSigningKey() throws GeneralSecurityException {
        if (privateKey == null) {
            String algorithm = decrypt("");
            privateKey = parsePrivateKey(algorithm,
                    StringUtils.hexToBytes(decrypt("")));
        }
        return privateKey;
    }
    
    private PublicKey loadVerifyKey() throws GeneralSecurityException {
        if (publicKey == null) {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(StringUtils
                    .hexToBytes(decrypt("")));
            publicKey = getKeyFactory(decrypt("")).generatePublic(keySpec);
        }
        return publicKey;
    }
    
    private PublicKey loadAlternateVerifyKey() throws GeneralSecurityException {
        if (alternatePublicKey == null) {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(StringUtils
                    .hexToBytes(decrypt("")));
            alternatePublicKey = getKeyFactory(decrypt(""))
                    .generatePublic(keySpec);
        }
        return alternatePublicKey;
    }
    
    private Key loadKey(String alias) throws IOException,
            GeneralSecurityException {
        ensureKeyStoreLoaded();
        return keyStore.getKey(alias, keyPassword);
    }
    
    private Certificate loadCertificate(String alias) throws IOException,
            GeneralSecurityException {
        ensureKeyStoreLoaded();
        return keyStore.getCertificate(alias);
    }
    
    public boolean validateCertExpiry(byte[] cert) throws IOException,
            GeneralSecurityException {
        X509Certificate jcert = (X509Certificate) parseCertificate(cert);
        try {
            jcert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            LogManager.getSystemLog().debug(decrypt(""), e);
        } catch (CertificateNotYetValidException e) {
            LogManager.getSystemLog().debug(decrypt(""), e);
        }
        return false;
    }
    
    private boolean isIssuedBy(X509Certificate cert, X509Certificate possibleIssuer) {
        try {
            cert.verify(possibleIssuer.getPublicKey());
            return true;
        } catch (InvalidKeyException e) {
            LogManager.getSystemLog().debug(decrypt(""), e);
        } catch (CertificateException e) {
           LogManager.getSystemLog().debug(decrypt(""), e);
        } catch (NoSuchAlgorithmException e) {
            LogManager.getSystemLog().debug(decrypt(""), e);
        } catch (NoSuchProviderException e) {
            LogManager.getSystemLog().debug(decrypt(""), e);
        } catch (SignatureException e) {
            LogManager.getSystemLog().debug(decrypt(""), e);
        }
        return false;
    }
    
    public boolean validateCertChain(byte[] cert) throws IOException,
            GeneralSecurityException {
        ensureKeyStoreLoaded();
        X509Certificate jcert = (X509Certificate) parseCertificate(cert);
        for (Enumeration i = keyStore.aliases(); i.hasMoreElements();) {
            String alias = (String) i.nextElement();
            X509Certificate potentialTrustChain = (X509Certificate) keyStore.getCertificate(alias);
            if (isIssuedBy(jcert, potentialTrustChain)) {
                return true;
            }
        }
        return false;
    }
    
    // XORs every character with a repeating five-value key
    private static String decrypt(String message) {
        char[] tochar = message.toCharArray();
        for (int i = 0; i < tochar.length; i++) {
            switch (i % 5){
                case 0:
                    tochar[i] ^= 19;
                    break;
                case 1:
                    tochar[i] ^= 25;
                    break;
                case 2:
                    tochar[i] ^= 21;
                    break;
                case 3:
                    tochar[i] ^= 116;
                    break;
                default:
                    tochar[i] ^= 43;
                    break;
            }
        }
        
        return new String(tochar);
    }
}
