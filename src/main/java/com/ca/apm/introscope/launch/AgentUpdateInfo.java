/*
 * Manages one agent's self-upgrade on disk, holding the paths and flags that the launch steps
 * share. isRequestingUpdate looks for the installable unit in the update folder, and
 * moveAndValidateInstallableUnit moves it into a timestamped staging folder under the backup
 * folder and validates it. backupCurrent saves the current agent jar under the core's bak folder.
 * createNewCore unpacks the unit, copies the live core into a new timestamped core and layers the
 * upgrade over it. onSuccessfulValidation, onUnsuccessfulValidation or restoreBackup then keeps or
 * discards that work, and fStagingDir, fNewCoreDir, fInstallableUnit, fNewFiles and fBackedUp
 * carry state between these calls in that order.
 */
package com.ca.apm.introscope.launch;

import com.ca.apm.introscope.upgrade.FileUtils;
import com.ca.apm.introscope.upgrade.InstallableUnit;
import com.ca.apm.introscope.upgrade.KLauncherConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/*
 * AgentUpdateInfo holds runtime information of the Agent that is being updated.
 */
public class AgentUpdateInfo
{
    private final String fAgentDir;
    private final String fLogDir;
    private final String fCoreDir;
    private final String fConfigDir;
    private final String fExtDir;
    /**
     * Starts equal to the core folder; setCurrentCoreDirectory replaces it and recomputes
     * fCurrentConfigDir so the two stay paired.
     */
    private String fCurrentCoreDir;
    private String fCurrentConfigDir;
    private final String fUpdateDir;
    private final String fBackupDir;
    private final String fAgentFileName;
    private final String fAgentName;
    private final int fAgentOrder;
    /**
     * Null until backupCurrent first runs, then fixed at the core folder plus the bak folder name
     * for the life of this object.
     */
    private String fCurrentBackupDir;
    /**
     * Set only when backupCurrent hands the agent jar to FileUtils.replaceFile without an
     * exception; restoreBackup does its cleanup only while it is true, and both validation
     * handlers clear it.
     */
    private boolean fBackedUp;
    /**
     * Raised by copyFromUpgradeDirectory when the new core receives an agent jar, either from the
     * upgrade or from the name fallback; onSuccessfulValidation then writes that jar back into the
     * agent folder.
     */
    private boolean fOverrideAgentJarWithNew;
    /**
     * Null until moveAndValidateInstallableUnit builds it as the backup folder plus the bak folder
     * name plus a timestamp; later calls reuse the same folder.
     */
    private String fStagingDir;
    private String fStagingConfigDir;
    /**
     * Null until createNewCore sets it; a non-null value stops createNewCore from building a
     * second core and is what lets the validation handlers act. deleteNewCore resets it.
     */
    private String fNewCoreDir;
    private String fRelativeNewCoreDir;
    private String fNewConfigDir;
    private String fNewExtDir;
    private InstallableUnit fInstallableUnit;
    /**
     * Timestamp text appended both to the staging folder name and to the new core folder name.
     */
    private String fFormattedDate;
    /**
     * When a merge flag is on, a file of that type already present in the new core is kept instead
     * of being overwritten by the upgrade's copy (see isEligibleToMove).
     */
    private boolean fProfileMerge;
    private boolean fPblMerge;
    private boolean fPbdMerge;
    /**
     * Names of the top-level upgrade files placed in the new core by copyFromUpgradeDirectory;
     * every outcome handler clears it.
     */
    private Set< String > fNewFiles;
    private String fMergeRulesFile;
    private String fUpgradeStatusLog;
    /**
     * Status log path inside the staging folder, set once the unit has been moved and validated.
     */
    private String fBackupUpgradeStatusLog;

    /**
     * Shares the logger name used by CustomAgentLauncher, so java.util.logging returns that same
     * logger instance here.
     */
    private Logger fLogger;
    
    /**
     * The config and ext folders are derived from coreDir by appending their folder names, e.g. a
     * core of "/opt/agent/core" yields "/opt/agent/core" + separator + the config folder name.
     */
    public AgentUpdateInfo(String agentDir, String logDir, String coreDir, String updateDir, String backupDir, String statusLog, 
            String agentFileName, String agentName, int agentOrder, boolean profileMerge, boolean pblMerge, boolean pbdMerge)
    {
        fAgentDir = agentDir;
        fLogDir = logDir;
        fCoreDir = coreDir;
        fConfigDir = fCoreDir + File.separator + KLauncherConstants.kDefaultConfigFolder;
        fExtDir = fCoreDir + File.separator + KLauncherConstants.kDefaultExtFolder;
        
        fCurrentCoreDir = fCoreDir;
        fCurrentConfigDir = fConfigDir;
                
        fUpdateDir = updateDir;
        fBackupDir = backupDir;
        fUpgradeStatusLog = statusLog;
        fAgentFileName = agentFileName;
        fAgentName = agentName;
        fAgentOrder = agentOrder;
        fProfileMerge = profileMerge;
        fPblMerge = pblMerge;
        fPbdMerge = pbdMerge;
        fNewFiles = new HashSet< String >(); 

        fLogger = Logger.getLogger(CustomAgentLauncher.class.getName()); 
    }
    
    /**
     * Deletes only the unpacked upgrade tree inside the staging folder; the staged unit and any
     * new core remain.
     */
    public void cleanup()
    {
        deleteNewUpgrade();
    }
    
    /**
     * True only when the installable unit file is present in the update folder; its content is not
     * checked here.
     */
    public boolean isRequestingUpdate()
    {
        boolean update = false;
        File file = new File(fUpdateDir + File.separator + KLauncherConstants.kInstallableUnitName);
        if (file.exists())
        {
            update = true;
        }
        
        return update;
    }
    
    /**
     * Returns false when there is no unit to take, when the staging folder cannot be made, or when
     * moving throws; otherwise it returns the unit's own validation result.
     */
    public boolean moveAndValidateInstallableUnit()
    {
        boolean success = false;

        String srcPath = fUpdateDir + File.separator + KLauncherConstants.kInstallableUnitName;
        File srcFile = new File(srcPath);
        if (!srcFile.exists())
        {
            return success;
        }
        
        // The staging folder is created once per object, so a repeated call stages into the same
        // timestamped folder.
        if (fStagingDir == null)
        {
            Date currentDate = new Date();
            fFormattedDate = KLauncherConstants.sFormatter.format(currentDate);
            fStagingDir = fBackupDir + File.separator + KLauncherConstants.kDefaultBakFolder + fFormattedDate;   
            
            File backupDir = new File(fStagingDir);
            if (!backupDir.exists())
            {
                // mkdir makes a single level, so the backup folder itself must already exist.
                if (! backupDir.mkdir())
                {
                    return success;
                }
            }
        }
        
        String destPath = fStagingDir + File.separator + KLauncherConstants.kInstallableUnitName;

        try
        {
            // Move the package to Backup/Staging directory for validation.
            FileUtils.moveFile(srcFile, new File(destPath));

            // The unit object is kept even when validation fails, so getFormattedMetadata can
            // report it.
            fInstallableUnit = new InstallableUnit();
            success = fInstallableUnit.validate(destPath);

            // Set after validate returns, whether validation passed or not; left unset when the
            // move throws.
            fBackupUpgradeStatusLog = fStagingDir + File.separator + KLauncherConstants.kUpgradeStatusLog;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return success;
    }


    /**
     * Returns true when the jar was backed up or when there is nothing to back up, and false only
     * when the bak folder cannot be made or the copy throws.
     */
    public boolean backupCurrent()
    {
        boolean update = false;
        String srcAgentPath = fAgentDir + File.separator + fAgentFileName;

        // The bak folder is prepared once per object; clearDirectory removes files left by an
        // earlier run but keeps any subfolders.
        if (fCurrentBackupDir == null)
        {
            fCurrentBackupDir = fCoreDir + File.separator + KLauncherConstants.kDefaultBakFolder;

            File coreBakDir = new File(fCurrentBackupDir);
            if (! coreBakDir.exists())
            {
                if (! coreBakDir.mkdir())
                {
                    return update;
                }
            }
            clearDirectory(coreBakDir);
        }

        // If the unit carries no agent jars, the current jar is left alone and fBackedUp stays
        // false; with no unit at all the backup still proceeds.
        if (fInstallableUnit != null && !fInstallableUnit.hasAgentJars())
        {
            // No jars to upgrade.
            update = true;
            return update;
        }
        
        File agentFile = new File(srcAgentPath);
        // A missing current jar also counts as success, again without setting fBackedUp.
        if (!agentFile.exists())
        {
            // No jars to backup
            update = true;
            return update;
        }
        
        try
        {
            String destAgentPath = fCurrentBackupDir + File.separator + fAgentFileName;
            FileUtils.replaceFile(agentFile, new File(destAgentPath));

            update = true;
            fBackedUp = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
            
        return update;
    }
    
    /**
     * When a backup was taken it discards the new core and the unpacked upgrade tree; the combined
     * delete result goes only to the log, and callers always receive true.
     */
    public boolean restoreBackup()
    {
        boolean success = true;
        
        if (fBackedUp)
        {
            fNewFiles.clear();

            boolean delSuccess = deleteNewCore(); 
            success = success && delSuccess;

            delSuccess = deleteNewUpgrade();
            success = success && delSuccess;
        }

        fLogger.info("Was restoring backup successful? " + success);
        
        return true;
    }

    /**
     * Does nothing and returns true unless createNewCore produced a new core.
     */
    public boolean onSuccessfulValidation()
    {
        boolean success = true;
        
        if (fNewCoreDir != null)
        {
            // Writes the new core's agent jar over the one in the agent folder and returns
            // FileUtils.validateFile's verdict on the result; if that jar is absent from the new
            // core, success stays true.
            if (fOverrideAgentJarWithNew)
            {
                String srcAgentJar = fNewCoreDir + File.separator + fAgentFileName;
                File srcFile = new File(srcAgentJar);
                if (srcFile.exists())
                {
                    File destFile = new File(fAgentDir + File.separator + fAgentFileName);
                    try
                    {
                        FileUtils.replaceFile(srcFile, destFile);

                        success = FileUtils.validateFile(destFile);
                    }
                    catch (IOException e)
                    {
                        success = false;
                        fLogger.warning("Failed to move Agent Jar " + e.getMessage());
                    }
                }
            }

            fNewFiles.clear();
            // Clearing fBackedUp makes a later restoreBackup a no-op, because the new core is now
            // the one kept.
            fBackedUp = false;  // Nothing to restore.

            // The new core is kept; only the unpacked upgrade tree is removed, and its result is
            // logged, not returned.
            boolean delSuccess = deleteNewUpgrade();
            fLogger.finest("Was Successful in deleting " + fStagingDir + File.separator + KLauncherConstants.kUpgradeRootDirectory + "? " + delSuccess);
        }
        
        return success;
    }
    
    /**
     * Removes both the unpacked upgrade tree and the new core, and returns only the result of
     * removing the new core.
     */
    public boolean onUnsuccessfulValidation()
    {
        boolean success = true;
        
        if (fNewCoreDir != null)
        {
            fNewFiles.clear();
            fBackedUp = false;

            boolean delSuccess = deleteNewUpgrade();
            fLogger.finest("Was Successful in deleting " + fStagingDir + File.separator + KLauncherConstants.kUpgradeRootDirectory + "? " + delSuccess);
            
            // Saved first because deleteNewCore sets fNewCoreDir to null.
            String newCore = fNewCoreDir;
            success = deleteNewCore();
            fLogger.finest("Was Successful in deleting " + newCore + "? " + success);
        }

        return success;
    }
    
    /**
     * Builds the new core in four steps: unzip the staged unit, copy the live core, add profile
     * copies, then overlay the upgrade's core and top-level files.
     */
    public boolean createNewCore()
    {
        boolean success = false;
        
        try
        {
            // Requires a prior moveAndValidateInstallableUnit (unit and staging folder set) and no
            // existing new core, so at most one new core exists until deleteNewCore clears it.
            if (fInstallableUnit == null || fStagingDir == null || fNewCoreDir != null)
            {
                return success;
            }
            
            String src = fStagingDir + File.separator + KLauncherConstants.kInstallableUnitName;

            // The returned profile names are compared below with the profile names found in the
            // customer's config folder.
            Set< String > updateProfiles = fInstallableUnit.unzip(src, fStagingDir);

            // When a date was already recorded, a fresh timestamp replaces it, so the new core's
            // name can differ from the staging folder's.
            if (fFormattedDate != null)
            {
                Date currentDate = new Date();
                fFormattedDate = KLauncherConstants.sFormatter.format(currentDate);
            }

            // The relative name is the core folder name followed by the timestamp; the absolute
            // path places it directly inside the agent folder.
            fRelativeNewCoreDir = KLauncherConstants.kDefaultAgentCoreFolder + fFormattedDate;
            fNewCoreDir = fAgentDir + File.separator + fRelativeNewCoreDir;
            fNewConfigDir = fNewCoreDir + File.separator + KLauncherConstants.kDefaultConfigFolder;
            fNewExtDir = fNewCoreDir + File.separator + KLauncherConstants.kDefaultExtFolder;

            File newCoreDir = new File(fNewCoreDir);
            // A single-level mkdir, so the agent folder must exist; returning here leaves
            // fNewCoreDir set although no folder was made.
            if (!newCoreDir.exists())
            {
                if (! newCoreDir.mkdir())
                {
                    return success;
                }
            }
            
            // These paths point inside the tree just unpacked into the staging folder.
            String upgradeDir = fStagingDir + File.separator + KLauncherConstants.kUpgradeRootDirectory;  
            String upgradeCoreDir = upgradeDir + File.separator + KLauncherConstants.kDefaultAgentCoreFolder;
            fStagingConfigDir = upgradeCoreDir + File.separator + KLauncherConstants.kDefaultConfigFolder;
            fMergeRulesFile = upgradeCoreDir + File.separator + KLauncherConstants.kMergeRulesFileName;
            
            // Get customer Profiles
            final Set< String > customerProfiles = new HashSet< String >();
            // Copies the original core (fCoreDir, not fCurrentCoreDir) into the new core. The
            // filter judges each name by its parent folder's name at any depth: everything inside
            // folders named like the bak or original folder is skipped, so those folders arrive
            // empty. Profile files inside folders named like the config folder are recorded by
            // name and still copied.
            copyDirectoryRecursively(new File(fCoreDir), newCoreDir, 
                                     new FilenameFilter()
                                     {
                                         public boolean accept(File dir, String name) 
                                         {
                                             boolean retValue = true;
                                             
                                             if (dir.getName().equalsIgnoreCase(KLauncherConstants.kDefaultBakFolder) ||
                                                 dir.getName().equalsIgnoreCase(KLauncherConstants.kDefaultOriginalFolder))
                                             {
                                                 retValue = false;
                                             }
                                             else if (dir.getName().equalsIgnoreCase(KLauncherConstants.kDefaultConfigFolder))
                                             {
                                                 String ext = getFileExtension(name);
                                                 if (KLauncherConstants.kProfileExtension.equalsIgnoreCase(ext))
                                                 {
                                                     customerProfiles.add(name);
                                                 }
                                             }
                                             return retValue;
                                         }
                                     }
            );
            
            // Must run before the overlay so the profile copies it adds are moved along with the
            // rest.
            createExtraProfilesIfNeeded(updateProfiles, customerProfiles, new File(upgradeCoreDir + File.separator + KLauncherConstants.kDefaultConfigFolder));
            
            // Move files from the upgrade to the new Core and do selective move - based on Profiles/PBL/PBD etc.
            moveFilesFromUpgradeRecursively(new File(upgradeCoreDir), newCoreDir);
            
            // Now copy from the upgrade directory.
            
            File upDir = new File(upgradeDir);
            File agentDir = new File(fAgentDir);
            
            // Adds the top-level files of the upgrade root, including any agent jar, which decides
            // fOverrideAgentJarWithNew.
            copyFromUpgradeDirectory(upDir, agentDir, newCoreDir);  
    
            success = true;
        }
        catch (IOException e)
        {
            // On an IOException fNewCoreDir is already set, so onUnsuccessfulValidation can still
            // remove the partly built core.
            e.printStackTrace();
        }
        
        return success;
    }
    
    /**
     * Returns true when there is no new core. The fields are cleared only when the folder existed,
     * so a path whose folder is missing stays recorded.
     */
    private boolean deleteNewCore()
    {
        boolean success = true;
        
        if (fNewCoreDir == null)
        {
            return success;
        }
 
        File newCoreDir = new File(fNewCoreDir);
        if (newCoreDir.exists())
        {
            success = FileUtils.deleteDirectory(newCoreDir);
            fNewCoreDir = null;
            fRelativeNewCoreDir = null;
        }
        
        return success;
    }

    /**
     * Removes only the unpacked upgrade folder inside the staging folder; the staged unit file is
     * not touched.
     */
    private boolean deleteNewUpgrade()
    {
        boolean success = true;
        
        if (fStagingDir == null)
        {
            return success;
        }
 
        String upgradeDirPath = fStagingDir + File.separator + KLauncherConstants.kUpgradeRootDirectory;
        File upgradeDir = new File(upgradeDirPath);
        if (upgradeDir.exists())
        {
            success = FileUtils.deleteDirectory(upgradeDir);
        }
        
        return success;
    }
    
    /**
     * The URL is built from the agent jar's file in the new core, so it is meant to be called
     * after createNewCore has set that core.
     */
    public URLClassLoader getClassLoader() throws MalformedURLException
    {
        // Class loader over the agent jar in the new core
        URL url = new File(fNewCoreDir, fAgentFileName).toURI().toURL();
        fLogger.info("Agent class loader url: " + url);
        // The loader's parent is the system class loader rather than the loader that loaded this
        // class.
        AgentClassLoader classLoader = new AgentClassLoader(new URL[]{url}, ClassLoader.getSystemClassLoader());

        return classLoader;
    }
    
    public String getAgentDirectory()
    {
        return fAgentDir;
    }
    
    public String getLogDirectory()
    {
        return fLogDir;
    }

    public String getCoreDirectory()
    {
        return fCoreDir;
    }
    
    public String getConfigDirectory()
    {
        return fConfigDir;
    }
    
    public String getExtDirectory()
    {
        return fExtDir;
    }
    
    public String getCurrentCoreDirectory()
    {
        return fCurrentCoreDir;
    }
    
    public void setCurrentCoreDirectory(String currentCoreDir)
    {
        fCurrentCoreDir = currentCoreDir;
        fCurrentConfigDir = fCurrentCoreDir + File.separator + KLauncherConstants.kDefaultConfigFolder;
    }
    
    public String getCurrentConfigDirectory()
    {
        return fCurrentConfigDir;
    }
    
    public String getNewCoreDirectory()
    {
        return fNewCoreDir;
    }
    
    public String getRelativeNewCoreDirectory()
    {
        return fRelativeNewCoreDir;
    }
   
    public String getNewConfigDirectory()
    {
        return fNewConfigDir;
    }
    
    public String getNewExtDirectory()
    {
        return fNewExtDir;
    }

    public String getStagingConfigDirectory()
    {
        return fStagingConfigDir;
    }
    
    public String getUpdateDirectory()
    {
        return fUpdateDir;
    }

    public String getUpgradeStatusLog()
    {
        return fUpgradeStatusLog;
    }

    public String getBackupUpgradeStatusLog()
    {
        return fBackupUpgradeStatusLog;
    }
    
    /**
     * Empty string until moveAndValidateInstallableUnit has created the unit.
     */
    public String getFormattedMetadata()
    {
        String formattedData = "";
        if (fInstallableUnit != null)
        {
            formattedData = fInstallableUnit.getFormattedMetadata();
        }
        
        return formattedData;
    }
    
    
    public String getBackupDirectory()
    {
        return fBackupDir;
    }
    
    public String getAgentFileName()
    {
        return fAgentFileName;
    }

    public String getMergeRulesFile()
    {
        return fMergeRulesFile;
    }

    /**
     * Copies only the upgrade root's plain files into the new core (subfolders are skipped) and
     * records in fNewFiles which agent files changed; it throws when any of the three folders is
     * missing.
     */
    private void copyFromUpgradeDirectory(File upgradeDir, File agentDir, File newCoreDir) throws IOException
    {
        if (! (upgradeDir.exists() && agentDir.exists() && newCoreDir.exists()))
        {
            throw new IOException("Missing directories!");
        }
        
        fNewFiles.clear();
        
        File[] files = upgradeDir.listFiles();
        
        for (File file : files)
        {
            if (! file.isDirectory())
            {
                String filename = file.getName();
                File coreFile = new File(newCoreDir, filename);
                FileUtils.copyFile(file, coreFile);

                // The upgrade's Agent.jar counts only when this agent is named "Agent". With order
                // 2 it is also copied as "Agent2.jar", and that name is recorded instead of
                // "Agent.jar".
                if (filename.equalsIgnoreCase("Agent.jar") &&
                    "Agent".equalsIgnoreCase(fAgentName))
                {
                    fOverrideAgentJarWithNew = true;

                    if (fAgentOrder != 0)
                    {
                        filename = "Agent" + fAgentOrder + ".jar";
                        File agentCoreFile = new File(newCoreDir, filename);
                        FileUtils.copyFile(file, agentCoreFile);
                    }

                    fNewFiles.add(filename);
                }
                else if (filename.equalsIgnoreCase("AgentNoRedef.jar") &&
                        "AgentNoRedef".equalsIgnoreCase(fAgentName))
                {
                    fOverrideAgentJarWithNew = true;

                    if (fAgentOrder != 0)
                    {
                        filename = "AgentNoRedef" + fAgentOrder + ".jar";
                        File agentCoreFile = new File(newCoreDir, filename);
                        FileUtils.copyFile(file, agentCoreFile);
                    }

                    fNewFiles.add(filename);
                }
                else if (!filename.equalsIgnoreCase(KLauncherConstants.kMetadataName)) 
                {
                    fNewFiles.add(filename);
                }
            }
        }
        
        // If the upgrade supplied no agent jar, the current jar is copied into the new core so
        // getClassLoader can find it under fAgentFileName. If that name is missing, fAgentName +
        // ".jar" is tried; e.g. "Agent.jar" is copied in as "Agent2.jar" and flagged, so
        // onSuccessfulValidation writes it back to the agent folder under that name.
        if (!fOverrideAgentJarWithNew)
        {
            File agentFile = new File(agentDir, fAgentFileName);
            File destFile = new File(newCoreDir, fAgentFileName);
            
            if (agentFile.exists())
            {
                FileUtils.copyFile(agentFile, destFile);
            }
            else 
            {
                agentFile = new File(agentDir, fAgentName + ".jar");
                if (agentFile.exists())
                {
                    FileUtils.copyFile(agentFile, destFile);
                    
                    fOverrideAgentJarWithNew = true;
                    fNewFiles.add(fAgentFileName);
                }
            }
        }
    }
    

    /**
     * Copies the upgrade root's plain files into an original subfolder of the new core. For each
     * non-metadata file it copies the same-named file in the agent folder into fCurrentBackupDir,
     * deletes it, then puts the upgrade's file in its place, so backupCurrent must have set
     * fCurrentBackupDir first.
     */
    private void copyFromUpgradeDirectoryOld(File upgradeDir, File agentDir, File newCoreDir) throws IOException
    {
        if (! (upgradeDir.exists() && agentDir.exists() && newCoreDir.exists()))
        {
            throw new IOException("Missing directories!");
        }
        
        File newCoreOrgDir = new File(newCoreDir, KLauncherConstants.kDefaultOriginalFolder);
        if (! newCoreOrgDir.exists())
        {
            if (! newCoreOrgDir.mkdir())
            {
                throw new IOException("Failed to create directory " + newCoreOrgDir.getName());
            }
        }

        fNewFiles.clear();
        
        File[] files = upgradeDir.listFiles();
        
        for (File file : files)
        {
            if (! file.isDirectory())
            {
                String filename = file.getName();
                File coreFile = new File(newCoreOrgDir, filename);
                FileUtils.copyFile(file, coreFile);

                if (filename.equalsIgnoreCase("Agent.jar") &&
                    "Agent".equalsIgnoreCase(fAgentName))
                {
                    fOverrideAgentJarWithNew = true;

                    if (fAgentOrder != 0)
                    {
                        filename = "Agent" + fAgentOrder + "jar";
                    }
                }
                else if (filename.equalsIgnoreCase("AgentNoRedef.jar") &&
                        "AgentNoRedef".equalsIgnoreCase(fAgentName))
                {
                    if (fAgentOrder != 0)
                    {
                        filename = "AgentNoRedef" + fAgentOrder + "jar";
                    }
                }
                else if (filename.equalsIgnoreCase(KLauncherConstants.kMetadataName)) 
                {
                    filename = null;
                }
                
                if (filename != null)
                {
                    File agentFile = new File(agentDir, filename);
                    if (agentFile.exists())
                    {
                        String destPath = fCurrentBackupDir + File.separator + filename;
                        FileUtils.copyFile(agentFile, new File(destPath));

                        if (!agentFile.delete())
                        {
                            fLogger.severe("!!! Failed to delete " + agentFile);
                        }
                    }
                    fNewFiles.add(filename);
                    
                    agentFile = new File(agentDir, filename);
                    FileUtils.copyFile(file, agentFile);
                }
            }
        }
    }
    
    /**
     * Mirrors srcDir into destDir, creating folders one level at a time and applying the filter to
     * every listed folder. A plain file whose destination is an existing folder is copied into
     * that folder under its own name.
     */
    private void copyDirectoryRecursively(File srcDir, File destDir, FilenameFilter filter) throws IOException
    {
        if (srcDir.isDirectory())
        {
            if (! destDir.exists())
            {
                if (! destDir.mkdir())
                {
                    throw new IOException("Failed to create " + destDir.getName());
                }
            }

            String[] files = srcDir.list(filter);
           
            for(int i = 0; i < files.length; i++)
            {
                copyDirectoryRecursively(new File(srcDir, files[i]), new File(destDir, files[i]), filter);
            }
       }
       else
       {
           if (destDir.isDirectory())
           {
               FileUtils.copyFile(srcDir, new File(destDir, srcDir.getName()));
           }
           else
           {
               FileUtils.copyFile(srcDir, destDir);
           }
       }
    }

    /**
     * Each customer profile name missing from the update gets a copy of the update's default agent
     * profile under that name in the upgrade config folder. E.g. customer has "a" and the default,
     * update has only the default: the default is copied as "a". Nothing happens if the update
     * lacks the default profile or its file.
     */
    private void createExtraProfilesIfNeeded(Set< String > updateProfiles, Set< String > customerProfiles, File upgradeConfigDir) 
                                                                                   throws IOException
    {
        List< String > profiles = new ArrayList< String >();
        for (String profile : customerProfiles)
        {
            if (! updateProfiles.contains(profile))
            {
                profiles.add(profile);
            }
        }

        if (profiles.size() > 0 && updateProfiles.contains(KLauncherConstants.kDefaultAgentProfile))
        {
            File srcFile = new File(upgradeConfigDir, KLauncherConstants.kDefaultAgentProfile);
            
            if (! srcFile.exists())
            {
                return;
            }
            
            for (String profile : profiles)
            {
                File destFile = new File(upgradeConfigDir, profile);
                FileUtils.copyFile(srcFile, destFile);
            }
        }
    }
    
    /**
     * Walks the upgrade tree like copyDirectoryRecursively but without a filter, sending each file
     * to moveFileSelectively; a file held back there is left in the source.
     */
    private void moveFilesFromUpgradeRecursively(File srcDir, File destDir) throws IOException
    {
        if (srcDir.isDirectory())
        {
           if (! destDir.exists())
           {
               if (! destDir.mkdir())
               {
                   throw new IOException("Failed to make destionation directory " + destDir.getName());
               }
           }

           String[] files = srcDir.list();
           
           for(int i = 0; i < files.length; i++)
           {
               moveFilesFromUpgradeRecursively(new File(srcDir, files[i]), new File(destDir, files[i]));
           }
        }
        else
        {
            if (destDir.isDirectory())
            {
                moveFileSelectively(srcDir, new File(destDir, srcDir.getName()));
            }
            else
            {
                moveFileSelectively(srcDir, destDir);
            }
        }
    }

    private void moveFileSelectively(File srcFile, File destFile) throws IOException
    {
        boolean move = isEligibleToMove(srcFile, destFile); 
        if (move)
        {
            FileUtils.moveFile(srcFile, destFile);
        }
    }
    
    /**
     * A profile, PBL or PBD file is held back only when its merge flag is on and the destination
     * already exists; every other file, including one without an extension, always moves and
     * replaces the destination.
     */
    private boolean isEligibleToMove(File srcFile, File destFile)
    {
        boolean move = false;

        String ext = getFileExtension(srcFile.getName());
        if (KLauncherConstants.kProfileExtension.equalsIgnoreCase(ext))
        {
            if (! (fProfileMerge && destFile.exists()))
            {
                // Only if the profile is not marked for merge, copy over. 
                // Or, if the new profile is not available in the customer directory, copy over.
                move = true;
            }
        }
        else if (KLauncherConstants.kPblExtension.equalsIgnoreCase(ext))
        {
            if (! (fPblMerge && destFile.exists()))
            {
                move = true;
            }
        }
        else if (KLauncherConstants.kPbdExtension.equalsIgnoreCase(ext))
        {
            if (! (fPbdMerge && destFile.exists()))
            {
                move = true;
            }
        }
        else
        {
            move = true;
        }
        
        return move;
    }
    
    /**
     * Returns the text after the last dot, or null when there is none, e.g. "x.profile" gives
     * "profile", while ".profile", "x." and "x" give null.
     */
    private String getFileExtension(String filename)
    {
        String ext = null;
        
        int dotPos = filename.lastIndexOf(".");
        if (0 < dotPos && dotPos <= filename.length() - 2 )
        {
            ext = filename.substring(dotPos + 1);
        }
        
        return ext;
    }
    
    /**
     * Deletes files at every depth but keeps the folders; the result reflects only the last file
     * deleted and is false when there are no files.
     */
    private boolean clearDirectory(File dir)
    {
        boolean success = false;
        
        if (dir.exists() && dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for(int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    clearDirectory(files[i]);
                }
                else
                {
                    success = files[i].delete();
                }
            }
        }
        
        return success;
    }

    /**
     * Reports only the agent, config, ext, update and backup folders.
     */
    @Override
    public String toString()
    {
        StringBuilder strBldr = new StringBuilder("Class:  ");
        strBldr.append("AgentUpdateInfo");
        strBldr.append("\n\tWorking Directory:   [").append(fAgentDir).append("]")
               .append("\n\tConfig Directory:    [").append(fConfigDir).append("]")
               .append("\n\tExtension Directory: [").append(fExtDir).append("]")
               .append("\n\tUpdate Directory:    [").append(fUpdateDir).append("]")
               .append("\n\tBackup Directory:    [").append(fBackupDir).append("]");
        
        return strBldr.toString();
    }
}
