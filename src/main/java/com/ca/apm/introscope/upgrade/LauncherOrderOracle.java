package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;

/**
 * This class is responsible for the deciding if a launcher can proceed with startup/termination (depending on the ordering).<br/><br/>
 *
 */
public class LauncherOrderOracle  {
    private int fOrderLowerLimit;
    private int fOrderUpperLimit;
    private String fAgentDirectory;
    private String fAgentJarName;
    private String fAgentName;
    private int fLauncherOrder;

    /**
     * Constructor for the LauncherOrderOracle class.<br/><br/>
     * 
     * @param order The launcher order range, either "n" or "lower-upper"
     * @param agentDirectory Location of this agent's deployed files
     * @param agentJarName Name of this Agent's jar file
     * @param agentName The base name of the agent - without the order information
     * @param launcherOrder Current Agent's order
     * @throws LauncherException if an invalid format of the agent order had occurred
     */
    public LauncherOrderOracle(String order,
                               String agentDirectory,
                               String agentJarName,
                               String agentName,
                               int launcherOrder) throws LauncherException {
        parseOrder(order);
        fAgentDirectory = agentDirectory;
        fAgentJarName = agentJarName;
        fAgentName = agentName;
        fLauncherOrder = launcherOrder;
    }
    
    /**
     * This determines the upper and lower bounds of the agent's order.<br/><br/>
     * 
     * @param order The launcher order range, either "n" or "lower-upper"
     * @throws LauncherException if an invalid format of the agent order had occurred
     */
    private void parseOrder(String order) throws LauncherException {
        // "3" becomes 3..3 and "0-1" becomes 0..1. A negative value such as "-1" splits into two
        // tokens, and the empty first token makes parsing fail. The bounds are not checked to be
        // ordered.
        String tokens[] = order.split("-");
        if(tokens.length == 1) {
            try {
                fOrderLowerLimit = Integer.parseInt(tokens[0]);
                fOrderUpperLimit = Integer.parseInt(tokens[0]);        
            } catch (NumberFormatException e) {
                throw new LauncherException("Invalid format of agent launcher order.");
            }
        } else if(tokens.length == 2) {
            try {
                fOrderLowerLimit = Integer.parseInt(tokens[0]);
                fOrderUpperLimit = Integer.parseInt(tokens[1]);        
            } catch (NumberFormatException e) {
                throw new LauncherException("Invalid format of agent launcher order.");
            }
        } else {
            throw new LauncherException("Invalid format of agent launcher order.");
        }
    }
    
    /**
     * Determines if it's the turn for the current launcher to upgrade the agent / Only call if isUpdateRequested return true.<br/><br/>
     * 
     * @return true If the current launcher can execute the upgrade
     */
    public boolean isLauncherTurnToUpdate() {
        boolean success = false;

        // With no agent jar found, as when no file matches or the directory is missing, it is not
        // this launcher's turn, just as isLauncherTurnToStart finds.
        String latestAgentJar = checkForLatestAgentJar();
        if (latestAgentJar == null) {
            return success;
        }
        int latestAgentJarOrder = getOrderFromAgentJar(latestAgentJar);
        
        // The update is allowed when the newest jar is exactly one order above this launcher and
        // this launcher is in range. It is also allowed when the newest jar is this launcher's own
        // order and this launcher is the upper limit. Example: range 0-1, launcher 0, newest
        // Agent1.jar gives true.
        if(((latestAgentJarOrder - fLauncherOrder == 1) && 
            (fLauncherOrder >= fOrderLowerLimit && fLauncherOrder <= fOrderUpperLimit)) ||
           ((latestAgentJarOrder == fLauncherOrder) && 
            (fLauncherOrder >= fOrderLowerLimit && fLauncherOrder == fOrderUpperLimit))) {
            success = true;
        }
        
        return success;
    }
    
    /**
     * Determines if it's the turn for the current launcher to start the agent/ Only call if isUpdateRequested return true.<br/><br/>
     * 
     * @return true If the current launcher can perform the start up operation.
     */
    public boolean isLauncherTurnToStart() {
        boolean success = false;

        String latestAgentJar = checkForLatestAgentJar();
        // Only the launcher whose jar was modified most recently proceeds. The names are compared
        // case-insensitively.
        if(fAgentJarName.equalsIgnoreCase(latestAgentJar)) {
            success = true;
        }
            
        return success;
    }
    
    /**
     * Determines if it's the turn for the current launcher to copy-back the updated agent; currently always false.<br/><br/>
     * 
     * @return true If the current launcher can perform the copy-back operation.
     */
    public boolean isLauncherTurnToCopyBack() {
        boolean success = false;
        
        return success;
    }
    
    /**
     * Retrieves the latest agent jar based on the agent name (last modified date/time).<br/><br/>
     * 
     * @return The latest agent jar based on the agent name (last modified date/time)
     */
    private String checkForLatestAgentJar() {
        String latestAgentJar = null;
        
        File sourceDir = new File(fAgentDirectory);
        if(sourceDir.exists()) {
            FileFilter ff = new FileFilter() {
                public boolean accept(File pathname) {
                    boolean retValue = false;
                    if (pathname.isFile()) {
                        String name = pathname.getName().toLowerCase();
                        // The file name is lower-cased before comparing, so fAgentName has to be
                        // lower case to match.
                        if (name.startsWith(fAgentName)) {
                            retValue = true;
                        }
                    }
                    return retValue;
                }
            };
            
            long lastModified = 0L;
            
            // listFiles can return null on an I/O error even when the directory exists. The loop
            // does not check for that.
            File files[] = sourceDir.listFiles(ff);
            for(int i=0; i<files.length; i++) {
                // A strict comparison means the first file listed wins when timestamps are equal,
                // and listing order is not guaranteed.
                if(files[i].lastModified() > lastModified) {
                    latestAgentJar = files[i].getName();
                    lastModified = files[i].lastModified();
                }
            }
        }
        
        return latestAgentJar;
    }
    
    /**
     * Retrieves the order ID of the agent jar based on the given agent name (e.g. Agent3.jar would return order 3).<br/><br/>
     * 
     * @return The order ID of the agent jar based on the given agent name
     */
    private int getOrderFromAgentJar(String agentJar) {
        Matcher matcher = KLauncherConstants.sPattern.matcher(agentJar.trim());
        int order = 0;
        
        // An empty order group, as in "Agent.jar", makes parseInt throw, which yields order 0.
        if(matcher.matches() && 
           matcher.groupCount() == 3) { 
            String group = matcher.group(2);
            if (group != null) {
                try {
                    order = Integer.parseInt(group);
                } catch (NumberFormatException e) {
                    order = 0;
                }
            } 
        } 
        
        return order;
    }
}
