/*
 * Fetches one certificate from the LDAP URL held in its LDAPInfo and hands it to the
 * SecurityManager as a trusted certificate under that info's alias. executeTask reads the URL
 * through the LDAPManager singleton and takes the first returned attribute pair. It can check the
 * value's expiry and chain through the manager before adding it. Checked LDAP, certificate,
 * provider and I/O failures are logged as warnings and not thrown to the scheduler.
 */
package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.ldap.GeneralLDAPException;
import com.welsavel.rhapsody.ldap.LDAPAttributePair;
import com.welsavel.rhapsody.ldap.LDAPManager;
import com.welsavel.rhapsody.schedule.ScheduledTask;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Collection;

/**
 * This class serves as a task that does scheduled imports of certificates delivered from LDAP.
 */
class CertificateImportTask implements ScheduledTask
{
    private final LDAPInfo ldapInfo;
    private final SecurityManager manager;

    public CertificateImportTask(LDAPInfo ldapInfo, SecurityManager manager)
    {
        this.ldapInfo = ldapInfo;
        this.manager = manager;
    }

    public String getName()
    {
        return decrypt("");
    }


    public LDAPInfo getLDAPInfo()
    {
        return ldapInfo;
    }

    /**
     * Retrieve certificates specified by the ldapInfo stored for this task.
     */
    public void executeTask() throws InterruptedException
    {
        try
        {
            LDAPHandler.getLogger().info(decrypt("") + ldapInfo + "");
            Collection newAttributes = LDAPManager.getInstance().readUrl(ldapInfo.getURL());

            // An empty result ends the run after an info log, and addTrustedCertificate is not
            // called.
            if (newAttributes.isEmpty())
            {
                LDAPHandler.getLogger().info(decrypt("")
                                             + ldapInfo + "");
                return;
            }

            // Only the first element the collection's iterator yields is used; any further
            // attributes returned for the URL are ignored.
            LDAPAttributePair attrib = (LDAPAttributePair)newAttributes.iterator().next();

            // When trust is required, both checks must pass. Because || short-circuits, the chain
            // check runs only after the expiry check passes, and a failure of either skips the
            // import.
            if (ldapInfo.requireTrust())
            {
                if (!manager.validateCertExpiry(attrib.getValue())
                    || !manager.validateCertChain(attrib.getValue()))
                {
                    LDAPHandler.getLogger().info(decrypt("")
                                                  + ldapInfo + "");
                    return;
                }
            }

            // Reached when trust is not required or after both checks pass; the certificate value
            // goes to the manager along with the LDAPInfo alias.
            manager.addTrustedCertificate(ldapInfo.getAlias(), attrib.getValue());
        }
        catch (GeneralLDAPException e)
        {
            LDAPHandler.getLogger().warn(decrypt("")
                                         + getName() + "", e);
        }
        catch (CertificateException e)
        {
            LDAPHandler.getLogger().warn(decrypt("")
                                         + getName() + "", e);
        }
        catch (NoSuchProviderException e)
        {
            LDAPHandler.getLogger().warn(decrypt("")
                                         + getName() + "", e);
        }
        catch (IOException e)
        {
            LDAPHandler.getLogger().warn(decrypt("")
                                         + getName() + "", e);
        }
        catch (GeneralSecurityException e)
        {
            // CertificateException and NoSuchProviderException are subclasses of
            // GeneralSecurityException, so their handlers must stay above this one or compilation
            // fails. Unlike the other handlers, this one logs the URL instead of the task name.
            LDAPHandler.getLogger().warn(decrypt("") +
                                         ldapInfo.getURL() +
                                         "", e);
        }
    }

    public boolean isLongRunning()
    {
        return false;
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decrypt(String s)
    {
        // Empty input is returned at once, because the do-while body runs before the length test
        // and would read chars[0] of an empty array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            // The key cycles with position: index 7 gives 7 % 5 = 2 and so key 55. Because XOR is
            // its own inverse, running the method on its output gives back the input.
            switch (i % 5)
            {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }
}
