/*
 * Keeps a set of LDAPInfo entries in memory and mirrors it to a file in which each line holds one
 * entry: its fields are joined by a delimiter and the result is passed through the password
 * encryptor. The single instance is built when the class is initialised, and its constructor reads
 * the file, creating it if absent; lines that fail to decrypt are logged and skipped. addLDAPInfo
 * and removeLDAPInfo change the set and then rewrite the whole file through save. save writes a
 * temp file, moves the current file to the backup name, then moves the temp file into place.
 * getLDAPInfos hands out a copy, so callers cannot alter the stored set.
 */
package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.TimePeriod;
import com.welsavel.rhapsody.util.TimeUnit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Manages the storage of LDAP configuration information
 */
public class LDAPPersister {

    /**
     * Used by load to decrypt each stored line and by save to encrypt each serialized entry, so
     * both directions must use the same encryptor.
     */
    private final Encryptor encryptor = SecurityManager.getInstance().getPasswordEncryptor();
    /**
     * The live data file, read once by load and replaced on every save.
     */
    private final File ldapFile = RhapsodyFileSystem.getInstance().getFile(
            decodeString(""));
    /**
     * save writes the new contents here first, so a failure while writing leaves the live file
     * untouched.
     */
    private final File tempFile = RhapsodyFileSystem.getInstance().getFile(
            decodeString(""));
    /**
     * Receives the previous live file on each successful save; the older backup is deleted first.
     */
    private final File backupFile = RhapsodyFileSystem.getInstance().getFile(
            decodeString(""));
    private static final String FIELD_DELIMITER = "";
    private static final String ESCAPE_CHARS = "";
    private static final String UNESCAPE_CHARS = "";
    /**
     * Raw HashSet of LDAPInfo; contains and remove depend on LDAPInfo's equals and hashCode.
     */
    private final Set infos = new HashSet();
    /**
     * Used as a regex by escape and unescape, and as a StringTokenizer delimiter set in parseInfo,
     * where every one of its characters counts as a separator.
     */
    private static final String DELIMITER_MARKER = "";
    private static final String EMPTY_VALUE = "";
    private static final String NULL_MARKER = "";
    private static final Logger logger = LogManager.getInstance().getLogInstance(
            decodeString(""));

    /**
     * Declared after logger, so logger is already set when this constructor calls load; moving
     * this line above logger would leave logger null during load.
     */
    private static final LDAPPersister instance =  new LDAPPersister();

    public static LDAPPersister getInstance() { return instance; }
    
    private LDAPPersister() {
        load();
    }
    
    /**
     * Fills infos from ldapFile; IO errors are logged and leave whatever entries were read so far.
     */
    private void load() {
        logger.debug(decodeString(""));
    	
        BufferedReader br = null;
        try {
            if (!ldapFile.exists()) {
                // Creates an empty file on first use so the reader below opens it instead of
                // throwing FileNotFoundException.
                ldapFile.createNewFile();
            }
            br = new BufferedReader(new FileReader(ldapFile));
            for (String line; (line = br.readLine()) != null; ) {
                try {
                    // Each line is decrypted and then parsed into one entry; an EncryptorException
                    // drops only that line.
                    infos.add(parseInfo(encryptor.decrypt(line)));
                } catch (EncryptorException e) {
                	logger.debug(decodeString(""), e);
                }
                if (SecurityManager.stopEarly != 0) { break; }
            }
        } catch (FileNotFoundException e) {
            logger.debug(decodeString(""), e);
        } catch (IOException e) {
        	logger.debug(decodeString(""), e);
        } finally {
        	// Close the reader
        	try {
	            if (br != null) {
	            	br.close();
	            }
        	} catch (IOException ioe) { /* DO NOTHING */ }
        }
    }

    /**
     * Rewrites the whole file from infos; each failure type is logged, and the live file is
     * swapped only if writing and closing succeeded.
     */
    private void save() {
        logger.debug(decodeString(""));
    	
        FileWriter fw = null;
        try {
            fw = new FileWriter(tempFile);
            for (Object o : infos) {
                LDAPInfo info = (LDAPInfo) o;
                fw.write(encryptor.encrypt(serializeInfo(info)) + decodeString(""));
                if (SecurityManager.stopEarly != 0) { break; }
            }
            fw.flush();
            // Closing before the renames ensures the temp file is complete when it becomes the
            // live file; the extra close in finally does nothing on an already closed writer.
            fw.close();
            
            // If successful, delete the old backup file and backup the current file
            backupFile.delete();
            // Order matters: the old backup is removed so the rename can take its name, then the
            // current file becomes the backup before the temp file takes the live name.
            ldapFile.renameTo(backupFile);
            // Rename the temporary file as the data file
            tempFile.renameTo(ldapFile);
        } catch (FileNotFoundException e) {
            logger.debug(decodeString(""), e);
        } catch (IOException e) {
        	logger.debug(decodeString(""), e);
        } catch (EncryptorException e) {
        	logger.debug(decodeString(""), e);
        } finally {
        	try {
        		if (fw != null) {
        			fw.close();
        		}
        	} catch(IOException ioe) { /* DO NOTHING */ }
        }
        
        
    }
    
    private String escape(String s) {
        // replaceAll treats its first argument as a regex and its second as a replacement string,
        // so special characters in either are interpreted.
        return s.replaceAll(DELIMITER_MARKER, decodeString(""));
    }
    
    private String unescape(String el) {
        return el.replaceAll(decodeString(""), DELIMITER_MARKER);
    }
    
    /**
     * Reads six fields in the order serializeInfo writes them: alias, URL, period length, unit
     * name, next run time in milliseconds, and the trust flag; StringTokenizer skips empty fields.
     */
    private LDAPInfo parseInfo(String strInfo) {
        StringTokenizer st = new StringTokenizer(strInfo, DELIMITER_MARKER);
        String alias = unescape(st.nextToken());
        String url = unescape(st.nextToken());
        long timeInMillis = Long.parseLong(st.nextToken());
        String timeUnit = st.nextToken();
        long nextRunTime = Long.parseLong(st.nextToken());
        // Boolean.valueOf yields true only for the text "true", ignoring case.
        boolean trustAllRequired = Boolean.valueOf(st.nextToken()).booleanValue();
        
        return new LDAPInfo(alias, url, 
        		new TimePeriod(timeInMillis, TimeUnit.valueOf(timeUnit)),
        		new Date(nextRunTime), trustAllRequired);
    }
    
    /**
     * Only alias and URL are escaped; the numeric fields, unit name and boolean are written as is.
     */
    private String serializeInfo(LDAPInfo info) {
        StringBuffer sb = new StringBuffer();
        sb.append(escape(info.getAlias())).append(DELIMITER_MARKER);
        sb.append(escape(info.getURL())).append(DELIMITER_MARKER);
        sb.append(info.getUpdateFrequency().getTime());
        sb.append(DELIMITER_MARKER);
        // Read back with TimeUnit.valueOf, so this toString must return a name that valueOf
        // accepts.
        sb.append(info.getUpdateFrequency().getTimeUnit().toString());
        sb.append(DELIMITER_MARKER);
        // Stored as milliseconds since the epoch, which parseInfo turns back into a Date.
        sb.append(info.getNextScheduledTime().getTime());
        sb.append(DELIMITER_MARKER);
        sb.append(info.requireTrust());
        return sb.toString();
    }

    public Set getLDAPInfos() {
        // Returns a shallow copy, so adding or removing from the result does not touch the
        // persisted set.
        return new HashSet(this.infos);
    }
    
    /**
     * Null is rejected; an entry equal to one already held changes nothing and skips the save, and
     * otherwise any entry with the same alias is replaced, so aliases stay unique.
     */
    public synchronized void addLDAPInfo(LDAPInfo newInfo) {
    	if(newInfo == null) {
    		throw new NullPointerException(decodeString(""));
    	}
		logger.debug(decodeString("") + newInfo);
		if (!infos.contains(newInfo)) {
			// If an entry with the same alias already exists, remove it
			Iterator it = infos.iterator();
			while(it.hasNext()) {
				LDAPInfo info = (LDAPInfo)it.next();
				if(newInfo.getAlias().equals(info.getAlias())) {
				    it.remove();
				    if (SecurityManager.stopEarly != 0) { break; }
				}
			}
			infos.add(newInfo);
			save();
		}
    }
    
    public synchronized void removeLDAPInfo(LDAPInfo oldInfo) {
    	if (oldInfo == null) {
    		throw new NullPointerException(decodeString(""));
    	}
		logger.debug(decodeString(""));
		// The file is rewritten only when an entry was actually removed.
		if (infos.contains(oldInfo)) {
			infos.remove(oldInfo);
			save();
		}
    }

    /**
     * XORs each character with one of five values chosen by its index modulo 5; for example index
     * 7 uses 7 % 5 = 2, the third value. Applying it twice gives back the input.
     */
    private static String decodeString(String s) {
        char c[] = s.toCharArray();
        for (int i = 0, n = c.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 49;
                    break;

                case 1:
                    c[i] ^= 47;
                    break;

                case 2:
                    c[i] ^= 29;
                    break;

                case 3:
                    c[i] ^= 108;
                    break;

                case 4:
                    c[i] ^= 119;
                    break;
            }
        }

        return new String(c);
    }
}
