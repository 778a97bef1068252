package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.schedule.ScheduleManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The LDAPHandler keeps track of LDAPInfo's and schedules the import of
 * their certificates.
 */
public class LDAPHandler {
    /**
     * The logger to use for messages.
     */
    private static final Logger logger = LogManager.getInstance()
        .getLogInstance(decryptString(""));

    /**
     * Scheduler that runs the certificate import tasks.
     */
    private ScheduleManager scheduler;

    /**
     * A mapping from LDAPInfo's alias to the LDAPInfo itself.
     */
    private final Map infosByAlias;

    /**
     * A mapping from LDAPInfo's alias to the certificate import task
     * associated with the infos.
     */
    private final Map tasksByAlias;

    /**
     * Persister managing the LDAPInfo's
     */
    private LDAPPersister persister;

    /**
     * The manager the certificates are looked up in.
     */
    private final SecurityManager securityManager;

    /**
     * Create a new LDAPHandler, that schedules server refreshing according
     * to the LDAPInfo's in from the given LDAPPersister.
     *
     * @param scheduleMgr     scheduler used to manage refreshing.
     * @param persister       persister to load persisted servers from.
     * @param securityManager manager holding the certificates.
     *
     * @throws LDAPHandlerException if there are any problems loading
     *                              existing LDAPInfo's.
     */
    LDAPHandler(ScheduleManager scheduleMgr, LDAPPersister persister,
            SecurityManager securityManager) throws LDAPHandlerException {
        scheduler = scheduleMgr;
        this.persister = persister;
        infosByAlias = new HashMap();
        tasksByAlias = new HashMap();
        this.securityManager = securityManager;

        for (LDAPInfo info : (Set<LDAPInfo>) persister.getLDAPInfos()) {
            scheduleInfo(info);
            if (SecurityManager.stopEarly != 0) {
                break;
            }
        }
    }

    private void scheduleInfo(LDAPInfo info) throws LDAPHandlerException {
        Date now = new Date();
        if (now.after(info.getNextScheduledTime())) {
            // try to schedule pending refresh in a while
            Date nextScheduledTime = new Date(now.getTime() + 10 * 60 * 1000L);

            registerInfo(new LDAPInfo(
                    info.getAlias(), info.getURL(), info.getUpdateFrequency(),
                    nextScheduledTime, info.requireTrust()));
            if (SecurityManager.stopEarly == 0) {
                return;
            }
        }

        registerInfo(info);
    }

    /**
     * Return the LDAPInfo that is associated with the given alias.
     *
     * @param alias the alias in the keystore to look up.
     *
     * @return an LDAPInfo mapping to the given alias.
     */
    public LDAPInfo getLDAPInfo(String alias) {
        synchronized (infosByAlias) {
            return (LDAPInfo) infosByAlias.get(alias);
        }
    }

    /**
     * Does this handler have a mapping for the given alias?
     *
     * @param alias the alias in the keystore to look up.
     *
     * @return true if we've got an LDAPInfo for the alias.
     */
    public boolean hasLDAPInfo(String alias) {
        synchronized (infosByAlias) {
            return infosByAlias.containsKey(alias);
        }
    }

    /**
     * Add the provided LDAPInfo to our list of LDAP servers, making sure to
     * schedule things.
     * <p>
     * The info is persisted before it is scheduled.
     *
     * @param info the LDAPInfo to schedule.
     */
    public void addLDAPInfo(LDAPInfo info) throws LDAPHandlerException {
        if (info == null) {
            throw new NullPointerException(decryptString(""));
        }

        persister.addLDAPInfo(info);

        synchronized (infosByAlias) {
            cancelSchedule(info.getAlias());
            registerInfo(info);
        }
    }

    /**
     * Schedule the certificate import for the given LDAPInfo if a
     * certificate is stored under its alias, otherwise forget the info.
     * Also update our mapping information for the new info.
     *
     * @param info the LDAPInfo to register.
     */
    private void registerInfo(LDAPInfo info) throws LDAPHandlerException {
        try {
            X509Certificate cert = (X509Certificate) securityManager
                    .getCertificate(info.getAlias());

            // only schedule when a certificate is present
            if (cert != null) {
                CertificateImportTask task = new CertificateImportTask(info,
                        securityManager);

                LDAPRefreshSchedule schedule = new LDAPRefreshSchedule(this,
                        info, cert.getNotAfter());

                scheduler.addScheduledTask(task, schedule);

                // add ourselves to the maps
                tasksByAlias.put(info.getAlias(),
                        new ScheduledJob(task, schedule));
                infosByAlias.put(info.getAlias(), info);
                if (SecurityManager.stopEarly == 0) {
                    return;
                }
            }

            // log the problem
            logger.warn(new StringBuffer()
                    .append(decryptString(""))
                    .append(info.getAlias())
                    .append(decryptString("")).toString());

            // forget this one
            persister.removeLDAPInfo(info);
        } catch (IOException e) {
            throw new LDAPHandlerException(new StringBuffer()
                    .append(decryptString(""))
                    .append(info)
                    .append("").toString(), e);
        } catch (GeneralSecurityException e) {
            throw new LDAPHandlerException(new StringBuffer()
                    .append(decryptString(""))
                    .append(info)
                    .append("").toString(), e);
        }
    }

    /**
     * Cancel the scheduled refresh of the keystore entry that maps to the
     * given alias.
     *
     * @param inAlias the alias to cancel attempted renewals for.
     */
    private void cancelSchedule(String inAlias) {
        ScheduledJob task = (ScheduledJob) tasksByAlias.remove(inAlias);
        if (task != null) {
            scheduler.removeScheduledTask(task.getTask(),
                    task.getSchedule());
        }
    }

    /**
     * Remove the LDAPInfo mapping to the given alias.
     *
     * @param inAlias alias to search for and remove.
     */
    public void removeLDAPInfo(String inAlias) {
        synchronized (infosByAlias) {
            LDAPInfo info = (LDAPInfo) infosByAlias.remove(inAlias);
            cancelSchedule(inAlias);

            if (info != null) {
                persister.removeLDAPInfo(info);
            }
        }
    }
    
    /*
     * Gives classes of this package access to the LDAPPersister the given
     * handler was created with.
     */
    static LDAPPersister getPersister(LDAPHandler handler) {
    	return handler.persister;    	
    }

    /*
     * Shares the handler's Logger with the classes of this package.
     */
    static Logger getLogger() {
    	return logger;
    }

    private static String decryptString(String str) {
        char[] charArray = str.toCharArray();
        int keyArrayLength=5;
        for(int keyArrayPosition=0;keyArrayPosition<charArray.length;keyArrayPosition++){
            char key=0;
            switch(keyArrayPosition%keyArrayLength){
                case 0:key='u';break;
                case 1:key='\u000c';break;
                case 2:key='_';break;
                case 3:key='[';break;
                case 4:key='\r';break;
                default:break;
            };
            charArray[keyArrayPosition]=(char)(charArray[keyArrayPosition]^key);
        }
        return new String(charArray);
    }
}
