/*
 * Converts a MessageControlId to and from a binary form: a four-byte count followed by each part
 * as a length-prefixed modified-UTF-8 string. The byte-array methods getSerialisedMessageControlId
 * and getDeserialised wrap the stream methods serialiseMessageControlId and
 * deserialiseMessageControlId. State data handlers call the stream methods directly to embed a
 * control ID inside a larger record.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.MessageControlId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageControlIdHandler {
    /**
     * Written as the count for a null control ID. A control ID whose parts list is null is written
     * with a count of 0 instead.
     */
    private static int nullMarker = -1;

    public byte[] getSerialisedMessageControlId(MessageControlId messageControlId) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            this.serialiseMessageControlId(messageControlId, dos);
            // Pushes any bytes held by the data stream into bos before the array is copied out.
            dos.flush();
            return bos.toByteArray();
        }
        finally {
            // A failure to close is ignored, so it cannot replace the returned bytes or an
            // exception already in flight.
            try {
                dos.close();
            }
            catch (IOException iOException) {
                // empty catch block
            }
        }
    }

    public MessageControlId getDeserialised(byte[] array) throws IOException, DBException, InterruptedException {
        // A null array gives a null ID, the only case in which this method returns null.
        if (array == null) {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(array);
        DataInputStream dis = new DataInputStream(bis);
        try {
            return this.deserialiseMessageControlId(dis);
        }
        finally {
            try {
                dis.close();
            }
            catch (IOException iOException) {
                // empty catch block
            }
        }
    }

    public void serialiseMessageControlId(MessageControlId messageControlId, DataOutputStream dos) throws IOException {
        if (messageControlId == null) {
            dos.writeInt(nullMarker);
        } else {
            List parts = messageControlId.getParts();
            if (parts != null) {
                // Example: parts ["A","B"] give 00 00 00 02 for the count, then 00 01 41 and 00 01
                // 42, for 10 bytes in total.
                dos.writeInt(parts.size());
                for (int i = 0; i < parts.size(); ++i) {
                    // Each part must be a String. writeUTF writes a two-byte length first, so a
                    // part that encodes to more than 65535 bytes makes it throw.
                    dos.writeUTF((String)parts.get(i));
                }
            } else {
                dos.writeInt(0);
            }
        }
    }

    public MessageControlId deserialiseMessageControlId(DataInputStream dis) throws IOException {
        ArrayList<String> parts = new ArrayList<String>();
        // A negative count, such as the null marker, makes the loop run zero times. The result is
        // then a MessageControlId built from an empty list, not null.
        int len = dis.readInt();
        for (int i = 0; i < len; ++i) {
            parts.add(dis.readUTF());
        }
        return new MessageControlId(parts);
    }
}
