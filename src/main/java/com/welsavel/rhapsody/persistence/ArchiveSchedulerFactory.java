/*
 * Picks which archive strategy to build from the database type that DBManager reports and an
 * algorithm name, returning either a count-bounded step or a two-job cleanup step. The private
 * constructor means the static field holds the single shared instance. Every comparison string
 * comes from decode.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBManager;

final class ArchiveSchedulerFactory 
{

    private ArchiveSchedulerFactory() {}

    /**
     * The single instance; callers reach getInstance through this field.
     */
    static final ArchiveSchedulerFactory factory = new ArchiveSchedulerFactory();

    /**
     * Returns the archive strategy for the given algorithm and database type.
     * @param algorithm
     * @param count
     * @return the appropriate archive strategy
     */
    public ArchiveStrategy getInstance(String algorithm, int count) {
        
        // For this database type every inner path returns a count step, and one of them logs
        // first.
        if (DBManager.getInstance().getDatabaseType().equals(decode("")))
        {
            // The algorithm must not be null, because its equalsIgnoreCase is called here.
            if (algorithm.equalsIgnoreCase(decode(""))) 
            {
                ArchiveCleanupScheduler.getLogger().info(decode(""));
                return new ArchiveCountStep(this, count);
            }
            else 
            {
                return new ArchiveCountStep(this, count);
            }
        }
        else
        {
            // Names compare case-insensitively and in order, so the first match wins; the database
            // type is tested again before the last fallback to the cleanup step.
            if (algorithm.equalsIgnoreCase(decode(""))) 
            {
                return new ArchiveCountStep(this, count);
            }
            else if (algorithm.equalsIgnoreCase(decode(""))) 
            {
                return new ArchiveCleanupStep(this);
            }
            else if (DBManager.getInstance().getDatabaseType().equals(decode("")))
            {
                return new ArchiveCountStep(this, count);
            }
            else 
            {
                return new ArchiveCleanupStep(this);
            }
        }
        
    }
    
    /**
     * Decodes an encoded string literal.
     */
    private static String decode(String s)
    {
        // Empty input is returned at once, so the loop below always has at least one character to
        // work on.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            // Each character is XORed with a key chosen by its position modulo five, so the key
            // sequence repeats every five characters.
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
