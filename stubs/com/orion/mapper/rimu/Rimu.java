package com.orion.mapper.rimu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mapping library's Rimu map file (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * A map file is a header line "RIMU sourceType targetType" followed by blocks of
 * user data, each a line "name length" and that many bytes; the types are those
 * of the source and target definitions (0 message definition, 1 XML, 3 XPF).
 */
public class Rimu {

    private int sourceType = -1;
    private int targetType = -1;
    private final Map userData = new HashMap();

    public Rimu(Object owner) {
    }

    /** Reads a map file; false if it isn't one. */
    public boolean Load(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            byte[] data = bytes.toByteArray();
            int[] pos = {0};
            String[] header = line(data, pos).split(" ");
            if (header.length != 3 || !header[0].equals("RIMU")) return false;
            sourceType = Integer.parseInt(header[1]);
            targetType = Integer.parseInt(header[2]);
            userData.clear();
            while (pos[0] < data.length) {
                String[] block = line(data, pos).split(" ");
                int length = Integer.parseInt(block[1]);
                if (block.length != 2 || pos[0] + length > data.length) return false;
                byte[] content = new byte[length];
                System.arraycopy(data, pos[0], content, 0, length);
                userData.put(block[0], content);
                pos[0] += length;
                if (pos[0] < data.length && data[pos[0]] == '\n') pos[0]++;
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String line(byte[] data, int[] pos) {
        int start = pos[0];
        while (pos[0] < data.length && data[pos[0]] != '\n') pos[0]++;
        String line = new String(data, start, pos[0] - start).trim();
        pos[0]++;
        return line;
    }

    /** The named block of user data, or null. */
    public UserData GetUserData(String name) {
        byte[] content = (byte[]) userData.get(name);
        return content == null ? null : new UserData(new ByteArrayInputStream(content), content.length);
    }

    public int GetSourceType() {
        return sourceType;
    }

    public int GetTargetType() {
        return targetType;
    }
}
