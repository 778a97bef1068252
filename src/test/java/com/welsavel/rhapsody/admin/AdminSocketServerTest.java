/*
 * Starts the AdministrationManager singleton once, with a temporary home, a SHA-1
 * DigestSecureStore and a free loopback UDP port, then talks to it as a client. TCP tests hand the
 * server end of a loopback connection to a new command thread, read a challenge from a framed
 * result, and answer with a user name and a hash of the stored password hash and the challenge.
 * The last test pings the UDP port and expects the engine's version string back.
 */
package com.welsavel.rhapsody.admin;

import static org.junit.Assert.assertEquals;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.WelsavelMessagingEngine;
import com.welsavel.rhapsody.counter.TimedCollateCountChangeListener;
import com.welsavel.rhapsody.util.Configuration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client on a loopback socket against a SocketCommandThread of the
 * AdminSocketServer, authenticating against the DigestSecureStore.
 */
public class AdminSocketServerTest {

    private static AdministrationManager manager;
    private static DigestSecureStore store;
    private static String user;
    private static AdminSocketServer server;
    private static ServerSocket listener;

    @BeforeClass
    public static void startManager() throws Exception {
        Configuration home = new Configuration();
        home.setProperty("", Files.createTempDirectory("admin-home").toString());
        RhapsodyFileSystem.getInstance().initialise(home);
        manager = AdministrationManager.getInstance();
        store = new DigestSecureStore("SHA-1");
        manager.secureStore = store;
        manager.setStringEncoding("UTF-8");
        // Port 0 lets the system pick a free port; the socket closes at the end of the block so
        // the manager can bind that port when it starts.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            manager.broadcastPort = free.getLocalPort();
        }
        manager.start();
        // Read only after start: the tests log in as whichever user the store lists first.
        user = (String) store.getUsers().iterator().next();
        server = new AdminSocketServer(0);
        server.countListener = new TimedCollateCountChangeListener(server, 30000L);
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.countListener.cleanup();
        listener.close();
    }

    private static String sha1Hex(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes()));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        // Strings go over the wire as a big-endian int byte count followed by the UTF-8 bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /** Reads frames until one on the result channel, and returns its data. */
    private static DataInputStream result(DataInputStream in) throws IOException {
        while (true) {
            // A frame is an int data length, a one-byte channel, then the data; frames on other
            // channels are read whole and dropped so the stream stays aligned.
            byte[] data = new byte[in.readInt()];
            byte channel = in.readByte();
            in.readFully(data);
            if (channel == SocketCommandThread.RESULT_CHANNEL) {
                return new DataInputStream(new ByteArrayInputStream(data));
            }
        }
    }

    private Socket connect() throws IOException {
        // The client's connect completes through the listen backlog before accept is called, so
        // one thread can open both ends.
        Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        server.startCommandThread(listener.accept());
        return client;
    }

    /** Answers the challenge with the given password hash; returns the result code. */
    private static int logIn(DataInputStream in, DataOutputStream out, String passwordHash) throws Exception {
        DataInputStream challengeResult = result(in);
        // The challenge arrives as a result with code 0 and a string value tagged STRING_TYPE.
        assertEquals(0, challengeResult.readInt());
        assertEquals(SocketCommandThread.STRING_TYPE, challengeResult.readByte());
        String challenge = readString(challengeResult);
        writeString(out, user);
        // The answer is SHA-1 hex over the stored hex password hash followed by the challenge, so
        // it differs for each challenge.
        writeString(out, sha1Hex(passwordHash + challenge));
        out.flush();
        return result(in).readInt();
    }

    @Test
    public void clientLogsInAndRunsACommand() throws Exception {
        try (Socket client = connect()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            assertEquals(200, logIn(in, out, store.getHexHashedPasswordForUser(user)));

            writeString(out, "interval:5000");
            // A command is a string followed by an END_TYPE byte.
            out.writeByte(SocketCommandThread.END_TYPE);
            out.flush();
            assertEquals(200, result(in).readInt());
        }
    }

    @Test
    public void wrongPasswordIsRefusedUntilTheConnectionCloses() throws Exception {
        try (Socket client = connect()) {
            // The timeout turns a server that neither answers nor closes into a test failure
            // instead of a hang.
            client.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // The challenge frame is read and ignored.
            result(in);
            for (int i = 0; i < SocketCommandThread.MAX_AUTH_ATTEMPTS; i++) {
                writeString(out, user);
                // Built from a made-up password and challenge, this answer cannot match, so each
                // attempt gets 400.
                writeString(out, sha1Hex(sha1Hex("wrong password") + "any challenge"));
                out.flush();
                assertEquals(400, result(in).readInt());
            }
            // After MAX_AUTH_ATTEMPTS refusals the server has closed the connection, so the next
            // read sees end of stream.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void broadcastResponderAnswersADiscoveryDatagram() throws Exception {
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(500);
            int port = client.getLocalPort();
            // The client's port goes in the payload as four big-endian bytes: port 50000,
            // 0x0000C350, is sent as 0x00, 0x00, 0xC3, 0x50.
            byte[] ping = {(byte) (port >>> 24), (byte) (port >>> 16), (byte) (port >>> 8), (byte) port};
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            for (int attempt = 1; ; attempt++) {
                // the responder may still be binding its port: ping again, a bounded number of times
                client.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), manager.broadcastPort));
                try {
                    client.receive(answer);
                    break;
                } catch (SocketTimeoutException e) {
                    // Twenty attempts of 500 ms each bound the wait to about ten seconds before
                    // the timeout fails the test.
                    if (attempt == 20) {
                        throw e;
                    }
                }
            }
            assertEquals(WelsavelMessagingEngine.getFullVersionString(),
                    new String(answer.getData(), 0, answer.getLength()));
        }
    }
}
