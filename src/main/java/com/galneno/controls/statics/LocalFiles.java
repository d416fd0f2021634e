package com.galneno.controls.statics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Files in the app's cache and files directories. The directory strings end with a separator, so
 * file names are appended directly.
 */
public class LocalFiles {

    public static String CacheDirectory;
    public static String FilesDirectory;
    /** Put before the names of the files this library creates. */
    public static String FILES_PREFIX = "";
    /** SharedPreferences names. */
    public static String SP_PREFERENCES = "preferences";
    public static String SP_USER = "user";

    private static boolean initialized = false;

    public static boolean isInitialized() { return initialized; }

    public static void Initialize() {
        CacheDirectory = Application.context.getCacheDir().getAbsolutePath() + File.separator;
        FilesDirectory = Application.context.getFilesDir().getAbsolutePath() + File.separator;
        initialized = true;
    }

    /** The same url always maps to the same cache file. */
    public static File GetTempFileByUrl(String url) { return new File(CacheDirectory + FILES_PREFIX + "tmp_" + MD5Filename(url)); }

    public static String MD5Filename(String name) { return Strings.MD5(name); }

    /** The whole file as UTF-8 text; "" when it is missing or unreadable. */
    public static String ReadFileContents(File file) {
        try (InputStream in = new FileInputStream(file)) { return ReadStream(in); }
        catch (Exception e) { return ""; }
    }

    static String ReadStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Copy(in, out);
        return out.toString("UTF-8");
    }

    private static void Copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Replaces the contents; a null text writes an empty file. A failure is only logged. The text is
     * written beside the file and then renamed to it, so a reader that waits for the file to exist
     * (the splash, for home's serial file) never reads it half written.
     */
    public static void WriteStringToFile(File file, String text) { Write(file, text, false); }
    public static void AppendToFile(File file, String text) { Write(file, text, true); }

    private static void Write(File file, String text, boolean append) {
        File written = append ? file : new File(file.getPath() + ".part");
        try {
            try (FileOutputStream out = new FileOutputStream(written, append)) { out.write(Strings.NullToEmpty(text).getBytes(StandardCharsets.UTF_8)); }
            if (written != file && !written.renameTo(file)) throw new IOException("Can't rename " + written + " to " + file);
        }
        catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    public static void CopyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) { Copy(in, out); }
        catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /** Deletes the directory with everything in it. */
    public static void DeleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) {
            if (child.isDirectory()) DeleteDirectory(child);
            else child.delete();
        }
        dir.delete();
    }

    /**
     * Deletes the oldest files directly in the cache directory until the rest take at most
     * limit_mb megabytes; 0 deletes them all. Subdirectories are left alone.
     */
    public static void ClearCacheBySize(int limit_mb) {
        File[] files = CacheDirectory == null ? null : new File(CacheDirectory).listFiles(File::isFile);
        if (files == null) return;
        List<File> list = new ArrayList<>(Arrays.asList(files));
        list.sort(Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : list) total += f.length();
        long limit = limit_mb * 1024L * 1024L;
        for (File f : list) {
            if (total <= limit && limit_mb > 0) break;
            total -= f.length();
            f.delete();
        }
    }

    /** The size of the cache directory and everything in it, in MB with two decimals. */
    public static String getCacheDirectorySizeInMBString() {
        return String.format(Locale.US, "%.2f", Size(new File(Strings.NullToEmpty(CacheDirectory))) / (1024.0 * 1024.0));
    }

    private static long Size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += Size(child);
        return size;
    }
}
