package com.ca.apm.introscope.upgrade;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The launch properties of an agent, written back when an upgrade moves the agent to a new core.<br/><br/>
 *
 */
public class LaunchProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * Writes the properties and closes the stream.<br/><br/>
     * 
     * @param out the stream to write to
     * @throws IOException if the properties cannot be written
     */
    public void store(OutputStream out) throws IOException {
        try {
            // The null comment still leaves the date line that Properties.store writes, so each
            // store changes the file's bytes.
            store(out, null);
        } finally {
            // The stream is closed even when writing fails; callers must not use it again.
            out.close();
        }
    }
}
