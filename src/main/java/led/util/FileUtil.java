/*
 * Static helpers for reflective construction, creating directories, reading and writing files as
 * bytes or UTF-8 text, small list utilities and runtime environment checks. The write methods
 * first create the parent directory by cutting the path at its last platform file separator, then
 * close their streams in finally blocks. Reads go through readAllBytes, which copies a stream in
 * fixed-size chunks into memory.
 */
package led.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Parameter types are taken from each argument's runtime class, so the constructor must
     * declare exactly those classes. A parameter declared as an interface, superclass or primitive
     * is not found, and a null argument fails at getClass.
     */
    public static Object newInstance2(ClassLoader cl, String className, Object[] args)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {

        Class<?>[] types = new Class<?>[args.length];

        for (int i = 0; i < args.length; ++i) {
            types[i] = args[i].getClass();
        }

        return newInstanceWithTypes(cl, className, types, args);
    }

    /**
     * Call the constructor that takes the provided parameter types.
     */
    public static Object newInstanceWithTypes(ClassLoader cl, String className, Class<?>[] types,
            Object[] args) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // getConstructor only finds public constructors with an exact type match.
        Class<?> cls = cl.loadClass(className);
        Constructor<?> ctr = cls.getConstructor(types);
        return ctr.newInstance(args);
    }

    public static void mkdirs2(String file) {
        new File(file).mkdirs();
    }

    /**
     * The path must contain the platform file separator. Without one, lastIndexOf gives -1 and
     * substring throws. Example: "a/b/c.txt" on a slash platform creates "a/b".
     */
    public static void mkdirsForParent(String file) {

        String dir = file.substring(0, file.lastIndexOf(StringUtil.fileSeparator()));
        mkdirs2(dir);
    }

    public static void writeText(String file, String text) throws IOException {

        // Parent directories are created before the file is opened, and the text is encoded as
        // UTF-8.
        mkdirs2(file.substring(0, file.lastIndexOf(StringUtil.fileSeparator())));

        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    public static void writeBytes(OutputStream os, byte[] content) throws IOException {
        os.write(content);
        os.flush();
    }

    public static void writeFile(String file, byte[] content) throws IOException {

        mkdirs2(file.substring(0, file.lastIndexOf(StringUtil.fileSeparator())));

        OutputStream fos;
        try {
            // The output stream is built reflectively with the system class loader and the path as
            // its single String argument. Any failure becomes an IOException with a fixed message.
            fos = (OutputStream) newInstance2(ClassLoader.getSystemClassLoader(),
                    "java.io.FileOutputStream", new Object[] {file});
        } catch (Exception e) {
            throw new IOException("Failed to create FileOutputStream");
        }

        BufferedOutputStream out = new BufferedOutputStream(fos);

        try {
            writeBytes(out, content);
        } finally {
            out.close();
        }
    }

    /**
     * Unchecked cast. A type mismatch surfaces as ClassCastException where the result is assigned,
     * not inside this method.
     */
    public static <T> T cast(Object obj) {
        return (T)obj;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; that is
     * left to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead = in.read(buffer);
        while (bytesRead != -1) {
            out.write(buffer, 0, bytesRead);
            bytesRead = in.read(buffer);
        }
    }

    public static byte[] readFile(String file) throws IOException {

        FileInputStream in = new FileInputStream(file);

        try {
            return readAllBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * The caller's stream is wrapped in a buffer and read to its end, but not closed; readFile
     * closes its own stream.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedInputStream bin = new BufferedInputStream(in);
        copyStream(bin, out);
        out.flush();
        return out.toByteArray();
    }

    public static <T> ArrayList<T> singletonList(T single) {
        ArrayList<T> sl = new ArrayList<T>(1);
        sl.add(single);
        return sl;
    }

    public static <T> void addAllItems(List<T> arr, Iterable<T> itms) {
        for (T itm : itms) {
            arr.add(itm);
        }
    }

    /**
     * Split a braced class name from an optional parameter that follows it.
     * 
     * @return A 1- or 2-item array, containing the class name and optional
     *         parameter.
     */
    public static String[] splitBraces(String in) {

        // The input is expected to start with an opening brace, since the class name is taken from
        // index 1. The parameter starts two characters after the closing brace, skipping one
        // separator. Example: "{a.B} x" gives ["a.B", "x"], while "{a.B}" and "{a.B} " give
        // ["a.B"].
        int rb = in.indexOf('}');

        String className = in.substring(1, rb);
        String param = in.length() > rb + 2 ? in.substring(rb + 2) : null;

        if (param != null && !param.isEmpty()) {
            return new String[]{className, param};
        } else {
            return new String[]{className};
        }
    }

    public static String stackTraceToString(Exception ex) {
        StringWriter err = new StringWriter();
        PrintWriter pr = new PrintWriter(err);
        try {
            // The PrintWriter is flushed before reading so the whole trace is in the StringWriter.
            ex.printStackTrace(pr);
            pr.flush();
            err.flush();
            return err.toString();
        } finally {
            pr.close();
        }
    }

    /**
     * True only when the App Engine environment property equals "Production"; it is false when the
     * property is absent.
     */
    public static boolean isProduction() {
        return "Production".equals(System.getProperty("com.google.appengine.runtime.environment"));
    }

    public static boolean isDevelopment() {
        return "Development".equals(System.getProperty("com.google.appengine.runtime.environment"));
    }

    /**
     * Detects Android by the java.runtime.name property.
     */
    public static boolean isAndroid() {
        return "Android Runtime".equals(System.getProperty("java.runtime.name"));
    }

    /**
     * Removes the contents of dir but not dir itself. Subdirectories are emptied recursively
     * before their own delete, and results of delete are ignored.
     */
    public static void deleteRecursive(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursive(f);
                    f.delete();
                } else {
                    f.delete();
                }
            }
        }
    }
}
