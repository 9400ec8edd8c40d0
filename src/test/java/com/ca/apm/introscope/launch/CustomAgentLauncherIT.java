/*
 * Runs the built launcher.jar as a -javaagent in a separate JVM against a temporary agent folder,
 * then checks what that JVM prints and what it leaves on disk. Before each test the folder gets a
 * core/config profile, the ext, update, backup and logs folders, the launcher jar, and the stubs
 * jar as Agent.jar. Update packages are made by running the launcher jar's package command in a
 * second folder, and the zip is then moved into update. The tests cover a plain start, an upgrade
 * onto a new core, refused or failed upgrades that keep the old core, and the multi-launcher turn
 * check.
 */
package com.ca.apm.introscope.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.introscope.Jvm;
import com.ca.apm.introscope.upgrade.KLauncherConstants;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

    @TempDir
    Path fPackageDir;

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
        // With no arguments, only the premain class line is written; a test that needs more keys
        // calls writeProperties again, which rewrites the whole file.
        writeProperties();
    }

    @Test
    void startsAgentWithoutUpdateAndWritesLauncherLog() throws Exception
    {
        // The log path is relative, and the file ends up under fDir, where the assertion below
        // reads it.
        writeProperties(KLauncherConstants.kLauncherLoggerFileKey + "=logs/launcher.log");

        String out = start(kProfile);

        assertAgentStarted(out, fDir.resolve("core/config/" + kProfile));
        assertTrue(Files.readString(fDir.resolve("logs/launcher.log")).contains("Agent started successfully"));
    }

    @Test
    void updateBuildsNewCoreAndStartsAgentOnIt() throws Exception
    {
        Path upgradeJar = packageUpdate();

        String out = start(kProfile);

        Path newCore = newCore();
        // The upgrade's profile holds upgrade=1, but the new core keeps the customer's customer=1.
        assertEquals("customer=1", Files.readString(newCore.resolve("config/" + kProfile)));
        assertTrue(Files.isRegularFile(newCore.resolve("ext/x.sar")));
        // launch.properties is rewritten so that it names the new core by its folder name alone.
        assertEquals(newCore.getFileName().toString(),
            launchProperties().getProperty(KLauncherConstants.kAgentCoreRelativePathKey));
        // The packaged jar carries a marker entry, so byte equality shows that Agent.jar was
        // replaced by it rather than left as the stubs jar.
        assertArrayEquals(Files.readAllBytes(upgradeJar), Files.readAllBytes(fDir.resolve("Agent.jar")));
        assertFalse(Files.exists(fDir.resolve("update/upgrade.zip")));

        // The status log gets the success line plus the package's name, provider and version as
        // XML elements, and an identical copy is kept in the backup folder.
        String statusLog = Files.readString(fDir.resolve("logs/AgentUpgradeStatus.log"));
        assertTrue(statusLog.contains("Agent upgraded successfully"), statusLog);
        assertTrue(statusLog.contains("<name>Fix</name>") && statusLog.contains("<provider>Us</provider>")
            && statusLog.contains("<version>2.0</version>"), statusLog);
        assertEquals(statusLog, Files.readString(backupStatusLog()));

        String newProfile = newCore.resolve("config/" + kProfile).toString();
        // The launcher prints the validated profile and the new core's Agent.jar URL, together
        // with the result true.
        assertTrue(out.contains("validated " + newProfile + " from file:" + newCore.resolve("Agent.jar") + ": true"), out);
        assertAgentStarted(out, newProfile);
    }

    @Test
    void failedValidationRemovesNewCoreAndStartsOldOne() throws Exception
    {
        packageUpdate();
        byte[] properties = Files.readAllBytes(fDir.resolve("launch.properties"));

        // The test never creates the profile path given here, and the run then reports validation
        // false.
        String out = start("Missing.profile");

        assertTrue(out.contains("validated ") && out.contains(": false"), out);
        assertOldCoreKept(out, "Missing.profile");
        assertArrayEquals(properties, Files.readAllBytes(fDir.resolve("launch.properties")));
        assertArrayEquals(Files.readAllBytes(Jvm.kStubsJar), Files.readAllBytes(fDir.resolve("Agent.jar")));
    }

    @Test
    void damagedPackageIsRefusedAndOldCoreStarts() throws Exception
    {
        // au.inf claims 11 bytes for an Agent.jar entry whose text "0123456789" is 10 bytes, so
        // the sizes disagree and the package is refused.
        Jvm.zip(fDir.resolve("update/upgrade.zip"), "upgrade/Agent.jar", "0123456789", "upgrade/au.inf",
            "installable.unit.name=Bad\nunits.1.name=upgrade/Agent.jar\nunits.1.size=11\n");

        String out = start(kProfile);

        assertOldCoreKept(out, kProfile);
        assertTrue(Files.readString(backupStatusLog()).contains("<name>Bad</name>"));
    }

    @Test
    void disabledUpdateLeavesPackageAndStartsAgent() throws Exception
    {
        writeProperties(KLauncherConstants.kAgentUpdateEnabledKey + "=false");
        // The zip holds plain text, so the test passes only if the launcher never opens it while
        // updates are disabled.
        Files.writeString(fDir.resolve("update/upgrade.zip"), "not read");

        String out = start(kProfile);

        assertTrue(out.contains("StandInAgent started"), out);
        assertTrue(Files.exists(fDir.resolve("update/upgrade.zip")));
    }

    @Test
    void bareLaunchPropertiesNameIsReadFromTheWorkingFolder() throws Exception
    {
        // The bare launch.properties argument resolves against the JVM's working folder, which
        // Jvm.java sets to fDir; the printed name stays exactly as it was given.
        String out = Jvm.java(fDir, "-D" + KLauncherConstants.kAgentProfilePathKey + "=" + fDir.resolve("core/config/" + kProfile),
            "-javaagent:launcher.jar=launch.properties", "-version");

        assertTrue(out.contains("StandInAgent started with launch.properties, profile "
            + fDir.resolve("core/config/" + kProfile)), out);
    }

    @Test
    void markerLeftByAKilledJvmDoesNotHoldTheStart() throws Exception
    {
        File marker = Files.createFile(fDir.resolve("au.lock")).toFile();
        // The lock file is dated one minute past the launcher's marker timeout, and the agent
        // still starts.
        assertTrue(marker.setLastModified(System.currentTimeMillis() - KLauncherConstants.kUpdateMarkerTimeout - 60000));

        String out = start(kProfile);

        assertAgentStarted(out, fDir.resolve("core/config/" + kProfile));
    }

    @Test
    void multiLauncherInItsOrderUpdatesAndStartsAgent() throws Exception
    {
        // With the multi-launcher on and this launcher given order 0, the update is applied and
        // the agent starts on the new core.
        writeProperties(KLauncherConstants.kMultiLauncherEnabledKey + "=true", KLauncherConstants.kLauncherOrderKey + "=0");
        packageUpdate();

        String out = start(kProfile);

        assertAgentStarted(out, newCore().resolve("config/" + kProfile));
    }

    @Test
    void multiLauncherDoesNotStartWhenANewerAgentJarIsThere() throws Exception
    {
        writeProperties(KLauncherConstants.kMultiLauncherEnabledKey + "=true");
        Files.copy(Jvm.kStubsJar, fDir.resolve("Agent1.jar"));
        File oldJar = fDir.resolve("Agent.jar").toFile();
        // Agent.jar is made one minute older than Agent1.jar; with the multi-launcher on, this
        // launcher then refuses to start the agent.
        assertTrue(oldJar.setLastModified(fDir.resolve("Agent1.jar").toFile().lastModified() - 60000));

        String out = start(kProfile);

        assertTrue(out.contains("It's not this Launcher turn to start"), out);
        assertFalse(out.contains("StandInAgent started"), out);
    }

    private void assertOldCoreKept(String out, String profile) throws Exception
    {
        try (Stream<Path> files = Files.list(fDir))
        {
            // core.+ matches any name that starts with core and has more after it, so the original
            // core folder passes and any new core left behind fails the test.
            assertEquals(List.of(), files.filter(f -> f.getFileName().toString().matches("core.+"))
                .collect(Collectors.toList()));
        }
        assertTrue(Files.readString(fDir.resolve("logs/AgentUpgradeStatus.log")).contains("was unsuccessful"));
        assertAgentStarted(out, fDir.resolve("core/config/" + profile));
    }

    /**
     * Asserts that the stand-in agent started with the launch properties and the given profile.
     */
    private void assertAgentStarted(String out, Object profile)
    {
        assertTrue(out.contains("StandInAgent started with " + fDir.resolve("launch.properties") + ", profile "
            + profile), out);
    }

    /**
     * Makes update/upgrade.zip with the package command from a folder that holds an agent jar, a
     * profile and an extension; returns that agent jar.
     */
    private Path packageUpdate() throws Exception
    {
        Path src = fPackageDir.resolve("src");
        Files.writeString(Files.createDirectories(src.resolve("core/config")).resolve(kProfile), "upgrade=1");
        Files.writeString(Files.createDirectories(src.resolve("core/ext")).resolve("x.sar"), "sar");
        Jvm.jarWithMarker(Jvm.kStubsJar, src.resolve("Agent.jar"), "upgrade");
        // The package command takes name, provider, version and location as key=value arguments
        // and writes upgrade.zip into its working folder, fPackageDir.
        Jvm.java(fPackageDir, "-jar", Jvm.kLauncherJar.toString(), "name=Fix", "provider=Us", "version=2.0",
            "location=" + src);
        Files.move(fPackageDir.resolve("upgrade.zip"), fDir.resolve("update/upgrade.zip"));
        return src.resolve("Agent.jar");
    }

    private String start(String profile) throws Exception
    {
        // -version makes the JVM exit once the agent's premain has run, so each start covers only
        // the launch; the profile path is passed in as a system property.
        return Jvm.java(fDir, "-D" + KLauncherConstants.kAgentProfilePathKey + "=" + fDir.resolve("core/config/" + profile),
            "-javaagent:" + fDir.resolve("launcher.jar") + "=" + fDir.resolve("launch.properties"), "-version");
    }

    private void writeProperties(String... lines) throws Exception
    {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add(KLauncherConstants.kAgentPremainClassKey + "=standin.StandInAgent");
        Files.write(fDir.resolve("launch.properties"), all);
    }

    private Properties launchProperties() throws Exception
    {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(fDir.resolve("launch.properties")))
        {
            properties.load(in);
        }
        return properties;
    }

    private Path newCore() throws Exception
    {
        try (Stream<Path> files = Files.list(fDir))
        {
            // New core folders are named core followed by eight digits, an underscore and six
            // digits; if a run made none, orElseThrow fails the test.
            return files.filter(f -> f.getFileName().toString().matches("core\\d{8}_\\d{6}")).findFirst().orElseThrow();
        }
    }

    private Path backupStatusLog() throws Exception
    {
        try (Stream<Path> files = Files.list(fDir.resolve("backup")))
        {
            // Files.list has no set order, so this takes the first entry in backup and relies on
            // it being the only one.
            return files.findFirst().orElseThrow().resolve("AgentUpgradeStatus.log");
        }
    }
}
