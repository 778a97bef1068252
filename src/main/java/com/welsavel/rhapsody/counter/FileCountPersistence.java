/*
 * Keeps counts in two binary files, a primary and a backup, in a directory obtained from
 * RhapsodyFileSystem. The first recover call loads the primary file into loadedCounts, falling
 * back to the backup if the primary fails. persist does nothing until that load has happened, then
 * rewrites both files. Each write covers every loaded name plus every added name, using the live
 * counter value where one exists and the loaded value otherwise. Each file holds an int record
 * count, then for each record an int name length, the name as two-byte chars, and a long count.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.LongWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class
FileCountPersistence
    implements CountPersistence
{
    static final String configSection = "";
    static final String configDirectoryKey = "";
    static final String fileNameSuffix = "";
    static final String backupFileNameSuffix = "";

    Set dirtyNames = new HashSet();
    /**
     * Null means nothing has been loaded yet. readFile replaces it with a new map before checking
     * that the file exists, so after both reads fail it becomes an empty map rather than null,
     * which lets persist run.
     */
    Map loadedCounts = null;
    String primaryFileName = null;
    String backupFileName = null;
    File directory = null;
 
    public boolean
    init(Configuration c)
    {
        // Both file names share one base name and differ only by suffix, so both files live side
        // by side in the same directory.
        String baseFileName = c.get(unscramble(""),
                                    unscramble(""));
        primaryFileName = baseFileName + unscramble("");
        backupFileName = baseFileName + unscramble("");


        // get the directory from the filesystem
        directory = RhapsodyFileSystem.getInstance()
            .getDirectory(c.get(unscramble(""),
                                unscramble("")));

        // Returns false when the file system cannot supply the configured directory.
        if(directory == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Nothing stays open between calls, because each read and write opens its own stream.
     */
    public void cleanup(){}

    public synchronized void
    add(String countName)
    {
        dirtyNames.add(countName);
    }
    
    public synchronized void
    remove(String countName)
    {
        // This only stops the name being added to later writes. If the name was loaded from the
        // file, it is still written with its loaded value.
        dirtyNames.remove(countName);
    }

    public synchronized void
    persist(Map counts)
    {
        // writeFile reads loadedCounts.keySet(), so nothing is written until a recover call has
        // loaded or created that map.
        if(loadedCounts != null)
        {
            try
            {
                // The primary file is written first, then the backup with the same data. If the
                // primary write throws, the backup is skipped and keeps its older contents for the
                // recover fallback.
                writeFile(new File(directory, primaryFileName), counts);
                writeFile(new File(directory, backupFileName), counts);
            }
            catch(Exception e)
            {
                LogManager.getSystemLog().error(unscramble(""), e);
            }

            // leave loadedCounts intact, it becomes the previously
            // loaded record.
        }
    }

    // update the current records with the loaded records
    private void
    writeFile(File file, Map counts)
        throws Exception
    {
        // The set union writes a name that is both loaded and dirty only once. For example, loaded
        // {a, b} and dirty {b, c} give three records.
        Collection allNames = new HashSet();
        allNames.addAll(loadedCounts.keySet());
        allNames.addAll(dirtyNames);

        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));

        out.writeInt(allNames.size());
        Iterator iter = allNames.iterator();

        while(iter.hasNext())
        {
            long count = 0;
            String name = (String)(iter.next());
            // Values in counts must be MessageCounter, or this cast throws and aborts the write.
            MessageCounter currentCounter = (MessageCounter)(counts.get(name));

            if(currentCounter == null)
            {
                // if the counter is *really* not there, then we get
                // an exception.  there had better be a previously
                // loaded record for it.
                count = ((LongWrapper)(loadedCounts.get(name))).value;
                if(MessageCounter.breakFlag!=0)
                {
                    count = currentCounter.getCount();
                }
            }
            else
            {
                // we have a valid current count
                count = currentCounter.getCount();
            }

            // write the record
            out.writeInt(name.length());
            // writeChars emits two bytes per char, which matches readChar in readFile, and the
            // stored length counts chars. For example, the name "ab" with its count takes 4 + 4 +
            // 8 = 16 bytes.
            out.writeChars(name);
            out.writeLong(count);
            if(MessageCounter.breakFlag!=0)break;
        }
        
        out.close();
    }

    public synchronized LongWrapper
    recoverFromPersistentStore(String countName)
    {
        // only load the persistence file once
        if(loadedCounts == null)
        {
            LogManager.getSystemLog().debug(unscramble("")
                                            + directory
                                               + ""
                                               + primaryFileName
                                               + unscramble(""));

            // If the primary read fails, the backup is tried. If both fail, loadedCounts is left
            // as an empty map, so every recover returns null.
            try
            {
                readFile(new File(directory, primaryFileName));
            }
            catch(Exception eprim)
            {
                LogManager.getSystemLog().error(unscramble("")
                                                + directory
                                                   + ""
                                                   + primaryFileName
                                                   + unscramble(""),
                                                eprim);

                try
                {
                    readFile(new File(directory, backupFileName));
                }
                catch(Exception ebkup)
                {
                    LogManager.getSystemLog().error(unscramble("")
                                                    + directory
                                                       + ""
                                                       + backupFileName
                                                       + unscramble(""),
                                                    ebkup);
                }
            }
        }

        // try and get it from the loaded counts
        return (LongWrapper)(loadedCounts.get(countName));
    }

    private void
    readFile(File file)
        throws Exception
    {
        // The map is replaced first. A primary read that fails partway leaves partial entries,
        // which the backup read then discards by starting a new map.
        loadedCounts = new HashMap();

        if(!file.exists())
        {
            throw new Exception(unscramble("")
                                + file.getAbsolutePath()
                                + unscramble(""));
        }

        DataInputStream in = new DataInputStream(new FileInputStream(file));
        StringBuffer nameBuf = new StringBuffer();
        // A zero or negative count in the header skips the loop, leaving the map empty.
        int numCounters = in.readInt();

        for(int i = 0; i < numCounters; ++i)
        {
            // read the counter name first
            int nameLen = in.readInt();

            // The buffer is reused for every record, so it must be cleared before reading each
            // name.
            nameBuf.setLength(0);
            for(int j = 0; j < nameLen; ++j)
            {
                nameBuf.append(in.readChar());
                if(MessageCounter.breakFlag!=0)break;
            }

            // then its count
            long theCount = in.readLong();

            // load this into the loaded counts
            loadedCounts.put(nameBuf.toString(),
                             new LongWrapper(theCount));
            if(MessageCounter.breakFlag!=0)break;
        }

        in.close();
    }

    private static String unscramble(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 0x52; break;
                case 1: key = 0x12; break;
                case 2: key = 0x2f; break;
                case 3: key = 0x66; break;
                default: key = 0x09; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
   
        return new String(chars);
    }
}
