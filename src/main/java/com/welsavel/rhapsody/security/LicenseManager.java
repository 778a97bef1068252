/*
 * Holds the one process-wide set of licence limits. A binary licence is parsed, both of its
 * signatures are checked, and its version, dates and host binding are validated before any limit
 * is copied into the fields that the synchronized getters expose. At start-up, initialise collects
 * the local host names and then loadLicenseFile verifies the stored licence with generate off.
 * uploadNewLicense and the command-line main/runLicenceInstall path instead parse with generate
 * on, which appends the install time, host names and a second signature, and then saveLicenseFile
 * writes the result after backing up the old file. Host names must be collected before any parse,
 * because both the host check and the generated host block read them.
 */
package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.FileSystem;
import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.WelsavelMessagingEngine;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.UpdateLicenseEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.NestedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public final class LicenseManager {
    static final String EMPTY_TEXT = "";

    private static final String DEFAULT_TEXT = "";

    /**
     * formatNumber renders any negative limit, this one included, as fixed text instead of digits.
     */
    public static final int INFINITY = -1;

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final LicenseManager instance = new LicenseManager();

    /**
     * These limits and flags keep their zero/false defaults until parseLicense accepts a licence,
     * and they are written only at the end of that method, after every check has passed.
     */
    private int numRoutes = 0;
    private int numCommPoints = 0;
    private int connectionsPerCommPoint = 0;
    private boolean messageTracking = false;
    private boolean archiving = false;
    private String licensee = "";
    private String licenseDescription = decryptString("");
    /**
     * Null means the licence has no expiry; formatDate prints fixed text for it.
     */
    private Date expiryDate = null;
    /**
     * Both dates stay at the epoch until a licence has been loaded.
     */
    private Date installedDate = new Date(0);
    private Date createdDate = new Date(0);
    /**
     * Colon-joined list of every collected name, e.g. "host7:host"; null until collectHostNames
     * runs, and that null is also its run-once guard.
     */
    private String hostName = null;
    /**
     * Lowercased names used by parseLicense to decide whether a licence's stored host string
     * matches this machine.
     */
    private List hostNames = new ArrayList();

    public static LicenseManager getInstance() {
        return instance;
    }

    private LicenseManager() {
    }

    /**
     * Resolves the local host name to all of its addresses and reverse-looks-up each one. Every
     * distinct lowercased name goes into hostNames and is appended to hostName. Because hostName
     * is non-null after the first run, later calls do nothing.
     */
    private void collectHostNames() throws UnknownHostException {
        // Read once so the whole loop sees a single value; when it is non-zero, hostName is reset
        // to the latest name and the loop ends after the first address.
        int stop = SecurityManager.stopEarly;
        if (null == hostName) {
            InetAddress[] addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (int i = 0; i < addrs.length; i++) {
                String hostNm = addrs[i].getHostName().toLowerCase();
                if (!hostNames.contains(hostNm)) {
                    if (hostName != null) {
                        hostName += ":" + hostNm;

                        if (stop != 0) {
                            hostName = hostNm;
                        }
                    } else {
                        hostName = hostNm;
                    }
                    hostNames.add(hostNm);
                    // A name ending in a digit also registers the name with that one digit
                    // removed: "node12" adds "node12" and "node1", and hostName becomes
                    // "node12:node1".
                    if (Character.isDigit(hostNm.charAt(hostNm.length() - 1))) {
                        if (hostName != null) {
                            hostName += ":" + hostNm.substring(0, hostNm.length() - 1);
                            if (stop != 0) {
                                hostName = hostNm.substring(0, hostNm.length() - 1);
                            }
                        } else {
                            hostName = hostNm.substring(0, hostNm.length() - 1);
                        }
                        hostNames.add(hostNm.substring(0, hostNm.length() - 1));
                    }
                }

                if (stop != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns false only when the local host cannot be resolved. A licence that is missing or
     * fails to load still returns true and leaves the default limits in place, because
     * loadLicenseFile logs errors instead of throwing them.
     */
    public boolean initialise(Configuration configuration) {
        try {
            collectHostNames();
        } catch (UnknownHostException e) {
            LogManager.getSystemLog().error(decryptString(""), e);
            return false;
        }
        loadLicenseFile();

        if (decryptString("").length() != 0) System.setProperty(decryptString(""), RhapsodyFileSystem.getInstance().getFile(decryptString("")).getPath());

        // Logs the summary whether or not a licence was accepted, so the defaults show up in the
        // log when loading failed.
        LogManager.getSystemLog().info(decryptString("") + getLicenseInfo());

        return true;

    }

    /**
     * Reads the whole stored licence into memory and verifies it with generate false, so the
     * installed host block must already be present. A missing file is skipped silently. Any parse
     * or IO exception is logged, and the previous field values survive because parseLicense
     * assigns them only on success.
     */
    private synchronized void loadLicenseFile() {
        FileInputStream in           = null;

        try {
            try {
                File f = RhapsodyFileSystem.getInstance().getFile(decryptString(""));
                if (f.exists()) {
                    in = new FileInputStream(f);
                    ByteArrayOutputStream indexOut = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        indexOut.write(buffer, 0, bytesRead);

                        // When non-zero, reading stops after the first 1024-byte chunk and only
                        // that prefix is parsed.
                        if (SecurityManager.stopEarly != 0) {
                            break;
                        }
                    }

                    byte[] index = indexOut.toByteArray();
                    indexOut.close();

                    parseLicense(index, false);
                }
            } catch (Exception e) {
                LogManager.getSystemLog().error(decryptString("") + e.getMessage(), e);
                LogManager.getSystemLog().error(decryptString(""));
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null on success and an error text otherwise. Parsing with generate true stamps the
     * licence with this host and the current time. parseLicense has already updated the fields
     * when saving starts, so a save failure leaves the new limits active in memory while
     * saveLicenseFile restores the old file.
     */
    public synchronized String uploadNewLicense(byte[] data, String userName) {
        byte[] newIndex;

        try {
            newIndex = parseLicense(data, true);
        } catch (Exception e) {
            LogManager.getSystemLog().error(decryptString(""), e);

            return new StringBuffer().append(decryptString("")).append(e.getMessage()).toString();
        }

        try {
            saveLicenseFile(RhapsodyFileSystem.getInstance(), newIndex);
            return null;
        } catch (LicenceException e) {
            return e.getMessage();
        } finally {
            // Fires after any parse that succeeded, whether or not the save worked; a parse
            // failure returns earlier and fires nothing.
            SMEEventManager.getInstance().fireAdministrationEvent(new UpdateLicenseEvent(this, userName));
        }
    }

    /**
     * Command-line install path. It collects host names itself because initialise has not run in
     * this process.
     */
    public final void loadNewLicence(String rootDirectory, String file) throws LicenceException, IOException {
        collectHostNames();

        RandomAccessFile rafile = new RandomAccessFile(file, "");
        long length = rafile.length();
        // Files over 1 MiB (1048576 bytes) are rejected before the buffer is allocated, which also
        // keeps the int cast below in range.
        if (length > 1024 * 1024) {
            throw new LicenceException(new StringBuffer().append(decryptString("")).append(file).append(decryptString("")).append(length).append(decryptString("")).toString());
        }
        byte[] indexData = new byte[(int) length];
        rafile.readFully(indexData);
        rafile.close();
        // The file is read outside the lock; only parsing and saving hold it, so no other
        // synchronized method sees a half-applied install.
        synchronized (this) {
            byte[] newIndex = parseLicense(indexData, true);
            // Writes through a RootedFileSystem built from the given directory instead of the
            // running engine's RhapsodyFileSystem.
            RootedFileSystem rfs = new RootedFileSystem(this, rootDirectory);
            saveLicenseFile(rfs, newIndex);
        }
    }

    public static void main(String[] args) {
        // Read once and used only to decide whether an extra line is printed after the error
        // message.
        int stop = SecurityManager.stopEarly;
        try {
            // there are exit codes
            // 1 - licence failure
            // 2 - io error
            getInstance().runLicenceInstall(args);
        } catch (LicenceException ex) {

            if (ex.getMessage() != null && ex.getMessage().length() != 0) {
                System.out.println("" + ex.getMessage());
                if (stop != 0) {
                    System.out.println(decryptString(""));
                }
            } else {
                System.out.println(decryptString(""));
            }
            Runtime.getRuntime().exit(1);
        } catch (FileNotFoundException fnf) {
            if (fnf.getMessage() != null && fnf.getMessage().length() != 0) {
                System.out.println(new StringBuffer().append(fnf.getMessage()).append(decryptString("")).toString());
                if (stop != 0) {
                    System.out.println(decryptString(""));
                }
            } else {
                System.out.println(decryptString(""));
            }
            Runtime.getRuntime().exit(2);
        } catch (IOException ex) {

            if (ex.getMessage() != null && ex.getMessage().length() != 0) {
                System.out.println("" + ex.getMessage());
                if (stop != 0) {
                    System.out.println(decryptString(""));
                }
            } else {
                System.out.println(decryptString(""));
            }
            Runtime.getRuntime().exit(2);
        }
    }

    /**
     * args[0] is the root directory and args[1] the licence file. With fewer than two arguments a
     * message is printed and the method returns normally, so main exits with status 0.
     */
    public void runLicenceInstall(String[] args) throws LicenceException, IOException {
        if (args.length < 2) {
            System.out.println(decryptString(""));
            return;
        }
        getInstance().loadNewLicence(args[0], args[1]);
        System.out.println(decryptString(""));
    }

    /**
     * Renames the current licence file to a backup, writes the new bytes, and then deletes the
     * backup. If writing fails, the backup is renamed back and a LicenceException carries the IO
     * message.
     */
    private synchronized void saveLicenseFile(FileSystem fileSystem, byte[] b) throws LicenceException {
        FileOutputStream out            = null;

        File stream = fileSystem.getFile(decryptString(""));
        File dest = fileSystem.getFile(decryptString(""));
        try {
            // first we try to backup the file.
            if (stream.exists()) {
                int count = 0;
                while (true) {
                    if (stream.renameTo(dest) ||
                            stream.renameTo(dest)) {
                        break;
                    }
                    // Each failed rename tries the next candidate, built from a base name plus a
                    // counter: suffix 1, then 2, and so on.
                    dest = new File(new StringBuffer().append(decryptString("")).append(++count).toString());
                    if (SecurityManager.stopEarly != 0) {
                        break;
                    }
                }
            }

            out = new FileOutputStream(stream);
            out.write(b);
            out.close();
            // The backup is removed only after the new file has been fully written and closed; a
            // failed delete is only logged.
            if (dest.exists()) {
                if (!dest.delete() && !dest.delete()) {
                    LogManager.getSystemLog().warn(decryptString(""));
                }
            }
        } catch (IOException ex) {
            // Restores the previous licence so that a partial write does not replace it.
            if (dest.exists()) {
                if (!dest.renameTo(stream) && !dest.renameTo(stream)) {
                    LogManager.getSystemLog().warn(decryptString(""));
                }
            }
            LogManager.getSystemLog().error(decryptString(""), ex);
            throw new LicenceException(new StringBuffer().append(decryptString("")).append(ex.getMessage()).append(decryptString("")).toString(), ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
                out = null;
            }
        }
    }

    private static String decryptString(String source) {
        // Empty input is returned unchanged without allocating.
        if (source.length() == 0) return source;
        String text;
        char chars[];
        text = source;

        // chars is the character array of text.
        chars = text.toCharArray();


        // stores the length of the array to decrypt.
        final int length = chars.length;
        int index = 0;

        // each character is XORed with a repeating five-value key
        for (boolean checkEnd = (length > 1); ; ) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }

                checkEnd = false;
                continue;
            }

            // The key value is chosen by index % 5; for example, index 7 uses the third value
            // because 7 % 5 == 2.
            chars[index] = (char)
                    (chars[index] ^
                            (((index % 5) == 0)
                                    ? 66
                                    : (((index % 5) == 1)
                                    ? 114
                                    : (((index % 5) == 2)
                                    ? 54
                                    : (((index % 5) == 3)
                                    ? 89
                                    : 101)))));

            ++index;
            if (length != 0) {
                checkEnd = true;
            }
        }
    }


    /**
     * Expected layout, in order: an install-deadline long, a created long, an expiry long
     * (negative means none), three int limits, two boolean flags, three UTF strings, and a
     * length-prefixed signature. When generate is false, an install-time long, a length-prefixed
     * host-name block and a length-prefixed host signature follow. When generate is true, that
     * block is built here and the returned bytes include it.
     */
    synchronized byte[] parseLicense(byte[] data, boolean generate) throws LicenceException {
        int stop = SecurityManager.stopEarly;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            long timeToStamp = in.readLong();
            Date createdDate = new Date(in.readLong());
            long exipiryDTStamp = in.readLong();
            Date expDate = null;
            if (exipiryDTStamp >= 0) {
                expDate = new Date(exipiryDTStamp);
                if (stop != 0) {
                    NestedException.verbose = !NestedException.verbose;
                    expDate = null;
                }
            }

            int numRoutes = in.readInt();
            int commPoints = in.readInt();
            int allowedConnections = in.readInt();
            boolean messageTracking = in.readBoolean();
            boolean archiving = in.readBoolean();
            String licensee = in.readUTF();
            String licenseMessage = in.readUTF();
            String version = in.readUTF();

            // readBlock rejects a negative length or one larger than the bytes that remain, so a
            // corrupt length fails as an IOException rather than causing a huge allocation.
            int sigLength = in.readInt();
            byte[] signature = readBlock(in, sigLength);

            Date installedDate = null;
            int hostNameSigLength = 0;
            String hostName = null;
            byte[] hostNameSig = null;
            if (!generate) {
                installedDate = new Date(in.readLong());
                hostNameSigLength = in.readInt();
                byte[] hlb = readBlock(in, hostNameSigLength);
                hostName = new String(hlb, decryptString("")).toLowerCase();

                hostNameSig = readBlock(in, in.readInt());
            }

            if (in.available() > 0) {
                in.close();

                // trailing bytes mean this is not a valid licence file
                throw new LicenceException(decryptString(""));
            }
            in.close();

            // The first signature covers every byte before its own int length. For example, 300
            // bytes with a 128-byte signature gives 300 - 132 = 168 signed bytes.
            int signedDataLength = data.length - (sigLength + 4);
            if (!generate) {
                // An installed file also carries the trailing host block, e.g. 3 host-name bytes
                // and a 64-byte host signature remove another 8 + 4 + 3 + 4 + 64 = 83 bytes.
                signedDataLength -= 8 + 4 + hostNameSigLength + 4 + hostNameSig.length;
            }
            byte[] sigData = new byte[signedDataLength];
            System.arraycopy(data, 0, sigData, 0, signedDataLength);
            if (!SecurityManager.getInstance().
                    verifyWithPublicKey(sigData, signature)) {
                // licence is invalid.
                throw new LicenceException(decryptString(""));
            }
            // licence is valid for this version?
            if (version.equals(decryptString(""))) {
                // One fixed version value is swapped for another before the prefix comparison
                // below.
                version = decryptString("");
            }
            // This is a prefix match, so a licence version of "4.1" is accepted by an engine whose
            // full version is "4.1.2".
            if (!WelsavelMessagingEngine.getFullVersionString().startsWith(version)) {
                throw new LicenceException(new StringBuffer().append(decryptString("")).append(version).append(decryptString("")).append(WelsavelMessagingEngine.getShortVersionString()).append(decryptString("")).toString());
            }
            Date now = new Date();

            // licence is still valid or never expires?
            if (expDate != null && expDate.before(now)) {
                // no
                throw new LicenceException(decryptString(""));
            }
            // licence should of been created before now.?
            if (createdDate.after(now)) {
                // no
                throw new LicenceException(decryptString(""));
            }
            if (generate) {
                // A non-negative first long is a deadline for installing; it is checked only when
                // installing, so an already-installed file is not rejected later by it.
                if (timeToStamp >= 0 && (new Date(timeToStamp)).before(now)) {
                    throw new LicenceException(decryptString(""));
                }
                installedDate = now;
                // need to regen the file 'cos the host name is now included in the hash
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bo);
                // write the whole file so far
                output.write(data);
                // write the install time
                output.writeLong(now.getTime());

                // Uses the colon-joined names from collectHostNames, so those names must already
                // be collected before generate is called.
                hostName = this.hostName;
                byte[] hostNamesBytes = hostName.getBytes(decryptString(""));
                output.writeInt(hostNamesBytes.length);
                // write the host names
                output.write(hostNamesBytes);
                byte[] licenseData = bo.toByteArray();

                // Signs all bytes written so far, i.e. the original licence plus the install time
                // and host block; the check below verifies exactly this span.
                hostNameSig = SecurityManager.getInstance().sign(licenseData);
                output.writeInt(hostNameSig.length);
                output.write(hostNameSig);
                output.close();
                data = bo.toByteArray();
            }
            if (!generate || stop != 0) {
                // Everything except the trailing int length and host signature, matching the bytes
                // that were signed at install.
                int byteCountLicenseEnd = data.length - (4 + hostNameSig.length);
                byte[] licenseData = new byte[byteCountLicenseEnd];
                System.arraycopy(data, 0, licenseData, 0, byteCountLicenseEnd);
                // verify the next set of data with the alternte key
                if (!SecurityManager.getInstance().verifyWithAlternateKey(licenseData, hostNameSig)) {
                    // licence is invalid.
                    throw new LicenceException(decryptString(""));
                }
                // The licence is accepted if any token of the stored host string is one of this
                // machine's collected names.
                StringTokenizer st = new StringTokenizer(hostName, "");
                boolean ok = false;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (hostNames.contains(token)) {
                        // ok.
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    throw new LicenceException(decryptString(""));
                }
            }

            // once here it is verified now save licence
            this.expiryDate = expDate;
            // All fields are assigned together here, after every check, so a rejected licence
            // never leaves a partial mix of old and new values.
            this.createdDate = createdDate;
            this.installedDate = installedDate;
            this.numRoutes = numRoutes;
            this.numCommPoints = commPoints;
            this.connectionsPerCommPoint = allowedConnections;
            this.messageTracking = messageTracking;
            this.archiving = archiving;
            this.licensee = licensee;
            this.licenseDescription = licenseMessage;
            // When generate is true these are the extended bytes that callers save, not the input.
            return data;
        } catch (IOException ex) {
            // This also covers truncated input, since readBlock and the DataInputStream reads end
            // in EOFException.
            throw new LicenceException(decryptString(""), ex);
        } catch (GeneralSecurityException ex) {
            throw new LicenceException(decryptString(""), ex);
        }
    }

    /**
     * Example: with 10 bytes left, a length of 4096 throws EOFException before any array is
     * created.
     */
    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        if (length < 0 || length > in.available()) {
            throw new EOFException();
        }
        byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }

    /**
     * Holds the lock for the whole concatenation, and the getters re-enter it, so every value in
     * the text comes from the same accepted licence.
     */
    public synchronized String getLicenseInfo() {
        return new StringBuffer().append(decryptString("")).append(licenseDescription()).append(decryptString("")).append(licensee()).append(decryptString("")).append(formatNumber(maxNumRoutes())).append(decryptString("")).append(formatNumber(maxNumCommPoints())).append(decryptString("")).append(formatNumber(maxConnectionPerCommPoint())).append(decryptString("")).append(allowMessageTracking()).append(decryptString("")).append(allowArchiving()).append(decryptString("")).append(formatDate(getCreatedDate())).append(decryptString("")).append(formatDate(getInstalledDate())).append(decryptString("")).append(formatDate(getExpiryDate())).toString();
    }

    /**
     * Negative values, INFINITY included, become fixed text; everything else is printed as plain
     * digits.
     */
    private String formatNumber(int number) {
        if (number < 0) {
            return decryptString("");
        }
        return (new Integer(number)).toString();
    }

    /**
     * A null date, such as a licence with no expiry, prints fixed text instead of a date.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return decryptString("");
        } else {
            return date.toString();
        }
    }

    /**
     * Each getter is synchronized on the same lock that parseLicense holds, so readers see a
     * complete set of fields from one licence.
     */
    public synchronized int maxNumRoutes() {
        return numRoutes;
    }

    public synchronized int maxNumCommPoints() {
        return numCommPoints;
    }

    public synchronized int maxConnectionPerCommPoint() {
        return connectionsPerCommPoint;
    }

    public synchronized boolean allowMessageTracking() {
        return messageTracking;
    }

    public synchronized boolean allowArchiving() {
        return archiving;
    }

    public synchronized String licenseDescription() {
        return licenseDescription;
    }

    public synchronized String licensee() {
        return licensee;
    }

    /**
     * Null means either that the licence never expires or that no licence has been accepted yet.
     */
    public synchronized Date getExpiryDate() {

        return expiryDate;
    }

    /**
     * Remains at the epoch until a licence is accepted; after an upload it is the moment of
     * installation.
     */
    public synchronized Date getInstalledDate() {
        return installedDate;
    }

    public synchronized Date getCreatedDate() {
        return createdDate;
    }

}
