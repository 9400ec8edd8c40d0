package com.ca.apm.introscope.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Buffers messages in memory and, on save, writes them into the status log file wrapped in one
 * update-status block.
 */
public class UpgradeStatusLogger {
    private String fLogPath;
    private List<String> fLogList;

    /**
     * Constructor for the UpgradeStatusLogger class.<br/><br/>
     * 
     * @param logPath The path of the log file.
     * @throws IOException if the log file cannot be created
     */
    public UpgradeStatusLogger(String logPath) throws IOException {
        fLogPath = logPath;
        
        //create log file if it doesn't exist
        File logFile = new File(fLogPath);
        if(!logFile.exists()) {
            // Creating the file here guarantees that save can open it for reading. A missing
            // parent directory makes createNewFile throw IOException.
            if(logFile.createNewFile() == false) {
                throw new IOException("Failed to create update status log file");
            }
        }
        
        fLogList = new ArrayList<String>();
    }
    
    /**
     * Logs the given message.<br/><br/>
     * 
     * @param msg the message to log
     */
    public void log(String msg) {
        // Nothing is written until save is called.
        fLogList.add(msg);
    }
    
    /**
     * Updates the log file with the most recent log list.<br/><br/>
     * 
     * @param status whether the upgrade succeeded
     * @param logPath The path of an additional copy of the log file, or null for none.
     * @throws IOException if an error occurs while accessing the file
     */
    public void save(boolean status, String logPath) throws IOException {
        BufferedReader reader = null;
        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;
        
        try {
            reader = new BufferedReader(new FileReader(fLogPath));        
            String line = null;
            // Existing file contents are appended after this run's messages. Each save wraps the
            // old contents in a new outer block, so the blocks nest.
            while((line = reader.readLine()) != null) {
                fLogList.add(line);
            }
            
            StringBuilder strBldr = new StringBuilder();
            String newLine = System.getProperty("line.separator");

            strBldr.append("<update-status>").append(newLine);
            //report the corresponding status
            if(status) {
                // Date.toString uses the platform default time zone.
                strBldr.append("\t<status>").append("Agent upgraded successfully on " + new Date() + ".</status>").append(newLine);
            } else {
                strBldr.append("\t<status>").append("Agent upgrade attempt on " + new Date() + " was unsuccessful.</status>").append(newLine);
            }
            
            for(String log : fLogList) {
                strBldr.append(log).append(newLine);
            }
            strBldr.append("</update-status>");
            
            // FileWriter truncates the file, which is safe only because its whole content was read
            // into fLogList first.
            writer = new FileWriter(fLogPath);
            bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(strBldr.toString());
            
            bufferedWriter.flush();
            bufferedWriter.close();
            
            //create a separate copy of the log file
            if (logPath != null) {
                // The copy is made after the main file is flushed and closed, so it holds the
                // complete new content.
                FileUtils.copyFile(new File(fLogPath), new File(logPath));          
            }
            
        } finally {
            // The buffer is cleared even on failure, so messages from a failed save are lost and
            // never written twice.
            fLogList.clear();
            
            if(reader != null) {
                try { 
                   reader.close();
                } catch(IOException e) {
                }
            }
            
            if(bufferedWriter != null) {
                try { 
                   // Closing again after the normal close is harmless. Writer close calls after
                   // the first have no effect.
                   bufferedWriter.close();
                } catch(IOException e) {
                }
            }
            
            if(writer != null) {
                try { 
                   writer.close();
                } catch(IOException e) {
                }
            }
        }
    }
}
