package com.ca.apm.introscope.upgrade;

import com.ca.apm.introscope.launch.AgentUpdateInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.logging.Logger;

/**
 * This class contains the algorithm used by a single-launcher configuration in this environment.<br/><br/>
 *
 */
public class SingleLauncherAlgorithm extends ALauncherAlgorithm  {
    
    /**
     * Constructor for the SingleLauncherAlgorithm class.<br/><br/>
     * 
     * @param agentArgs the agent arguments
     * @param inst the instrumentation instance
     * @param launchPropertyFile the launcher properties file
     * @param logger to write messages to
     * @throws FileNotFoundException if the avail profile (or any other relevant file) is not found
     * @throws IOException if the avail profile (or any other relevant file) cannot be accessed
     */
    public SingleLauncherAlgorithm(String agentArgs, 
                                   Instrumentation inst, 
                                   File launchPropertyFile,
                                   Logger logger) throws FileNotFoundException, IOException {
        super(agentArgs, inst, launchPropertyFile, logger);
    }

    /**
     * This is to determine if the agent jar file to be loaded should continue or not. (also the place to perform the update check & update in case of permanent-merge zip).<br/><br/>
     * 
     * @return true If the update operation will continue (either agent update not enabled, not necessary update, or after successfully updating), false otherwise
     */    
    @Override
    protected boolean onStart() {
        // This check comes before the wait, so a second launcher exits without blocking when the
        // agent is already running.
        boolean agentStarted = Boolean.parseBoolean(System.getProperty(KLauncherConstants.kAgentStartedKey, "false"));
        if(agentStarted) {
            return false;
        }
        
        //If there's an upgrade operation in progress, simply wait for it to finish
        if(waitForOngoingUpdate() == false) {
            return false;
        }
        
        // The agent starts unless an update was requested and returned FAILED_DONT_START. Both
        // successful and recoverable failures still start it.
        boolean success = true;
        
        AgentUpdateInfo info = getUpdateInfo();
        if (info.isRequestingUpdate()) {
            UpdateStatusType status = update(true);
            if(status == UpdateStatusType.FAILED_DONT_START) {
                success = false;
            }
        }
        
        return success; 
    }    
}
