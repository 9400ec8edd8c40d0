package com.ca.apm.introscope.upgrade;

/**
 * Thrown when the launcher configuration cannot be used, such as an invalid launcher order.<br/><br/>
 *
 */
public class LauncherException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is chained.
     */
    public LauncherException(String message) {
        super(message);
    }
}
