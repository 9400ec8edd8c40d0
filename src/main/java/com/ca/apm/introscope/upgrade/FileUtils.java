package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File operations shared by the launchers and the upgrade steps.<br/><br/>
 *
 */
public class FileUtils {

    /**
     * Copies a file, overwriting the target if it exists.<br/><br/>
     * 
     * @param srcFile the file to copy
     * @param destFile the copy to write
     * @throws IOException if the file cannot be copied
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        // Without REPLACE_EXISTING an existing target would make the copy fail. A missing source
        // still throws.
        Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Moves a file, replacing the target if it exists, so files from an upgrade win over the
     * customer's copies.<br/><br/>
     * 
     * @param srcFile the file to move
     * @param destFile where the file goes
     * @throws IOException if the file cannot be moved
     */
    public static void moveFile(File srcFile, File destFile) throws IOException {
        // Without ATOMIC_MOVE this is not atomic, and across file stores it may copy and then
        // delete the source.
        Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Makes the target a copy of the source and leaves the source in place. The target is deleted
     * first and written as a new file, so a JVM that holds the old file open keeps reading the old
     * content.<br/><br/>
     * 
     * @param srcFile the file to copy
     * @param destFile the file to replace
     * @throws IOException if the file cannot be replaced
     */
    public static void replaceFile(File srcFile, File destFile) throws IOException {
        // For a moment the target is absent. If the copy then fails, no target is left at all.
        Files.deleteIfExists(destFile.toPath());
        // No REPLACE_EXISTING, so a target recreated since the delete makes this throw.
        Files.copy(srcFile.toPath(), destFile.toPath());
    }

    /**
     * @return true if the file exists, is a regular file and can be read
     */
    public static boolean validateFile(File file) {
        // False for a directory, a missing file or one that cannot be read.
        return file.isFile() && file.canRead();
    }

    /**
     * Deletes a directory and everything it holds.<br/><br/>
     * 
     * @param dir the directory to delete
     * @return true if the directory is gone
     */
    public static boolean deleteDirectory(File dir) {
        // listFiles returns null for a non-directory or an unreadable one; then only dir itself is
        // tried.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // Child deletions are not checked one by one. A directory that still holds anything cannot
        // be deleted, so the exists check below reports overall success.
        dir.delete();
        return !dir.exists();
    }
}
