/*
 * Acts as a java.lang.instrument premain entry point that reads a semicolon-separated argument
 * string whose first item names a properties file, then may swap in updated shim and
 * agent-launcher files before handing control to a launcher class. The static launchArgs is filled
 * from that file before the two builders turn its keys into AUpdateInfo objects, with paths
 * resolved against the file's folder. executeUpdateBackup backs up and copies each requested
 * update. safeLaunchAgent loads the configured class through the AUpdateInfo's class loader and
 * calls its main, and a failed launch after an update restores both backups.
 */
package com.ca.apm.introscope.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Launches the Java Agent.
 */
public class Launcher
{
    /**
     * Set only when premain receives non-null arguments; it stays null otherwise.
     */
    public static Instrumentation kInstrumentation;

    /**
     * Filled once by premain from the launch properties file; both update-info builders and
     * safeLaunchAgent read their keys from it, so it must be loaded before they run.
     */
    public static final Properties launchArgs = new Properties();

    /**
     * Replaced on each safeLaunchAgent call once launcherInfo yields a loader, even if loading or
     * calling the class then fails; volatile so other threads see the latest assignment.
     */
    public static volatile URLClassLoader agentClassLoader;

    // launch the agent
    public static boolean launchAgent = true;
        
    /**
     * The separator is a regular expression, and String.split drops trailing empty items, so
     * "a;b;" gives two items.
     */
    private static String[] parseArg(String agentArg, String regex)
    {
        return agentArg.split(regex);        
    }

    public static void premain(String agentArgs, Instrumentation inst) throws ClassNotFoundException,
        IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchMethodException,
        FileNotFoundException, IOException
    {
        System.out.println("Doing premain: " + agentArgs);
        
        if (agentArgs == null)
        {
            System.out.println("***** Cannot start agent without arguments. Agent will not start.");
            return;
        }
        
        System.out.println("Storing Instrumentation");
        kInstrumentation = inst;
        
        // For "conf/launch.properties;x" args is {"conf/launch.properties", "x"}; the whole array,
        // including the properties path, is later passed to the launcher's main.
        String[] args = parseArg(agentArgs, ";");
        for (int i=0; i < args.length; i++)
        {
            System.out.println(args[i]);
        }
        
        // load launch properties file, given as first command line argument. It is made absolute
        // so that a bare file name still has a parent folder to resolve paths against.
        File launchProperties = new File(args[0]).getAbsoluteFile();
        if (!launchProperties.exists())
        {
            System.out.println("***** Cannot find file launch.properties at " + args[0] + ". Agent will not start.");
            return;
        }

        try (FileInputStream fistream = new FileInputStream(launchProperties))
        {
            launchArgs.load(fistream);
        }

        AUpdateInfo shimInfo = getShimUpdateInfo(launchProperties);

        AUpdateInfo launcherInfo = getAgentLauncherUpdateInfo(launchProperties);

        // The && short-circuits: when the shim is not requesting an update, or its update fails,
        // the agent launcher's update is never attempted and updated stays false.
        boolean updated = executeUpdateBackup(shimInfo) && executeUpdateBackup(launcherInfo);
        if (updated && launchAgent && !safeLaunchAgent(launcherInfo, args))
        {
            // agent launch has failed after the update, restore the backups
            shimInfo.restoreBackup();
            launcherInfo.restoreBackup();

            // With both backups restored, a shim that still reports a pending update stops the
            // start; otherwise the old launcher gets one more try.
            if (shimInfo.isRequestingUpdate())
            {
                System.out.println("**** The update did not succeded. The agent will not load");
            }
            else
            {
                System.out.println("**** The update did not succeded. Launching with the old agent");

                if (!safeLaunchAgent(launcherInfo, args))
                {
                    System.out.println("**** Irreparable exception in configuration");
                }
            }
        }

        // After an update the agent launcher has already been run above, whatever the outcome.
        if (launchAgent && !updated)
        {
            safeLaunchAgent(launcherInfo, args);
        }
    }

    /**
     * Returns true only when an update is requested and both the backup and the copy succeed. A
     * failed backup returns false without restoring; a failed copy restores the backup, and if
     * that restore also fails, launchAgent is cleared so premain launches nothing.
     */
    private static boolean executeUpdateBackup(AUpdateInfo updateInfo)
    {
        if (updateInfo.isRequestingUpdate())
        {
            System.out.println("***** " + updateInfo.fileName + " is requesting an update");

            if (updateInfo.backupCurrent())
            {
                if (updateInfo.copyUpdate())
                {
                    System.out.println("***** " + updateInfo.fileName + " backed up successfully");
                    return true;
                }
                else
                {
                    if (updateInfo.restoreBackup())
                    {
                        System.out.println("***** " + updateInfo.fileName + " restored backed up successfully");
                    }
                    else
                    {
                        System.out.println("***** " + updateInfo.fileName + " is in unrecoverable state");
                        launchAgent = false;
                    }
                }
            }
        }

        return false;
    }

    private static boolean safeLaunchAgent(AUpdateInfo launcherInfo, String[] args)
    {
        boolean result = false;
        try
        {
            agentClassLoader = launcherInfo.getClassLoader();

            String launchClassName = launchArgs
                .getProperty("com.ca.apm.introscope.launch.agentLauncher.mainClassName");
            Class agentLaunchClass = agentClassLoader.loadClass(launchClassName);

            // invoke the launcher's main method
            Method m = agentLaunchClass.getMethod("main", String[].class);
            // args is wrapped in an Object[] so invoke passes the whole String[] as main's single
            // parameter instead of spreading its items as separate arguments.
            m.invoke(null, new Object[]
            { args });

            return true;
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown so thread stopping still propagates; every other Throwable,
            // including an InvocationTargetException from main, is printed and reported as false.
            throw td;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return result;
    }

    private static AUpdateInfo getShimUpdateInfo(File basePropertyFile) throws IOException
    {
        // Each path is the canonical folder of the launch properties file plus a name from
        // launchArgs; e.g. folder /opt/agent and shim.update "update" give /opt/agent/update.
        String updatePath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator
            + launchArgs.getProperty("com.ca.apm.introscope.launch.shim.update");
        String backupPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator
            + launchArgs.getProperty("com.ca.apm.introscope.launch.shim.backup");
        String currentPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator
            + launchArgs.getProperty("com.ca.apm.introscope.launch.shim.current");

        String updateFileName = launchArgs
            .getProperty("com.ca.apm.introscope.launch.shim.updateFileName");

        String fileName = launchArgs.getProperty("com.ca.apm.introscope.launch.shim.fileName");

        // The shim passes null in the OSGi file name slot, which only the agent launcher fills.
        AUpdateInfo result = new AUpdateInfo(currentPath, updatePath, backupPath, updateFileName,
            fileName, null);

        return result;
    }

    private static AUpdateInfo getAgentLauncherUpdateInfo(File basePropertyFile) throws IOException
    {
        String updatePath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator
            + launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.update");
        String backupPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator
            + launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.backup");
        String currentPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator
            + launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.current");

        String updateFileName = launchArgs
            .getProperty("com.ca.apm.introscope.launch.agentLauncher.updateFileName");
        String fileName = launchArgs
            .getProperty("com.ca.apm.introscope.launch.agentLauncher.fileName");
        String osgiFileName = launchArgs
            .getProperty("com.ca.apm.introscope.launch.agentLauncher.osgiFileName");

        AUpdateInfo result = new AUpdateInfo(currentPath, updatePath, backupPath, updateFileName,
            fileName, osgiFileName);

        return result;
    }
}
