/*
 * Runs the built shim jar as a -javaagent in a separate JVM on a temporary folder, and checks how
 * it swaps in updated jars and starts the main class named in launch.properties. Setup writes
 * launch.properties with two units, shim and agentLauncher, each with update, backup and current
 * folders and a file name. It also keeps the bytes of both current jars so that later assertions
 * can tell old from new. The tests check that main runs exactly once, whether updates are applied,
 * absent or rolled back.
 */
package com.ca.apm.introscope.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.introscope.Jvm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a JVM with the built shim jar as -javaagent; the agent launcher it calls is the
 * stand-in.
 */
class LauncherIT
{
    /**
     * This is the output prefix the assertions count; the bracketed text after it holds the launch
     * properties name as it was passed to -javaagent.
     */
    private static final String kStarted = "StandInAgentLauncher started with [";

    @TempDir
    Path fDir;

    private byte[] fOldShim;
    private byte[] fOldLauncher;

    @BeforeEach
    void layOutFolder() throws Exception
    {
        Files.createDirectories(fDir.resolve("update"));
        Files.createDirectories(fDir.resolve("backup"));
        Files.copy(Jvm.kShimJar, fDir.resolve("shim.jar"));
        // The current launcher jar gets an "old" marker, so its bytes differ from the "new" copies
        // placed in update.
        Jvm.jarWithMarker(Jvm.kStubsJar, fDir.resolve("launcher-core.jar"), "old");
        fOldShim = Files.readAllBytes(fDir.resolve("shim.jar"));
        fOldLauncher = Files.readAllBytes(fDir.resolve("launcher-core.jar"));

        List<String> lines = new ArrayList<>();
        for (String unit : new String[] { "shim", "agentLauncher" })
        {
            String prefix = "com.ca.apm.introscope.launch." + unit + ".";
            String file = unit.equals("shim") ? "shim.jar" : "launcher-core.jar";
            // With current=., both current jars sit directly in fDir, beside launch.properties.
            lines.addAll(List.of(prefix + "update=update", prefix + "backup=backup", prefix + "current=.",
                prefix + "updateFileName=" + file, prefix + "fileName=" + file));
        }
        lines.add("com.ca.apm.introscope.launch.agentLauncher.mainClassName=standin.StandInAgentLauncher");
        Files.write(fDir.resolve("launch.properties"), lines);
    }

    @Test
    void bothUpdatesAreSwappedInAndMainRunsOnce() throws Exception
    {
        Jvm.jarWithMarker(Jvm.kShimJar, fDir.resolve("update/shim.jar"), "new");
        Jvm.jarWithMarker(Jvm.kStubsJar, fDir.resolve("update/launcher-core.jar"), "new");
        byte[] newShim = Files.readAllBytes(fDir.resolve("update/shim.jar"));
        byte[] newLauncher = Files.readAllBytes(fDir.resolve("update/launcher-core.jar"));

        String out = start();

        assertEquals(1, Jvm.count(out, kStarted + fDir.resolve("launch.properties") + "]"), out);
        assertArrayEquals(newShim, Files.readAllBytes(fDir.resolve("shim.jar")));
        assertArrayEquals(newLauncher, Files.readAllBytes(fDir.resolve("launcher-core.jar")));
        assertArrayEquals(fOldShim, Files.readAllBytes(fDir.resolve("backup/shim.jar")));
        assertArrayEquals(fOldLauncher, Files.readAllBytes(fDir.resolve("backup/launcher-core.jar")));
        // Updates are moved rather than copied, so the update folder ends up empty, while the
        // replaced jars sit in backup.
        assertEquals(0, fDir.resolve("update").toFile().list().length);
    }

    @Test
    void withoutUpdatesMainRunsOnceFromCurrentFiles() throws Exception
    {
        String out = start();

        assertEquals(1, Jvm.count(out, kStarted), out);
        assertArrayEquals(fOldLauncher, Files.readAllBytes(fDir.resolve("launcher-core.jar")));
        // With no update files, nothing is backed up.
        assertEquals(0, fDir.resolve("backup").toFile().list().length);
    }

    @Test
    void bareLaunchPropertiesNameIsReadFromTheWorkingFolder() throws Exception
    {
        String out = Jvm.java(fDir, "-javaagent:shim.jar=launch.properties", "-version");

        assertEquals(1, Jvm.count(out, kStarted + "launch.properties]"), out);
    }

    @Test
    void failedLaunchAfterUpdateRestoresBothAndRunsOldMainOnce() throws Exception
    {
        Jvm.jarWithMarker(Jvm.kShimJar, fDir.resolve("update/shim.jar"), "new");
        // A text file in place of the launcher jar makes the launch after the swap fail, and both
        // units are then restored from backup.
        Files.writeString(fDir.resolve("update/launcher-core.jar"), "no jar");

        String out = start();

        assertTrue(out.contains("Launching with the old agent"), out);
        assertEquals(1, Jvm.count(out, kStarted), out);
        assertArrayEquals(fOldShim, Files.readAllBytes(fDir.resolve("shim.jar")));
        assertArrayEquals(fOldLauncher, Files.readAllBytes(fDir.resolve("launcher-core.jar")));
        // The bad update is still used up: it is gone from update, even though the old jar is
        // back.
        assertFalse(Files.exists(fDir.resolve("update/launcher-core.jar")));
    }

    private String start() throws Exception
    {
        // -version ends the JVM right after the agent has run.
        return Jvm.java(fDir, "-javaagent:" + fDir.resolve("shim.jar") + "=" + fDir.resolve("launch.properties"),
            "-version");
    }
}
