/*
 * Static file helpers that report failure through return values instead of exceptions. They open
 * readers (null on failure, with the cause kept in lastException), close streams while discarding
 * errors, and probe whether a directory accepts new files. A copy helper copies a whole file, only
 * its head, or only its tail.
 */
package qml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IOUtil {

    /**
     * Shared by all callers and written only when an open fails, so it describes the most recent
     * failure and is not reset by a later success.
     */
    public static Exception lastException = null;

    public static String NL = System.getProperty("line.separator");

    /**
     * Opens a text file for reading with the platform default encoding.
     */
    public static BufferedReader openTextFileForReading(String filename) {
        return openTextFileForReading(new File(filename));
    }

    /**
     * Returns null when the file cannot be opened, since FileReader's FileNotFoundException is an
     * IOException and is caught here.
     */
    public static BufferedReader openTextFileForReading(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (IOException ex) {
            lastException = ex;
        }
        return reader;
    }

    /**
     * Null is accepted and close failures are dropped, so these can be called from finally blocks
     * without checks.
     */
    public static void closeIgnoreException(Reader reader) {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException ex) {}
    }

    public static void closeIgnoreException(Writer writer) {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException ex) {}
    }

    public static void closeIgnoreException(InputStream stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException ex) {}
    }

    public static void closeIgnoreException(OutputStream stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException ex) {}
    }


    public static boolean isDirectoryhWritable(String path) {
        boolean ok = false;
        try {
            // Creates and deletes a temporary file inside path; any IOException, such as a missing
            // or read-only directory, yields false.
            File tmp = File.createTempFile("dirtest", null, new File(path));
            tmp.delete();   // Don't need to keep
            ok = true;
        } catch (IOException ex) {
        }
        return ok;
    }


    /**
     * Optimized file copy for source file.
     *
     * @param src source file
     * @param dest destination file
     * @param maxSize the maximum file size in bytes to be copied, 0 means to copy all bytes,
     *   negative value means to get the <code>maxSize</code> bytes from the end of file.
     */
    public static boolean copy(File src, File dest, long maxSize) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        int bytesRead = 0;
        byte[] buffer = new byte[4096];
        boolean ok = false;
        long totalBytes=0;
        long stopAt=0;  // 0 means copy all

        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);

            // Negative maxSize keeps the tail: for a 10000-byte file and -4096, 5904 bytes are
            // skipped and the last 4096 copied; a file no larger than the limit is copied whole.
            if (maxSize < 0 && fis.getChannel().size() > Math.abs(maxSize)) {
                fis.skip(fis.getChannel().size() - Math.abs(maxSize));
            } else if (maxSize > 0) {
                stopAt = maxSize;
            }

            while ((bytesRead = fis.read(buffer)) != -1) {
                // Positive limit: with maxSize 5000 the first 4096-byte read is written whole, the
                // second would reach 8192, so only 904 more bytes are written before stopping.
                if (stopAt > 0 && totalBytes + bytesRead > maxSize) {
                    fos.write(buffer, 0, (int)(maxSize - totalBytes)); // reached maxSize
                    break;
                }
                fos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
        } catch (IOException ex) {
            // A read or write failure returns false, the finally block still closes both streams,
            // and dest may hold a partial copy.
            return ok;
        } finally {
            closeIgnoreException(fis);
            closeIgnoreException(fos);
        }
        ok = true;
        return ok;
    }
}
