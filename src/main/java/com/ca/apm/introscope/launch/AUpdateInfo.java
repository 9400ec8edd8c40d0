package com.ca.apm.introscope.launch;

import com.ca.apm.introscope.upgrade.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/*
 * AUpdateInfo holds the current, update and backup locations of one file that Launcher swaps.
 */
public class AUpdateInfo
{
    /**
     * The name of the file in the current directory, read by Launcher for its messages.
     */
    public final String fileName;

    /**
     * The OSGi file is resolved in the current directory only, so it is never updated, backed up
     * or restored here.
     */
    private final File fCurrentFile;
    private final File fUpdateFile;
    private final File fBackupFile;
    private final File fOsgiFile;

    /**
     * Each path is a directory. The update is looked for as updateFileName in updatePath, and it
     * replaces fileName in currentPath; the backup keeps fileName in backupPath. osgiFileName may be
     * null.
     */
    public AUpdateInfo(String currentPath, String updatePath, String backupPath,
        String updateFileName, String fileName, String osgiFileName)
    {
        this.fileName = fileName;
        fCurrentFile = new File(currentPath, fileName);
        fUpdateFile = new File(updatePath, updateFileName);
        // The backup keeps the current file's name, not the update's name, so restoreBackup puts
        // it back under the name it had.
        fBackupFile = new File(backupPath, fileName);
        fOsgiFile = osgiFileName == null ? null : new File(currentPath, osgiFileName);
    }

    /**
     * An update is requested while the update file exists.
     */
    public boolean isRequestingUpdate()
    {
        return fUpdateFile.exists();
    }

    /**
     * Copies rather than moves, so the current file stays usable until copyUpdate replaces it. A
     * missing current file makes this return false.
     */
    public boolean backupCurrent()
    {
        return transfer(fCurrentFile, fBackupFile, false);
    }

    /**
     * Moves the update file over the current file, so the update is used up.
     */
    public boolean copyUpdate()
    {
        // A move, so the update file is gone afterwards and isRequestingUpdate turns false. The
        // same update is not applied twice.
        return transfer(fUpdateFile, fCurrentFile, true);
    }

    /**
     * Copies, so the backup stays in place if the restored file has to be restored again.
     */
    public boolean restoreBackup()
    {
        return transfer(fBackupFile, fCurrentFile, false);
    }

    /**
     * Class loader over the current file, and the OSGi file when one is named.
     */
    public URLClassLoader getClassLoader() throws MalformedURLException
    {
        // The current file comes first, so its classes and resources win over the OSGi file's.
        URL[] urls = fOsgiFile == null ? new URL[]
        { fCurrentFile.toURI().toURL() } : new URL[]
        { fCurrentFile.toURI().toURL(), fOsgiFile.toURI().toURL() };
        return new URLClassLoader(urls);
    }

    /**
     * Copies or moves a file, replacing the target; returns false if that fails.
     */
    private static boolean transfer(File srcFile, File destFile, boolean move)
    {
        try
        {
            if (move)
            {
                FileUtils.moveFile(srcFile, destFile);
            }
            else
            {
                FileUtils.copyFile(srcFile, destFile);
            }
            return true;
        }
        catch (IOException e)
        {
            // The failure is only printed; callers learn of it from the false result.
            e.printStackTrace();
            return false;
        }
    }
}
