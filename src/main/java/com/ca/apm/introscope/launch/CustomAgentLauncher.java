/*
 * Java agent entry point that loads launch.properties from the path in the first ';'-separated
 * agent argument and sets up logging from it. It then picks the multi- or single-launcher
 * algorithm from a property and starts it. A missing properties file stops startup with no
 * exception.
 */
package com.ca.apm.introscope.launch;

import com.ca.apm.introscope.upgrade.ALauncherAlgorithm;
import com.ca.apm.introscope.upgrade.KLauncherConstants;
import com.ca.apm.introscope.upgrade.LauncherLogger;
import com.ca.apm.introscope.upgrade.MultiLauncherAlgorithm;
import com.ca.apm.introscope.upgrade.SingleLauncherAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class CustomAgentLauncher
{
    private static Logger sLogger = Logger.getLogger(CustomAgentLauncher.class.getName());

    public static void premain(String agentArgs, Instrumentation inst) throws FileNotFoundException, IOException
    {
        sLogger.info("Starting launcher at " + new Date());

       // There may be other args
        String[] args = agentArgs.split(";");

        // First, set up the logging

        // Made absolute so that a bare file name still has a parent folder.
        File launchPropertyFile = new File(args[0]).getAbsoluteFile();
        if (!launchPropertyFile.exists())
        {
            sLogger.severe("Cannot find file launch.properties at " + args[0] + ". Agent will not start.");
            // Returns quietly, so the application runs without the agent.
            return;
        }
        Properties launchProperties = new Properties();
        FileInputStream fistream = null;
        try
        {
            fistream = new FileInputStream(launchPropertyFile);
            launchProperties.load(fistream);
            // Logging is configured relative to the canonical folder holding the properties file.
            LauncherLogger.setup(sLogger, launchPropertyFile.getParentFile().getCanonicalPath(), launchProperties);
        }
        catch (FileNotFoundException e)
        {
            sLogger.severe("Cannot open file launch.properties. Agent will not start.");
            // Rethrown so the failure propagates out of premain.
            throw e;
        }
        finally
        {
            if (fistream != null)
            {
                fistream.close();
            }
        }

        // Then, proceed to instantiate the Agent main class
        boolean multiLauncherEnabled = Boolean.parseBoolean(launchProperties.getProperty(KLauncherConstants.kMultiLauncherEnabledKey, KLauncherConstants.kDefaultMultiLauncherEnabled));

        ALauncherAlgorithm launcherAlgo = null;
        
        if (multiLauncherEnabled)
        {
            launcherAlgo = new MultiLauncherAlgorithm(agentArgs, inst, launchPropertyFile, sLogger);
        }
        else
        {
            launcherAlgo = new SingleLauncherAlgorithm(agentArgs, inst, launchPropertyFile, sLogger);
        }
        launcherAlgo.start();
    }

}
