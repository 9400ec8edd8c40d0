package com.ca.apm.introscope.launch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.introscope.Jvm;
import com.ca.apm.introscope.upgrade.KLauncherConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a JVM with the built launcher jar as -javaagent on an agent folder that holds the stand-in
 * agent as Agent.jar.
 */
class CustomAgentLauncherIT
{
    private static final String kProfile = "IntroscopeAgent.profile";

    @TempDir
    Path fDir;

    @BeforeEach
    void layOutAgentFolder() throws Exception
    {
        Files.writeString(Files.createDirectories(fDir.resolve("core/config")).resolve(kProfile), "customer=1");
        for (String folder : new String[] { "core/ext", "update", "backup", "logs" })
        {
            Files.createDirectories(fDir.resolve(folder));
        }
        Files.copy(Jvm.kLauncherJar, fDir.resolve("launcher.jar"));
        Files.copy(Jvm.kStubsJar, fDir.resolve("Agent.jar"));
        writeProperties();
    }

    @Test
    void startsAgentWithoutUpdateAndWritesLauncherLog() throws Exception
    {
        writeProperties(KLauncherConstants.kLauncherLoggerFileKey + "=logs/launcher.log");

        String out = start(kProfile);

        assertTrue(out.contains("StandInAgent started with " + fDir.resolve("launch.properties") + ", profile "
            + fDir.resolve("core/config/" + kProfile)), out);
        assertTrue(Files.readString(fDir.resolve("logs/launcher.log")).contains("Agent started successfully"));
    }

    private String start(String profile) throws Exception
    {
        return Jvm.java(fDir, "-D" + KLauncherConstants.kAgentProfilePathKey + "=" + fDir.resolve("core/config/" + profile),
            "-javaagent:" + fDir.resolve("launcher.jar") + "=" + fDir.resolve("launch.properties"), "-version");
    }

    private void writeProperties(String... lines) throws Exception
    {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add(KLauncherConstants.kAgentPremainClassKey + "=standin.StandInAgent");
        Files.write(fDir.resolve("launch.properties"), all);
    }
}
