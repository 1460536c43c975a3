/*
 * Static helpers for checking paths and copying files. The copy overloads chain together: a path
 * pair resolves to Files, the File-and-path form deletes an existing destination, the File pair
 * opens and closes the streams, and the stream form moves the bytes. Most failures are caught and
 * logged through LogUtilities rather than thrown. They come back as null, false, or a false
 * symlink answer. isSuccessor and getFileExtension work on the path text only and never touch the
 * file system.
 */
package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
    /**
     * Size of each chunk in the stream copy, so a file is never read into memory whole.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Returns null after logging when canonicalization throws, for example on an IOException.
     */
    public static File getCanonicalFile(String pathname) {
        File file = null;
        try {
            file = new File(pathname).getCanonicalFile();
        } catch(Exception e) {
            LogUtilities.show(FileUtilities.class, e);
        }
        return(file);
    }

    /**
     * Any exception yields false, so a path that can't be resolved counts as no link. A bare name
     * without a parent folder is compared as it stands.
     */
    public static boolean isSymLink(String pathname) {
        boolean result = false;
        try {
            File f = new File(pathname);
            // Only the last path component is checked: the parent is resolved first
            File abs = (f.getParent() == null ? f : new File(f.getParentFile().getCanonicalFile(), f.getName()));
            // If /a/b links to /c, abs is /a/b but its canonical form is /c, so they differ and
            // the result is true.
            result = !abs.getCanonicalFile().equals(abs.getAbsoluteFile());
        } catch(Exception e) {
            LogUtilities.show(FileUtilities.class, e);
        }
        return(result);
    }

    /**
     * Equal strings count as a successor. "/data/app" under "/data" is true because the next
     * character is "/", and "/database" is false because it is "b". With an ancestor ending in
     * "/", any path that starts with it is true.
     */
    public static boolean isSuccessor(String successor, String ancestor) {
        boolean result = true;
        
        if (! successor.equals(ancestor)) {
            if (successor.startsWith(ancestor)) {
                // Here successor starts with ancestor and is not equal to it, so it is longer and
                // this one-character substring is always in range.
                if (! ancestor.endsWith("/")) result = successor.substring(ancestor.length(), ancestor.length() + 1).equals("/");
            } else {
                result = false;
            }
        }
        return(result);
    }
    
    public static String getFileExtension(String pathname) {
        String extension = "";
        // The last dot of the file name is used: "x.tar.gz" gives "gz", and a name without a dot
        // gives "", even in a folder whose name has one.
        int position = pathname.lastIndexOf(".");
        if (position > pathname.lastIndexOf("/")) extension = pathname.substring(position + 1);
        return(extension);
    }
    
    /**
     * Neither stream is closed, so the caller owns both. On an exception the result is false and
     * part of the data may already be written.
     */
    public static boolean copy(InputStream source_stream, OutputStream destination_stream) {
        boolean result = true;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length = 0;
            // The loop ends when read returns -1 at end of stream, and a return of 0 would end it
            // as well.
            while ((length = source_stream.read(buffer)) > 0) {
                destination_stream.write(buffer, 0, length);
            }
        } catch(Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            result = false;
        }
        return(result);
    }

    /**
     * Both streams are closed in finally, and the destination is flushed first. A failure while
     * closing also makes the result false even after a full copy.
     */
    public static boolean copy(File source_file, File destination_file) {
        boolean result = false;
        InputStream source_stream = null;
        OutputStream destination_stream = null;
        try {
            source_stream = new FileInputStream(source_file);
            destination_stream = new FileOutputStream(destination_file);
            result = copy(source_stream, destination_stream);
        } catch(Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            result = false;
        } finally {
            try {
                if (source_stream != null) source_stream.close();
                if (destination_stream != null) {
                    destination_stream.flush();
                    destination_stream.close();
                }
            } catch(Exception e) {
                LogUtilities.show(FileUtilities.class, e);
                result = false;
            }
        }
        return(result);
    }

    /**
     * A missing source returns false and leaves the destination untouched. An existing destination
     * is deleted first, without checking whether the delete worked.
     */
    public static boolean copy(File source_file, String path) {
        boolean result = false;
        if (source_file.exists()) {
            File destination_file = new File(path);
            if (destination_file.exists()) destination_file.delete();
            result = copy(source_file, destination_file);
        }
        return(result);
    }
    
    public static boolean copy(String source_path, String destination_path) {
        return(copy(new File(source_path), destination_path));
    }
    
    /**
     * Copies into a new file in the default temp folder with the prefix "temp-" and an empty
     * suffix. If the copy fails, that file is deleted and null is returned.
     */
    public static File copy(String source_path) {
        File destination_file = null;
        try {
            destination_file = File.createTempFile("temp-", "");
            if (! copy(source_path, destination_file.getPath())) {
                destination_file.delete();
                destination_file = null;
            }
        } catch(Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            destination_file = null;
        }
        return(destination_file);
    }
    
    /**
     * Returns true whenever the file exists afterwards, whether it was created now or was already
     * there. createNewFile does not create missing parent folders.
     */
    public static boolean create(String pathname) {
        File file = new File(pathname);
        try {
            file.createNewFile();
        } catch(Exception e) {
            LogUtilities.show(FileUtilities.class, e);
        }
        return(file.exists());
    }
}
