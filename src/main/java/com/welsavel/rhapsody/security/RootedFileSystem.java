/*
 * Maps paths to files under a fixed root by joining them onto rootPath, and refuses every
 * directory lookup. The LicenseManager passed in is stored alongside the root.
 */
package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.FileSystem;

import java.io.File;

/**
 * An implementation of FileSystem that resolves files relative to a single root.
 * Directories are not supported.
 */
class RootedFileSystem implements FileSystem
{
    private final LicenseManager licenseManager;
    private final String rootPath;

    RootedFileSystem(LicenseManager licenseManager, String rootPath)
    {
        this.licenseManager = licenseManager;
        this.rootPath = rootPath;
    }

    public final File getFile(String path)
    {
        // Uses the two-argument File constructor, so a null rootPath resolves the path on its own,
        // as new File(path) would.
        return new File(rootPath, path);
    }

    public final File getDirectory(String path)
    {
        // Every call throws, whatever the path, with a decoded message.
        throw new UnsupportedOperationException(decrypt(""));
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decrypt(String s)
    {
        // Empty input is returned as is, because the do-while body would otherwise read chars[0]
        // of an empty array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }

}
