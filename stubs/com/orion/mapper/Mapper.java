/*
 * LoadDefinition reads a map file, opens the source and target definitions by type and turns the
 * map text into target/source path pairs. DoMapping parses the input against the source and builds
 * an empty target. It resolves each pair by walking context names and collection indexes, then
 * writes the value and keeps the target's encoded text as output. LoadDefinition and DoMapping
 * both clear the shared error list first, and a failed rule returns early only when stopOnError is
 * set.
 */
package com.orion.mapper;

import com.orion.mapper.rimu.Collection;
import com.orion.mapper.rimu.Context;
import com.orion.mapper.rimu.MonikerImpl;
import com.orion.mapper.rimu.Ref;
import com.orion.mapper.rimu.Referent;
import com.orion.mapper.rimu.Rimu;
import com.orion.mapper.rimu.RimuError;
import com.orion.mapper.rimu.UserData;
import com.orion.mapper.rimu.s3.SympOffsetContext;
import com.orion.mapper.rimu.s3.SympTargetOffsetContext;
import com.orion.mapper.rimu.xml.XMLParserFile;
import com.orion.mapper.rimu.xml.XMLSourceDoc;
import com.orion.mapper.rimu.xml.XMLTargetDoc;
import com.orion.welsavel3.MessageElement;
import com.orion.welsavel3.MessageFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the mapping library's Mapper (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * Runs a map file ({@link Rimu}) holding user data "source" and "target" (the
 * definitions of the two messages) and "map": lines "targetPath = sourcePath",
 * paths being names of children and indexes of repeats separated by '/'. Each
 * value found at a source path is written at its target path of a new target
 * message. Message definitions (type 0) and XML (type 1) are mapped.
 */
public class Mapper {

    private boolean stopOnError;
    private int scheme;
    private String charset;
    private boolean byteSwap;

    private int sourceType = -1;
    private int targetType = -1;
    private Object sourceDefinition;
    private Object targetDefinition;
    private final List rules = new ArrayList();

    private byte[] input;
    private String output;
    private final LinkedList errors = new LinkedList();

    public void SetStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public boolean LoadDefinition(String fileName) {
        errors.clear();
        Rimu rimu = new Rimu(null);
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                if (!rimu.Load(in)) return error(Error.DEFINITION, fileName + " is not a map file");
            } finally {
                in.close();
            }
            sourceType = rimu.GetSourceType();
            targetType = rimu.GetTargetType();
            sourceDefinition = openDefinition(sourceType, rimu.GetUserData("source"));
            targetDefinition = openDefinition(targetType, rimu.GetUserData("target"));
            UserData map = rimu.GetUserData("map");
            if (map == null) return error(Error.DEFINITION, fileName + " holds no map");
            rules.clear();
            BufferedReader reader = new BufferedReader(new InputStreamReader(map.stream));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().length() == 0) continue;
                int eq = line.indexOf('=');
                if (eq < 0) return error(Error.DEFINITION, "not a map rule: " + line);
                rules.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
            }
            return true;
        } catch (IOException e) {
            return error(Error.DEFINITION, e.getMessage());
        }
    }

    private Object openDefinition(int type, UserData data) throws IOException {
        if (data == null) throw new IOException("definition missing from map file");
        if (type == 0) {
            MessageFactory factory = new MessageFactory();
            factory.loadDefinition(data.stream);
            return factory;
        }
        if (type == 1) {
            XMLParserFile file = new XMLParserFile();
            if (!file.LoadFile(data.stream, data.length)) throw new IOException("XML definition is not well-formed");
            return file;
        }
        throw new IOException("definition type " + type + " can't be mapped");
    }

    public boolean SetOutputEncodingScheme(int scheme, String charset, boolean byteSwap) {
        if (scheme < 0 || scheme > 4 || (scheme == 4 && (charset == null || !Charset.isSupported(charset)))) {
            return false;
        }
        this.scheme = scheme;
        this.charset = charset;
        this.byteSwap = byteSwap;
        return true;
    }

    public boolean SetInput(String text) {
        return text != null && SetInput(text.getBytes());
    }

    public boolean SetInput(byte[] bytes) {
        input = bytes;
        output = null;
        return bytes != null;
    }

    public boolean DoMapping() {
        errors.clear();
        output = null;
        if (sourceDefinition == null || targetDefinition == null) return error(Error.DEFINITION, "no map loaded");
        if (input == null) return error(Error.PARSE, "no input");
        try {
            Referent source;
            Context target;
            if (sourceType == 0) {
                MessageElement message = ((MessageFactory) sourceDefinition).parse(new ByteArrayInputStream(input));
                if (message == null) return error(Error.PARSE, "input doesn't follow the source definition");
                source = new SympOffsetContext(message);
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                source = new XMLSourceDoc(factory.newDocumentBuilder().parse(new ByteArrayInputStream(input)),
                        (XMLParserFile) sourceDefinition);
            }
            if (targetType == 0) {
                target = new SympTargetOffsetContext(
                        ((MessageFactory) targetDefinition).parse(new ByteArrayInputStream(new byte[0])));
            } else {
                XMLParserFile file = (XMLParserFile) targetDefinition;
                target = new XMLTargetDoc(null, file, file.getRootName(), null, -1, "", "");
            }
            for (int i = 0; i < rules.size(); i++) {
                String[] rule = (String[]) rules.get(i);
                try {
                    Referent from = resolve(source, rule[1]);
                    String value = from.getType() == Referent.VALUE
                            ? ((Ref) from).getReferentValue().toString() : Referent.getEncodedValue(from);
                    Referent to = resolve(target, rule[0]);
                    if (to.getType() != Referent.VALUE) {
                        throw new RimuError(RimuError.NOT_WRITABLE, rule[0] + " holds no value");
                    }
                    ((Ref) to).setReferentValue(value);
                } catch (RimuError e) {
                    errors.add(new Error(e.getMessage(), rule[0], Error.MAPPING, Error.ERROR, e.getErrorNum()));
                    if (stopOnError) return false;
                }
            }
            output = target.getEncodedValue();
            return errors.isEmpty();
        } catch (Exception e) {
            return error(Error.PARSE, e.toString());
        }
    }

    private static Referent resolve(Referent referent, String path) throws RimuError {
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].length() == 0) continue;
            switch (referent.getType()) {
                case Referent.CONTEXT:
                    referent = ((Context) referent).getReferent(new MonikerImpl(steps[i],
                            steps[i].equals(".") ? MonikerImpl.SELF : MonikerImpl.NAME));
                    break;
                case Referent.COLLECTION:
                    try {
                        referent = ((Collection) referent).getReferent(Integer.parseInt(steps[i]));
                    } catch (NumberFormatException e) {
                        throw new RimuError(RimuError.NOT_FOUND, steps[i] + " is not an index in " + path);
                    }
                    break;
                default:
                    throw new RimuError(RimuError.NOT_FOUND, path + " goes below a value");
            }
        }
        return referent;
    }

    private boolean error(int type, String description) {
        errors.add(new Error(description, "", type, Error.FATAL, 0));
        return false;
    }

    public String GetOutput() {
        return output;
    }

    public byte[] GetBytesOutput() {
        if (output == null) return null;
        try {
            switch (scheme) {
                case 1:
                    return output.getBytes("US-ASCII");
                case 2:
                    return output.getBytes("UTF-8");
                case 3:
                    return output.getBytes(byteSwap ? "UTF-16LE" : "UTF-16BE");
                case 4:
                    return output.getBytes(charset);
                default:
                    return output.getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public List GetErrors() {
        return errors;
    }

    public boolean MapFiles(String inputFile, String outputFile) {
        try {
            if (!SetInput(Files.readAllBytes(new File(inputFile).toPath())) || !DoMapping()) return false;
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                out.write(GetBytesOutput());
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return error(Error.PARSE, e.getMessage());
        }
    }

    /**
     * Maps each file of the input directory whose name matches the file mask ('*'
     * and '?' as wildcards) to the output directory, named by the output mask with
     * its '*' standing for the input file's name without its extension.
     */
    public boolean MapDirectories(String inputDir, String outputDir, String fileMask, String outMask) {
        File[] files = new File(inputDir).listFiles();
        if (files == null) return error(Error.PARSE, inputDir + " is not a directory");
        Pattern mask = Pattern.compile(fileMask.replace(".", "\\.").replace("?", ".").replace("*", ".*"));
        boolean ok = true;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (!files[i].isFile() || !mask.matcher(name).matches()) continue;
            String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            if (!MapFiles(files[i].getPath(), new File(outputDir, outMask.replace("*", base)).getPath())) {
                ok = false;
                if (stopOnError) return false;
            }
        }
        return ok;
    }
}
