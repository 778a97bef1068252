package com.orion.welsavel3;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the message library's MessageFactory (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * A message definition is a text file: its first line names the message, each
 * further line names a segment and its fields, separated by blanks; a '*' after
 * a segment or field name makes it repeat. Lines starting with '#' are comments.
 * A message text is parsed into a tree of {@link MessageElement}s by it; a
 * segment out of the definition's order, or not in it, fails the parse.
 */
public class MessageFactory {

    private String messageName;
    /** The definition's segments: name, repeating flag, field names and repeating flags. */
    private final List segments = new ArrayList();
    private final Map options = new HashMap();

    public void loadDefinition(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            loadDefinition(in);
        } finally {
            in.close();
        }
    }

    public void loadDefinition(InputStream in) throws InvalidFileException {
        messageName = null;
        segments.clear();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                String[] words = line.split("\\s+");
                if (messageName == null) {
                    if (words.length != 1) throw new InvalidFileException("no message name: " + line);
                    messageName = words[0];
                    continue;
                }
                segments.add(words);
            }
        } catch (InvalidFileException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidFileException(e.getMessage());
        }
        if (messageName == null || segments.isEmpty()) {
            throw new InvalidFileException("no segments defined");
        }
    }

    public void setOption(String key, Object value) {
        options.put(key, value);
    }

    public Object getOption(String key) {
        return options.get(key);
    }

    public MessageElement parse(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            return parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * Parses a message text.
     *
     * @return the message, or null if the text doesn't follow the definition
     */
    public MessageElement parse(InputStream in) throws IOException {
        if (messageName == null) throw new IllegalStateException("no definition loaded");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);

        MessageElement root = createMessage();
        String[] lines = new String(bytes.toByteArray()).split("[\r\n]+");
        int position = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) continue;
            String[] fields = lines[i].split("\\|", -1);
            while (position < segments.size() && !stripName(((String[]) segments.get(position))[0]).equals(fields[0])) {
                position++;
            }
            if (position == segments.size()) return null;
            MessageElement segment = root.getElementAt(position);
            if (segment.getNodeType() == MessageElement.LIST) {
                segment = segment.appendElement(segment.getName());
            } else if (segment.isPresent()) {
                return null;
            }
            if (fields.length - 1 > segment.getElementCount()) return null;
            for (int f = 1; f < fields.length; f++) {
                segment.getElementAt(f - 1).setEncodedValue(fields[f]);
            }
        }
        return root;
    }

    /** An empty message: every segment of the definition, none present. */
    private MessageElement createMessage() {
        MessageElement root = new MessageElement(messageName, MessageElement.NODE);
        for (int i = 0; i < segments.size(); i++) {
            String[] words = (String[]) segments.get(i);
            MessageElement segment = new MessageElement(stripName(words[0]), MessageElement.NODE);
            for (int f = 1; f < words.length; f++) {
                segment.add(new MessageElement(stripName(words[f]),
                        words[f].endsWith("*") ? MessageElement.REPEAT : MessageElement.VALUE));
            }
            if (words[0].endsWith("*")) {
                MessageElement list = new MessageElement(segment.getName(), MessageElement.LIST);
                list.setPrototype(segment);
                root.add(list);
            } else {
                root.add(segment);
            }
        }
        return root;
    }

    private static String stripName(String word) {
        return word.endsWith("*") ? word.substring(0, word.length() - 1) : word;
    }
}
