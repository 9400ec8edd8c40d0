/*
 * Checks how LauncherOrderOracle decides whether it is a launcher's turn to update or to start. It
 * uses an order range such as "0-1", the launcher's own order and the modification times of jars
 * in a directory. Each test writes its jars with rising timestamps before building one oracle per
 * case.
 */
package com.ca.apm.introscope.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherOrderOracleTest
{
    @TempDir
    Path fDir;

    private LauncherOrderOracle oracle(String order, String jarName, int launcherOrder) throws LauncherException
    {
        return new LauncherOrderOracle(order, fDir.toString(), jarName, "agent", launcherOrder);
    }

    /**
     * Writes the jars, each one newer than the one before.
     */
    private void jars(String... names) throws Exception
    {
        long time = 1_000_000_000_000L;
        for (String name : names)
        {
            time += 60_000;
            // The result is asserted because a filesystem that ignored setLastModified would leave
            // the jars without the intended newest-last ordering.
            assertTrue(Files.createFile(fDir.resolve(name)).toFile().setLastModified(time));
        }
    }

    @Test
    void refusesOrdersItCannotParse()
    {
        for (String order : new String[] { "x", "-1", "1-x", "0-1-2" })
        {
            // The order string is the failure message, so a failing case names itself.
            assertThrows(LauncherException.class, () -> oracle(order, "Agent.jar", 0), order);
        }
    }

    @Test
    void updateIsForTheLauncherBelowTheNewestJarOrForTheUpperLimit() throws Exception
    {
        jars("Agent.jar", "Agent1.jar");

        assertTrue(oracle("0-1", "Agent.jar", 0).isLauncherTurnToUpdate());
        assertTrue(oracle("0-1", "Agent1.jar", 1).isLauncherTurnToUpdate());
        assertFalse(oracle("1-2", "Agent.jar", 0).isLauncherTurnToUpdate());
        assertFalse(oracle("0-2", "Agent1.jar", 1).isLauncherTurnToUpdate());
    }

    @Test
    void singleJarUpdatesOnlyWhenItsOrderIsTheUpperLimit() throws Exception
    {
        jars("Agent.jar");

        // With one jar, order 0 may update when the range "0" tops out at 0, but not when "0-1"
        // tops out at 1.
        assertTrue(oracle("0", "Agent.jar", 0).isLauncherTurnToUpdate());
        assertFalse(oracle("0-1", "Agent.jar", 0).isLauncherTurnToUpdate());
    }

    @Test
    void withoutAnAgentJarItIsNoLaunchersTurn() throws Exception
    {
        jars("launcher.jar");

        assertFalse(oracle("0", "Agent.jar", 0).isLauncherTurnToUpdate());
        assertFalse(oracle("0", "Agent.jar", 0).isLauncherTurnToStart());
        assertFalse(new LauncherOrderOracle("0", fDir.resolve("missing").toString(), "Agent.jar", "agent", 0)
            .isLauncherTurnToUpdate());
    }

    @Test
    void startIsForTheNewestJar() throws Exception
    {
        // launcher.jar is newest but is not an agent jar, so agent.JAR is expected to count as the
        // newest and, despite its case, to match Agent.jar below.
        jars("Agent1.jar", "agent.JAR", "launcher.jar");

        assertTrue(oracle("0-1", "Agent.jar", 0).isLauncherTurnToStart());
        assertFalse(oracle("0-1", "Agent1.jar", 1).isLauncherTurnToStart());
    }
}
