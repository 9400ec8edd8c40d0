package com.ca.apm.introscope.upgrade;

import com.ca.apm.introscope.launch.AgentClassLoader;
import com.ca.apm.introscope.launch.AgentUpdateInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Runs the agent start sequence: it loads the launch properties, finds the agent jar from this
 * class's manifest, and optionally runs an update guarded by the au.lock marker file. Subclasses
 * decide in onStart whether this launcher starts the agent.
 */
public abstract class ALauncherAlgorithm
{
    public enum UpdateStatusType {SUCCESSFUL, FAILED_BUT_CAN_START, FAILED_DONT_START};

    private String fAgentArgs;
    private Instrumentation fInstrumentation;
    private File fLaunchPropertyFile;
    private LaunchProperties fLaunchProperties = new LaunchProperties();
    private Logger fLogger;
    private String fAgentJarName;
    private String fAgentName;
    private int fOrder;
    private AgentUpdateInfo fUpdateInfo;
    private boolean fUpdateMarkerCreated;
    private String fNewCoreToBeDeleted;

    public ALauncherAlgorithm(String agentArgs, Instrumentation inst, File launchPropertyFile,
        Logger logger) throws FileNotFoundException, IOException
    {
        fAgentArgs = agentArgs;
        fInstrumentation = inst;
        fLaunchPropertyFile = launchPropertyFile;
        fLogger = logger;
        try (FileInputStream fistream = new FileInputStream(fLaunchPropertyFile))
        {
            fLaunchProperties.load(fistream);
        }
        // The jar name, agent name and order found here are needed by configureAgentUpdateInfo, so
        // this must come first.
        if (!retrieveAgentJarFromManifest())
        {
            fLogger
                .severe("Cannot start agent due to problem encountered during retrieval of Agent jar information.");
            throw new IOException("Problem retrieving Agent jar from Launcher Manifest.");
        }
        configureAgentUpdateInfo();
    }

    public void start()
    {
        // set shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            // The hook removes a marker this launcher created, so an aborted JVM does not leave
            // other launchers waiting on au.lock forever.
            @Override
            public void run()
            {
                // clean up on shutdown
                fLogger.finest("Shutting down launcher.");
                onShutdown();
            }
        });

        // whether this launcher should start the agent
        boolean start = false;
        
        // check if agent update is enabled
        boolean updateEnabled = Boolean.parseBoolean(fLaunchProperties.getProperty(KLauncherConstants.kAgentUpdateEnabledKey, KLauncherConstants.kDefaultAgentUpdateEnabled));
        if(updateEnabled) // if yes, perform strategy specific onStart
        {
            start = onStart(); // execute on startup tasks
        }
        else 
        {
            // With updates disabled, onStart is skipped and the agent always starts.
            start = true;
        }

        // check if launcher can start
        if (start)
        {
            // launch agent
            if (!safeLaunchAgent())
            {
                fLogger.severe("Failed to start Agent. Irreparable exception in configuration. "
                    + new Date());
            }
            else
            {
                fLogger.info("Agent started successfully at " + new Date());
            }
        }
        else
        {
            fLogger.info("It's not this Launcher turn to start. " + new Date());
        }

        // clean up
        fUpdateInfo.cleanup();
    }

    /**
     * Strategy implementations to execute on launcher start.
     * @return true if this launcher should start the agent, false otherwise.
     */
    protected abstract boolean onStart();

    /**
     * Code to be executed on launcher shutdown. Strategy implementation may override to do
     * implementation specific tasks.
     */
    protected void onShutdown()
    {
        // Only the launcher that created au.lock may remove it or delete the failed new core;
        // other launchers may still be using them.
        if (fUpdateMarkerCreated)
        {
            if (fNewCoreToBeDeleted != null)
            {
                // delete new core, as validation of the core failed.
                File newCoreFile = new File(fNewCoreToBeDeleted);
                if (newCoreFile.exists() && newCoreFile.isDirectory())
                {
                    FileUtils.deleteDirectory(newCoreFile);
                }
            }
            deleteUpdateMarker();
        }
        fUpdateInfo.cleanup();
    }

    /**
     * Get manageable launch properties file.
     */
    public File getLaunchPropertyFile()
    {
        return fLaunchPropertyFile;
    }

    /**
     * Get launch properties
     */
    public LaunchProperties getLaunchProperties()
    {
        return fLaunchProperties;
    }

    /**
     * Get property from launch properties with a default value.
     */
    public String getProperty(String key, String defaultValue)
    {
        return fLaunchProperties.getProperty(key, defaultValue);
    }

    /**
     * Get agent update info
     */
    public AgentUpdateInfo getUpdateInfo()
    {
        return fUpdateInfo;
    }

    /**
     * Get agent jar name
     */
    public String getAgentJarName()
    {
        return fAgentJarName;
    }

    /**
     * Get agent name
     */
    public String getAgentName()
    {
        return fAgentName;
    }

    /**
     * Get order of the agent
     */
    public int getOrder()
    {
        return fOrder;
    }

    /**
     * Get logger
     */
    public Logger getLogger()
    {
        return fLogger;
    }

    /**
     * Logs the messages
     */
    public void log(Level level, String msg)
    {
        fLogger.log(level, msg);
    }

    
    /**
     * Records the outcome and cleans up after an update attempt. With rollback, the new core is
     * marked for deletion at shutdown once validation rollback succeeds; without it, update info
     * is cleaned up now. It also removes empty AutoProbe logs and the marker. The current code
     * always returns true.
     */
    private boolean updateStatus(UpgradeStatusLogger statusLogger, boolean status, boolean rollback)
    {
        boolean success = true;

        String newCore = null;

        if (rollback)
        {
            newCore = fUpdateInfo.getNewCoreDirectory();
            if (fUpdateInfo.onUnsuccessfulValidation())
            {
                fNewCoreToBeDeleted = newCore;
            }
        }
        else
        {
            fUpdateInfo.cleanup();
        }

        // Add results to update status log
        if (statusLogger != null)
        {
            try
            {
                statusLogger.save(status, fUpdateInfo.getUpgradeStatusLog());
            }
            catch (IOException e)
            {
                fLogger.warning("Failed to save update status log.");
            }
        }
        
        // clean up empty AutoProbe logs
        File logDir = new File(fUpdateInfo.getLogDirectory());
        if (logDir.exists() && logDir.isDirectory())
        {
            File[] files = logDir.listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    boolean accept = false;
                    // Only zero-length files that match the AutoProbe log name are deleted;
                    // non-empty logs are kept.
                    if (KLauncherConstants.sAutoProbeLogPattern.matcher(pathname.getName())
                        .matches())
                    {
                        accept = pathname.length() == 0;
                    }
                    return accept;
                }
            });
            // listFiles returns null if the directory cannot be read, even though it passed the
            // isDirectory check; then nothing is deleted.
            if (files != null)
            {
                for (File file : files)
                {
                    if (!file.delete())
                    {
                        fLogger.warning("Failed to delete AutoProbe log: " + file);
                    }
                }
            }
        }

        // delete update marker
        deleteUpdateMarker();

        return success;
    }

    /**
     * Performs the agent update.
     * 
     * @param createMarker whether to create the update marker first
     * @return the resulting update status
     */
    protected UpdateStatusType update(boolean createMarker)
    {
        UpdateStatusType success = UpdateStatusType.FAILED_DONT_START;
        Date startTime = new Date();

        fLogger.info("Starting agent update at " + startTime);

        // If another launcher holds au.lock, the update is skipped but the agent can still start
        // on the existing core.
        if (createMarker && !createUpdateMarker())
        {
            success = UpdateStatusType.FAILED_BUT_CAN_START;
            return success;
        }

        // create upgrade status log
        UpgradeStatusLogger statusLogger = null;

        // move and validate the installable unit
        if (!fUpdateInfo.moveAndValidateInstallableUnit())
        {
            fLogger.warning("Failed to move validate and installable unit.");

            try
            {
                statusLogger = new UpgradeStatusLogger(fUpdateInfo.getBackupUpgradeStatusLog());

                // Adding initial metadata to the log
                statusLogger.log(fUpdateInfo.getFormattedMetadata());
            }
            catch (Exception e)
            {
                fLogger.warning("Failed to create upgrade status log.");
            }

            if (updateStatus(statusLogger, false, false))
            {
                success = UpdateStatusType.FAILED_BUT_CAN_START;
            }

            // delete update marker
            deleteUpdateMarker();
            return success;
        }

        try
        {
            statusLogger = new UpgradeStatusLogger(fUpdateInfo.getBackupUpgradeStatusLog());

            // Adding initial metadata to the log
            statusLogger.log(fUpdateInfo.getFormattedMetadata());
        }
        catch (Exception e)
        {
            fLogger.warning("Failed to create upgrade status log.");
        }

        // backup the current environment
        if (!fUpdateInfo.backupCurrent())
        {
            fLogger.warning("Failed to backup current agent enviroment.");
            if (updateStatus(statusLogger, false, false))
            {
                success = UpdateStatusType.FAILED_BUT_CAN_START;
            }
            return success;
        }

        // create a new core
        if (!fUpdateInfo.createNewCore())
        {
            fLogger.warning("Failed while creating new core directory.");
            if (updateStatus(statusLogger, false, true))
            {
                success = UpdateStatusType.FAILED_BUT_CAN_START;
            }
            return success;
        }

        // point the agent profile at the new config directory
        updateAgentProfilePath(fUpdateInfo.getNewConfigDirectory());

        if (!validateAgentUpdate())
        {
            fLogger.warning("New agent environment failed validation.");

            // reverting to the current config directory
            updateAgentProfilePath(fUpdateInfo.getConfigDirectory());

            if (updateStatus(statusLogger, false, true))
            {
                success = UpdateStatusType.FAILED_BUT_CAN_START;
            }
            else
            {
                success = UpdateStatusType.FAILED_DONT_START;
            }
            return success;
        }

        if (!fUpdateInfo.onSuccessfulValidation())
        {
            if (updateStatus(statusLogger, false, false))
            {
                success = UpdateStatusType.FAILED_BUT_CAN_START;
            }
            return success;
        }

        // Write the new core path into launch.properties file.
        // If it failed, revert the config to its original path.
        if (!updateLaunchProperties(fUpdateInfo.getRelativeNewCoreDirectory()))
        {
            fLogger.warning("Failed to update launch.properties. Launching old agent.");
            updateAgentProfilePath(fUpdateInfo.getConfigDirectory());
            if (updateStatus(statusLogger, false, true))
            {
                success = UpdateStatusType.FAILED_BUT_CAN_START;
            }
            return success;
        }

        // Set current core to new path
        fUpdateInfo.setCurrentCoreDirectory(fUpdateInfo.getNewCoreDirectory());

        // clean up and delete the update marker
        if (updateStatus(statusLogger, true, false))
        {
            success = UpdateStatusType.SUCCESSFUL;
        }

        Date endTime = new Date();
        fLogger.info("Agent update successfully completed at " + endTime + ".");
        fLogger.info("Time taken to complete the upgrade " + (endTime.getTime() - startTime.getTime()) + " milliseconds.");
        return success;
    }

    /**
     * Points the agent profile system property at the given configuration directory.
     * 
     * @param config
     */
    private void updateAgentProfilePath(String config)
    {
        // When the property is unset, new File(null) throws NullPointerException. The path is only
        // rewritten when it names a file, keeping that file's name under the new config directory:
        // "/a/core/config/agent.profile" with config "/b/config" becomes
        // "/b/config/agent.profile".
        String profileLocation = System.getProperty(KLauncherConstants.kAgentProfilePathKey);
        File file = new File(profileLocation);
        if (!file.isDirectory())
        {
            String profile = file.getName();
            String newProfileLocation = config + File.separator + profile;
            System.setProperty(KLauncherConstants.kAgentProfilePathKey, newProfileLocation);
        }
    }

    /**
     * Updates the core location in the launch.properties file. Returns true if succesful, false
     * otherwise
     * 
     * @param newCore
     */
    private boolean updateLaunchProperties(String newCore)
    {
        boolean success = false;
        String oldCore = fLaunchProperties.getProperty(KLauncherConstants.kAgentCoreRelativePathKey);
        // The old value is kept so the in-memory properties can be rolled back if writing the file
        // fails.
        fLaunchProperties.put(KLauncherConstants.kAgentCoreRelativePathKey, newCore);

        try
        {
            String filename = fLaunchPropertyFile.getCanonicalPath();
            fLaunchProperties.store(new FileOutputStream(filename));
            success = true;
        }
        catch (IOException e)
        {
            fLogger.fine("Failed to upgrade launch properties. " + e.getMessage());
            // rollback - write back old core into launch properties.
            fLaunchProperties.put(KLauncherConstants.kAgentCoreRelativePathKey, oldCore);
        }

        return success;
    }

    /**
     * Determine paths for update, backup, core, log, etc. given the launch.properties
     * file
     * 
     * @throws IOException
     */
    private void configureAgentUpdateInfo() throws IOException
    {
        fLogger.finest("Starting agent update info configuration.");

        String currentPath = fLaunchPropertyFile.getParentFile().getCanonicalPath();
        String logPath = getFilePath(currentPath, fLaunchProperties.getProperty(
            KLauncherConstants.kAgentLogRelativePathKey, KLauncherConstants.kDefaultAgentLogFolder));
        String corePath = getFilePath(currentPath, fLaunchProperties.getProperty(
            KLauncherConstants.kAgentCoreRelativePathKey, KLauncherConstants.kDefaultAgentCoreFolder));
        String updatePath = getFilePath(currentPath, fLaunchProperties.getProperty(
            KLauncherConstants.kAgentUpdateRelativePathKey, KLauncherConstants.kDefaultAgentUpdateFolder));
        String backupPath = getFilePath(currentPath, fLaunchProperties.getProperty(
            KLauncherConstants.kAgentBackupRelativePathKey, KLauncherConstants.kDefaultAgentBackupFolder));
        String statusLog = getFilePath(
            currentPath,
            fLaunchProperties.getProperty(KLauncherConstants.kUpgradeStatusLogPathKey,
                KLauncherConstants.kDefaultUpgradeStatusLogPath));
        boolean profileMerge = Boolean.parseBoolean(fLaunchProperties.getProperty(
            KLauncherConstants.kProfileMergeEnabledKey, KLauncherConstants.kDefaultProfileMergeEnabled));
        boolean pblMerge = Boolean.parseBoolean(fLaunchProperties.getProperty(
            KLauncherConstants.kPblMergeEnabledKey, KLauncherConstants.kDefaultPblMergeEnabled));
        boolean pbdMerge = Boolean.parseBoolean(fLaunchProperties.getProperty(
            KLauncherConstants.kPbdMergeEnabledKey, KLauncherConstants.kDefaultPbdMergeEnabled));

        fUpdateInfo = new AgentUpdateInfo(currentPath, logPath, corePath, updatePath, backupPath,
            statusLog, fAgentJarName, fAgentName, fOrder, profileMerge, pblMerge, pbdMerge);
        fLogger.finest("Ending agent update info configuration.");
    }

    /**
     * Convenience method that returns a canonical path of a file given a path as its relative
     * directory
     * 
     * @param relativeDir
     * @param filePath
     * @throws IOException
     */
    private String getFilePath(String relativeDir, String filePath) throws IOException
    {
        // Absolute paths are returned as given, without canonicalising; relative paths are
        // resolved against relativeDir, for example "logs" under "/opt/agent" gives
        // "/opt/agent/logs".
        File file = new File(filePath);
        String canonicalPath = filePath;

        // check if we got an absolute or relative path
        if (!file.isAbsolute())
        {
            file = new File(relativeDir, filePath);
            canonicalPath = file.getCanonicalPath();
        }

        return canonicalPath;
    }

    private boolean validateAgentUpdate()
    {
        fLogger.finest("Starting validation of agent.");
        boolean success = false;
        URLClassLoader agentClassLoader = null;

        try
        {
            agentClassLoader = fUpdateInfo.getClassLoader();

            String premainClassName = fLaunchProperties.getProperty(
                KLauncherConstants.kAgentPremainClassKey, KLauncherConstants.kDefaultAgentPremainClass);
            Class<?> premainClass = agentClassLoader.loadClass(premainClassName);
            Class<?>[] argType = new Class<?>[]
            { String.class, Instrumentation.class, String.class, String.class, String.class,
                String.class };
            fLogger.finest(premainClass.getCanonicalName() + " loaded by "
                + premainClass.getClassLoader());
            Method m = premainClass.getMethod("validate", argType);
            // Validation runs in a separate class loader for the new core, so a broken new core
            // cannot pollute the classes the agent will actually run with.
            Object retObj = m.invoke(null, fAgentArgs, fInstrumentation, fUpdateInfo
                .getStagingConfigDirectory(), fUpdateInfo.getNewConfigDirectory(), fUpdateInfo
                .getMergeRulesFile(), fUpdateInfo.getBackupUpgradeStatusLog());

            // Any return value that is not a Boolean counts as a failed validation.
            if (retObj instanceof Boolean)
            {
                success = (Boolean) retObj;
            }

        }
        catch (ThreadDeath td)
        {
            fLogger.finest("Validation of agent failed because " + td.getMessage());
            throw td;
        }
        catch (Throwable t)
        {
            fLogger.finest("Validation of agent failed because " + t.getMessage());
        }
        finally
        {
            // The loader is closed so the new core's jars are released before files are moved or
            // deleted.
            if (agentClassLoader instanceof AgentClassLoader)
            {
                ((AgentClassLoader) agentClassLoader).close();
            }
        }
        fLogger.finest("Ending validation of agent. Validation status: " + success);
        return success;
    }

    private boolean safeLaunchAgent()
    {
        fLogger.finest("Starting agent launch.");
        boolean success = false;

        try
        {
            // point the agent profile at the current config directory
            updateAgentProfilePath(fUpdateInfo.getCurrentConfigDirectory());

            String premainClassName = fLaunchProperties.getProperty(
                KLauncherConstants.kAgentPremainClassKey, KLauncherConstants.kDefaultAgentPremainClass);
            // Unlike validation, premain is loaded through the caller's own class loader, which
            // the manifest's Boot-Class-Path supplies.
            Class<?> premainClass = Class.forName(premainClassName);
            Class<?>[] argType = new Class<?>[]
            { String.class, Instrumentation.class };
            Method m = premainClass.getMethod("premain", argType);
            m.invoke(null, fAgentArgs, fInstrumentation);
            success = true;
            // This property is set only after premain returns normally, so other code can tell
            // that the agent really started.
            System.setProperty(KLauncherConstants.kAgentStartedKey, "true");
            fLogger.info("Agent launched successfully from " + fUpdateInfo.getCurrentCoreDirectory());
        }
        catch (ThreadDeath td)
        {
            fLogger.severe("Failed to launch agent due to " + td.getMessage());
        }
        catch (Throwable t)
        {
            fLogger.severe("Failed to launch agent due to " + t.getMessage());
            t.printStackTrace();
        }

        fLogger.finest("Ending agent launch.");
        return success;
    }

    private boolean retrieveAgentJarFromManifest() throws MalformedURLException, IOException
    {
        boolean success = false;

        String fileName = getManifestUrl();
        if (fileName == null)
        {
            return success;
        }

        // Finds and opens the Launcher's manifest.mf
        Manifest manifest;
        try (InputStream mfstream = new URL(fileName).openStream())
        {
            manifest = new Manifest(mfstream);
        }

        // Gets the Attributes and locate the value paired to the Boot-Class-Path key
        Attributes attribs = manifest.getMainAttributes();
        String attribute = attribs.getValue("Boot-Class-Path");
        fLogger.finest("Boot class path: " + attribute);
        // The manifest must have a Boot-Class-Path attribute; if it is missing, attribute is null
        // and split throws NullPointerException.
        String[] values = attribute.split("\\s+");

        for (String value : values)
        {
            // Finds if the value is an agent component based on its file name
            Matcher matcher = KLauncherConstants.sPattern.matcher(value.trim());
            // The first entry that matches wins. Group 0 is the whole matched file name, group 1
            // is the agent name and group 2 is the optional order.
            if (matcher.matches() && matcher.groupCount() == 3)
            {
                fAgentJarName = matcher.group(0);
                fAgentName = matcher.group(1).toLowerCase();

                String order = matcher.group(2);

                if (order != null)
                {
                    try
                    {
                        fOrder = Integer.parseInt(order);
                    }
                    catch (NumberFormatException e)
                    {
                        // we have already set the default order to 0
                    }
                }
                success = true;
                break;
            }
        }

        return success;
    }

    /**
     * Builds the manifest URL of the jar holding this class, for example
     * "jar:file:/x/launcher.jar!/com/..." becomes
     * "jar:file:/x/launcher.jar!/META-INF/MANIFEST.MF". It returns null when the class is not
     * loaded from a jar.
     */
    private String getManifestUrl()
    {
        String manifestUrlString = null;
        Class<?> clazz = ALauncherAlgorithm.class;
        String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
        URL url = clazz.getResource(classFileName);
        String urlString = url.toString();
        if (urlString.startsWith("jar:"))
        {
            // if the class is in a jar
            int marker = urlString.indexOf("!");
            if (marker != -1)
            {
                // we build a string like jar:file:/...
                manifestUrlString = urlString.substring(0, marker + 1) + "/META-INF/MANIFEST.MF";
            }
        }
        return manifestUrlString;
    }

    protected boolean waitForOngoingUpdate()
    {
        boolean start = true;

        // check for updates that were started by other launchers
        // (we might be running for the first time)
        boolean exists = false;
        File file = new File(fUpdateInfo.getAgentDirectory() + File.separator
            + KLauncherConstants.kUpdateMarkerFile);
        // This waits while another launcher's au.lock exists, but only until the marker is
        // kUpdateMarkerTimeout old, so a marker left by a killed JVM does not block the start. An
        // interrupt is restored and ends the wait.
        while (file.exists()
            && System.currentTimeMillis() - file.lastModified() < KLauncherConstants.kUpdateMarkerTimeout)
        {
            exists = true;

            try
            {
                // sleep for 100 ms before next check!
                Thread.sleep(KLauncherConstants.kSleepTime);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // if any update had taken place by other launchers when we weren't running
        // read latest launch properties and rebuild fUpdateInfo
        if (exists)
        {
            try
            {
                fUpdateInfo.cleanup();
                // Cleared before reloading so keys removed by the other launcher's update do not
                // stay behind.
                fLaunchProperties.clear();
                try (FileInputStream fistream = new FileInputStream(fLaunchPropertyFile))
                {
                    fLaunchProperties.load(fistream);
                }
                configureAgentUpdateInfo();
            }
            catch (Exception e)
            {
                start = false;
                fLogger
                    .severe("Failed to read launch properties after a new update by another launcher! "
                        + e.getMessage());
            }
        }

        return start;
    }

    private boolean createUpdateMarker()
    {
        boolean success = false;
        File file = new File(fUpdateInfo.getAgentDirectory() + File.separator
            + KLauncherConstants.kUpdateMarkerFile);
        // check if other launcher has already created the marker!
        if (!file.exists())
        {
            // create the update marker
            try
            {
                // createNewFile is atomic, so only one of several launchers racing after the
                // exists check can take the marker.
                if (file.createNewFile())
                {
                    success = true;
                    fUpdateMarkerCreated = true;
                }
            }
            catch (IOException e)
            {
                fLogger.warning("Failed to create update marker.");
            }
        }
        return success;
    }
    
    private boolean deleteUpdateMarker()
    {
        boolean success = false;
        File file = new File(fUpdateInfo.getAgentDirectory() + File.separator
            + KLauncherConstants.kUpdateMarkerFile);
        
        if (fUpdateMarkerCreated && file.exists())
        {
            if (file.delete())
            {
                success = true;
                fUpdateMarkerCreated = false;
            }
        }
        return success;
    }
}
