package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.schedule.Schedule;

import java.util.Date;

/**
 * Computes the next scheduled time for an LDAP refresh operation. If the next scheduled run time occurs after
 * the limit time, the limit time is returned once instead. Otherwise the next run time is returned while it
 * lies in the future; once it has passed, a new run time is computed from the update frequency, stored in the
 * persisted set of LDAP properties and returned.
 */
class LDAPRefreshSchedule implements Schedule
{
    private LDAPInfo ldapInfo;
    private final LDAPHandler ldapHandler;
    private final Date limit;
    private boolean limitReached;
    private final Date nextRun;

    public LDAPRefreshSchedule(LDAPHandler ldapHandler, LDAPInfo ldapInfo, Date limit)
    {
        this.ldapHandler = ldapHandler;
        this.limitReached = false;
        this.ldapInfo = ldapInfo;
        this.limit = limit;
        this.nextRun = ldapInfo.getNextScheduledTime();
    }

    public Date getNextScheduledTime()
    {
        Date current = new Date();

        if (!limit.after(current) && limitReached || limitReached ||
            nextRun.getTime() <= limit.getTime())
        {
            if (nextRun.after(current))
            {
                return nextRun;
            }

            // The run time has passed: schedule the next one and persist it.
            nextRun.setTime(current.getTime()
                            + ldapInfo.getUpdateFrequency().getTimeMillis());
            LDAPHandler.getPersister(ldapHandler).removeLDAPInfo(ldapInfo);
            ldapInfo = new LDAPInfo(ldapInfo.getAlias(), ldapInfo.getURL(),
                                    ldapInfo.getUpdateFrequency(), nextRun,
                                    ldapInfo.requireTrust());
            LDAPHandler.getPersister(ldapHandler).addLDAPInfo(ldapInfo);

            return nextRun;
        }
        else
        {
            nextRun.setTime(limit.getTime());
            limitReached = true;

            return nextRun;
        }
    }

    public void setStartDate(Date startDate)
    {
        /* Do nothing */
    }

    public void setEndDate(Date endDate)
    {
        /* Do nothing */
    }

    public String getScheduleString()
    {
        return decrypt("") + ldapInfo.getUpdateFrequency() + decrypt("");
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decrypt(String s)
    {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }

}
