package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class is responsible for the configuration (if any) for the launcher logger.<br/>
 * The purpose of this logger is to debug issues in the launcher itself.<br/><br/>
 * 
 *
 */
public class LauncherLogger {
    private static FileHandler sFileTxt;
    private static SimpleFormatter sFormatterTxt;
    
    /**
     * Sets up the launcher logger.<br/>
     * A FileHandler will be used to write log information into the file.<br/><br/>
     * 
     * @param logger The configurable logger.
     * @param currentPath The current path of the launcher agent
     * @param launchProperties The launcher properties holding the log file and level
     * @throws IOException if a the log file cannot be created 
     */
    public static void setup(Logger logger, 
                             String currentPath, 
                             Properties launchProperties) throws IOException {
        // With no file key set, no handler is added and output only goes to the handlers the
        // logger already has.
        String fileName = launchProperties.getProperty(KLauncherConstants.kLauncherLoggerFileKey);
        String levelStr = 
            launchProperties.getProperty(KLauncherConstants.kLauncherLoggerLevelKey,
                                         KLauncherConstants.kDefaultLoggerLevel);

        // Unknown or misspelled values fall back to INFO instead of failing.
        Level level = getLevel(levelStr);
        logger.setLevel(level);
        
        if(fileName != null) {
            // The handler is kept in a static field. Calling setup again replaces the reference
            // but leaves the earlier handler attached to its logger.
            sFileTxt = new FileHandler(getFilePath(currentPath, fileName));
            sFormatterTxt = new SimpleFormatter();
            sFileTxt.setFormatter(sFormatterTxt);
            logger.addHandler(sFileTxt);
        }
    }
    
    /**
     * Retrieves the level of the logging to perform.<br/><br/>
     * 
     * @param level either INFO, SEVERE, WARNING or ALL/DEBUG
     * @return The instance of the Level class based on the given string value
     */
    private static Level getLevel(String level) {
        // The default also covers a null level string, since equalsIgnoreCase(null) returns false.
        Level retLevel = Level.INFO;
        if("INFO".equalsIgnoreCase(level)) {
            retLevel = Level.INFO;
        } else if("SEVERE".equalsIgnoreCase(level)) {
            retLevel = Level.SEVERE;
        } else if("WARNING".equalsIgnoreCase(level)) {
            retLevel = Level.WARNING;
        } else if("ALL".equalsIgnoreCase(level) || "DEBUG".equalsIgnoreCase(level)) {
            retLevel = Level.ALL;
        } 
        
        return retLevel;
    }
    
    /**
     * Retrieves the file path, if needed the current path will be used to get the path of the file.<br/><br/>
     * 
     * @param relativeDir The current path of the launcher agent
     * @param filePath The log file path
     * @return The logger's file path
     * @throws IOException if the canonical path cannot be resolved
     */
    private static String getFilePath(String relativeDir, String filePath) throws IOException {
        String canonicalPath = filePath;
        File file = new File(filePath);
        // Absolute paths are returned exactly as given. Only relative paths are resolved against
        // the launcher directory and made canonical.
        if(!file.isAbsolute()) {
            file = new File(relativeDir, filePath);
            canonicalPath = file.getCanonicalPath();
        }

        return canonicalPath;
    }
}
