/*
 * Starts an application from a library directory: main takes that directory from the first
 * argument or from a default path, and buildClassLoader builds a URLClassLoader over the directory
 * and its matching files. main then loads one of two classes through that loader and reflectively
 * calls a static method with the remaining arguments. classForName resolves the two lazily cached
 * Class fields, and decode turns each string constant into its runtime text.
 */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

public class Rhapsody {
    /**
     * Parameter type used to look up the invoked method; resolved on first use in main and reused
     * after that.
     */
    static Class mainArgsType;
    /**
     * Class whose loader becomes the parent of the loader built by buildClassLoader; resolved on
     * the first call.
     */
    static Class ownerClass;

    /**
     * Control-flow flag checked by the loops below; false unless set elsewhere.
     */
    public static boolean stopEarly;

    public static void main(String[] args) {
        // Read once, so every check below sees the same value for the whole run.
        boolean stop = stopEarly;
        if (decode("").length() != 0) System.setProperty(decode(""), decode(""));
        File libDir = null;
        resolveDir:
        {
            // With more than two arguments, the first must match the keyword; otherwise two
            // messages go to standard error and the process exits with status 1.
            if (args.length > 2 && !args[0].equalsIgnoreCase(decode(""))) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit(1);
                if (!stop) {
                    break resolveDir;
                }
            }

            // No arguments, more than two, or a first argument matching the keyword selects a
            // default directory; otherwise args[0] is the directory.
            if (args.length != 1 && args.length != 2 || args[0].equalsIgnoreCase(decode(""))) {
                try {
                    // Canonicalising resolves relative parts; if it throws IOException, the same
                    // path is used uncanonicalised.
                    libDir = (new File(decode("") + File.separator + decode(""))).getCanonicalFile();
                } catch (IOException e) {
                    libDir = new File(decode("") + File.separator + decode(""));
                }
            } else {
                libDir = new File(args[0]);
                // Shifts arguments left by one, e.g. {dir, x} becomes {x}, so the invoked method
                // does not receive the directory.
                String[] remaining = new String[args.length - 1];
                int i = 0;

                while (i < remaining.length) {
                    remaining[i] = args[i + 1];
                    ++i;
                    if (stop) {
                        break;
                    }
                }

                args = remaining;
            }
        }

        System.out.println(decode("") + libDir.getAbsolutePath() + decode(""));
        ClassLoader loader = buildClassLoader(libDir);

        try {
            Class mainClass;
            // The first remaining argument chooses which class is loaded; the comparison ignores
            // case.
            if (args.length > 0 && args[0].equalsIgnoreCase(decode(""))) {
                mainClass = loader.loadClass(decode(""));
                if (stop) {
                    mainClass = loader.loadClass(decode(""));
                }
            } else {
                mainClass = loader.loadClass(decode(""));
            }

            // Set before invocation so that code using the thread's context loader finds classes
            // in the library directory.
            Thread.currentThread().setContextClassLoader(loader);
            // The receiver is null, so the method must be static; args is wrapped in an Object
            // array so it arrives as one argument.
            mainClass.getDeclaredMethod(decode(""), mainArgsType == null ? (mainArgsType = classForName(decode(""))) : mainArgsType).invoke(null, new Object[]{args});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * The search path is the canonical directory first, then the matching files in listFiles
     * order; dir must be an existing directory, because listFiles returns null otherwise.
     */
    private static ClassLoader buildClassLoader(File dir) {
        File[] files = dir.listFiles();
        Vector urls = new Vector();

        try {
            urls.add(dir.getCanonicalFile().toURL());
        } catch (IOException e) {
            e.printStackTrace();
        }

        boolean stop = stopEarly;
        int i = 0;

        while (i < files.length) {
            try {
                String name = files[i].getName();
                // A file whose URL cannot be built is printed and skipped, and the loop moves on
                // to the next file.
                if (name.endsWith(decode("")) || name.endsWith(decode(""))) {
                    urls.add(files[i].getCanonicalFile().toURL());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ++i;
            if (stop) {
                break;
            }
        }

        return new URLClassLoader((URL[]) urls.toArray(new URL[0]), (ownerClass == null ? (ownerClass = classForName(decode(""))) : ownerClass).getClassLoader());
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError, with the
     * original exception as its cause, so callers can use it inside expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Decodes a string constant by XOR with a repeating five-value key.
     */
    private static String decode(String s) {
        // Index i uses key i % 5, e.g. index 7 gives 7 % 5 = 2 and key 61; applying the method
        // twice returns the input.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        boolean checkEnd = length > 1;
        int i = 0;

        while (true) {
            if (checkEnd) {
                if (i >= length) {
                    return new String(chars);
                }

                checkEnd = false;
            } else {
                char[] target = chars;
                int index = i;

                while (true) {
                    char current = target[index];
                    int key;
                    switch (i % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 61;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 58;
                    }

                    target[index] = (char) (current ^ key);
                    ++i;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }

                    target = chars;
                    index = length;
                }
            }
        }
    }
}
