package com.welsavel.rhapsody.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

public class DigestSecureStoreTest {

    private static String sha1Hex(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes()));
    }

    @Test
    public void challengeResponseLogsInWithThePasswordHashAndRefusesAWrongPassword() throws Exception {
        DigestSecureStore store = new DigestSecureStore("SHA-1");
        String user = (String) store.getUsers().iterator().next();
        String storedHash = store.getHexHashedPasswordForUser(user);
        String challenge = "1702780000000042";

        assertTrue(store.authenticate(user, challenge, sha1Hex(storedHash + challenge)));
        assertFalse(store.authenticate(user, challenge, sha1Hex(sha1Hex("wrong password") + challenge)));
        assertFalse(store.authenticate(user, "another challenge", sha1Hex(storedHash + challenge)));
    }
}
