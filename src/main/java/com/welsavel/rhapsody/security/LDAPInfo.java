package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.util.TimePeriod;

import java.util.Date;

/**
 * The LDAPInfo represents the means by which to connect to an LDAP directory,
 * along with information about whether trust is required or not.
 */
public class LDAPInfo {
    /**
     * The name of the alias to hold the certificate in the keystore.
     */
    private final String alias;

    /**
     * The url of the server to contact to get the certificate.
     */
    private final String url;

    /**
     * How often do we wish to attempt to update this certificate.
     */
    private final TimePeriod updateFrequency;

    /**
     * The first time we should try to renew.
     */
    private final Date nextScheduledTime;

    /**
     * Do we require the received certificate to be backed by a trusted
     * master certificate that we already know about?
     */
    private final boolean trustRequired;

    /**
     * Constructor that takes all of the parts that comprise the LDAPInfo.
     *
     * @param alias               the alias the certificate will be stored
     *                            under.
     * @param url                 the ldap url.
     * @param updateFrequency     the period at which to update the
     *                            certificate.
     * @param nextScheduledTime   the first time for scheduling a renewal.
     * @param trustRequired       do we require the server to be
     *                            pre-approved before reloading a
     *                            certificate?
     */
    public LDAPInfo(String alias, String url, TimePeriod updateFrequency,
            Date nextScheduledTime, boolean trustRequired) {
        this.alias = alias;
        this.url = url;
        this.updateFrequency = updateFrequency;
        this.trustRequired = trustRequired;
        this.nextScheduledTime = nextScheduledTime;
    }

    /**
     * The name to store the certificate under in the keystore.
     *
     * @return alias to store within the keystore and key the certificate
     *         under.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Return the url of the LDAP server that we should use to contact.
     *
     * @return the ldap url.
     */
    public String getURL() {
        return url;
    }

    /**
     * The frequency at which to update the certificate associated with this
     * info instance.
     *
     * @return the time period for updating this certificate.
     */
    public TimePeriod getUpdateFrequency() {
        return updateFrequency;
    }

    /**
     * The next scheduled time this info instance is slated to start
     * refreshing.
     *
     * @return the next time to update this certificate.
     */
    public Date getNextScheduledTime() {
        return nextScheduledTime;
    }

    /**
     * Does this instance require pre-trust?
     *
     * @return does this info require initial trust before fetching a renewed
     *         certificate?
     */
    public boolean requireTrust() {
        return trustRequired;
    }

    /**
     * Returns a string that describes information about the alias this
     * object is associated with.
     */
    public String toString() {
        return new StringBuffer()
        		.append(decryptString(""))
                .append(getAlias())
                .append(decryptString(""))
                .append(getURL())
                .append(decryptString(""))
                .append(getUpdateFrequency())
                .append(decryptString(""))
                .append(getNextScheduledTime())
                .append(decryptString(""))
                .append(requireTrust())
                .append("").toString();
    }

    /**
     * Does this instance describe the same LDAP server?
     *
     * @param obj object to see if we equal.
     *
     * @return true if alias, url, update frequency and trust requirement
     *         are the same.
     */
    public boolean equals(Object obj) {
        if (! (obj instanceof LDAPInfo)) {
            return false;
        }

        return ((LDAPInfo) obj).getAlias().equals(getAlias()) &&
            ((LDAPInfo) obj).getURL().equals(getURL()) &&
            ((LDAPInfo) obj).getUpdateFrequency().equals(getUpdateFrequency()) &&
            (((LDAPInfo) obj).requireTrust() == requireTrust());
    }

    /**
     * Hash code consistent with equals; the next scheduled time is left out.
     *
     * @return a hash code for equals and maps.
     */
    public int hashCode() {
        int ing = 17;

        ing = 37 * ing + getAlias().hashCode();
        ing = 37 * ing + getURL().hashCode();
        ing = 37 * ing + getUpdateFrequency().hashCode();
        ing = 37 * ing + (requireTrust() ? 0 : 1);

        return ing;
    }

    private static String decryptString(String str) {
        char[] charArray = str.toCharArray();
        int keyArrayLength=5;
        for(int keyArrayPosition=0;keyArrayPosition<charArray.length;keyArrayPosition++){
            char key=0;
            switch(keyArrayPosition%keyArrayLength){
                case 0:key='g';break;
                case 1:key='B';break;
                case 2:key='k';break;
                case 3:key='j';break;
                case 4:key='+';break;
                default:break;
            };
            charArray[keyArrayPosition]=(char)(charArray[keyArrayPosition]^key);
        }
        return new String(charArray);
    }
}
