package com.ca.apm.introscope.upgrade;

import com.ca.apm.introscope.launch.AgentUpdateInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.logging.Logger;

/**
 * This class contains the algorithm used by a multi-launcher configuration.<br/><br/>
 *
 */
public class MultiLauncherAlgorithm extends ALauncherAlgorithm  {
    private LauncherOrderOracle fOracle;
    private boolean fPerformedUpdate;

    /**
     * Constructor for the MultiLauncherAlgorithm class.<br/><br/>
     * 
     * @param agentArgs the agent arguments
     * @param inst the instrumentation instance
     * @param launchPropertyFile the launcher properties file
     * @param logger to write messages to
     * @throws FileNotFoundException if the avail profile (or any other relevant file) is not found
     * @throws IOException if the avail profile (or any other relevant file) cannot be accessed
     */
    public MultiLauncherAlgorithm(String agentArgs, 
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
        boolean success = false;
        
        // Launchers in the same JVM coordinate through a system property, so once one has started
        // the agent, later ones stop here.
        boolean agentStarted = Boolean.parseBoolean(System.getProperty(KLauncherConstants.kAgentStartedKey, "false"));
        if(agentStarted) { //another launcher started the agent already
            return success;
        }
        
        AgentUpdateInfo info = getUpdateInfo();

        String orderRange = getProperty(KLauncherConstants.kLauncherOrderKey, KLauncherConstants.kDefaultLauncherOrder);
        try {
            fOracle = new LauncherOrderOracle(orderRange,
                                              info.getAgentDirectory(),
                                              getAgentJarName(),
                                              getAgentName(),
                                              getOrder());

            // The oracle is built before this wait so that its construction errors still reach the
            // LauncherException handler below.
            if(waitForOngoingUpdate() == false){
                return false;
            }
            
            if (info.isRequestingUpdate()) {
                if(fOracle.isLauncherTurnToUpdate() && info.isRequestingUpdate()) {
                    // Passing false here, unlike the single launcher's true, gives the
                    // multi-launcher variant of the update.
                    UpdateStatusType status = update(false);
                    // FAILED_BUT_CAN_START still starts the agent. fPerformedUpdate records that
                    // this launcher took the update path.
                    if (status == UpdateStatusType.SUCCESSFUL || status == UpdateStatusType.FAILED_BUT_CAN_START){
                        success = true;
                        fPerformedUpdate = success;
                    }
                }
            } else if(fOracle.isLauncherTurnToStart()) {
                success = true;
            }
        } catch (LauncherException e) {
            getLogger().warning(e.getMessage());
        }
        
        return success;
    }
    
    /**
     * Invoked upon shutdown hook execution.<br/><br/>
     */
    @Override
    protected void onShutdown() {
        super.onShutdown();
        // Currently this branch does nothing. isLauncherTurnToCopyBack always returns false.
        if(fPerformedUpdate &&
           fOracle != null) {
        }
    }
}
