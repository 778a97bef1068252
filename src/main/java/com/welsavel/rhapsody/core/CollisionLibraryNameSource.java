/*
 * Supplies names for a native library and moves an existing file aside when its name is taken.
 * nameIterator hands out a MappedNameIterator, which reads libraryName through getLibraryName.
 * resolveFileCollision renames the clashing file to its own path plus a suffix and a counter. It
 * then schedules a FileDeleteTask on the shared ModuleClassLoader timer to remove the renamed
 * copy.
 */
package com.welsavel.rhapsody.core;

import java.io.File;
import java.util.Iterator;

class CollisionLibraryNameSource implements ModuleClassLoader.CachedNativeLibraryTraits {

    private final String libraryName;

    private final ModuleClassLoader host;

    CollisionLibraryNameSource(final ModuleClassLoader _host, final String _libraryName) {
        super();
        host = _host;
        libraryName = _libraryName;
    }

    public Iterator nameIterator() {
        return new MappedNameIterator(this);
    }

    /**
     * The counter starts at 1 and grows until a free name is found: for path p and suffix s, the
     * tries are p+s+"1", then p+s+"2", and so on.
     */
    public void resolveFileCollision(final File file) {
        final StringBuffer intermediate = new StringBuffer();
        int count = 0;
        // moves the file aside to the first free numbered name
        for (;;) {
            final File target = new File(
                intermediate.append(
                        file.getAbsolutePath()
                    )
                    .append(
                    		decrypt("")
                    )
                    .append(
                        ++count
                    )
                    .toString()
                );
            // The buffer is cleared on each pass so the next candidate is built from the path
            // again, not appended to the previous candidate.
            intermediate.delete(0, intermediate.length());
            if (!target.exists()) {
                file.renameTo(target);
                // The delete task first runs after 30 seconds and then every 30 seconds, and it
                // cancels itself once the file is gone or deleted.
                ModuleClassLoader.getTimer().schedule(
                        new FileDeleteTask(target.getAbsoluteFile()),
                        30000L,
                        30000L
                        );
                break;
            }
        }
    }

    /**
     * Static accessor so that MappedNameIterator can read the private name.
     */
    static String getLibraryName(final CollisionLibraryNameSource source) {
        return source.libraryName;
    }

    private static String decrypt(String s) {
        if (s.length() == 0) return s;
        char[] decryptChar = s.toCharArray();
        int index = 0;
        // each character is XORed with a key that repeats every five positions
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 14;
                    break;
            }
            decryptChar[index] = (char) (decryptChar[index] ^ key);
            index++;
        } while (index < decryptChar.length);
        return new String(decryptChar);
    }

}
