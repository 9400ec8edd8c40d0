/*
 * Runs the built launcher.jar with -jar as the package command in a separate JVM, and checks the
 * upgrade.zip it writes into its working folder. The zip's upgrade/au.inf is read back, and the
 * whole zip is checked with InstallableUnit.validate.
 */
package com.ca.apm.introscope.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.introscope.Jvm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateInstallableUnitIT
{
    @TempDir
    Path fDir;

    @Test
    void packsFolderIntoUpgradeZipThatValidates() throws Exception
    {
        Path src = Files.createDirectories(fDir.resolve("src/core/ext"));
        Files.writeString(fDir.resolve("src/Agent.jar"), "jar");
        Files.writeString(src.resolve("x.sar"), "sar content");

        String out = Jvm.java(fDir, "-jar", Jvm.kLauncherJar.toString(), "name=Fix", "provider=Us",
            "version=1.1", "location=" + fDir.resolve("src"));

        Path zip = fDir.resolve("upgrade.zip");
        assertTrue(Files.isRegularFile(zip), out);
        try (ZipFile zipFile = new ZipFile(zip.toFile()))
        {
            // Entries are stored under upgrade/ in the zip, even though the source folder has
            // Agent.jar at its top.
            String auInf = new String(zipFile.getInputStream(zipFile.getEntry("upgrade/au.inf")).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(auInf.contains("installable.unit.name=Fix\n"), auInf);
            // The backreference \1 makes the name line and the size line share one unit number,
            // whichever number the command chose; "jar" is 3 bytes and "sar content" is 11.
            assertTrue(auInf.matches("(?s).*units\\.(\\d)\\.name=upgrade/Agent\\.jar\nunits\\.\\1\\.size=3\n.*"), auInf);
            assertTrue(auInf.matches("(?s).*units\\.(\\d)\\.name=upgrade/core/ext/x\\.sar\nunits\\.\\1\\.size=11\n.*"), auInf);
        }
        assertTrue(new InstallableUnit().validate(zip.toString()));
    }

    @Test
    void packsAFolderOfManyFiles() throws Exception
    {
        Path src = Files.createDirectories(fDir.resolve("src/core/ext"));
        // Forty files check that a long unit list still packs into a zip that validates.
        for (int i = 0; i < 40; i++)
        {
            Files.writeString(src.resolve(i + ".sar"), "sar");
        }

        String out = Jvm.java(fDir, "-jar", Jvm.kLauncherJar.toString(), "name=Fix", "provider=Us",
            "version=1.1", "location=" + fDir.resolve("src"));

        assertTrue(new InstallableUnit().validate(fDir.resolve("upgrade.zip").toString()), out);
    }

    @Test
    void missingNamePrintsUsageAndWritesNothing() throws Exception
    {
        Files.writeString(Files.createDirectories(fDir.resolve("src")).resolve("a.txt"), "a");

        String out = Jvm.java(fDir, "-jar", Jvm.kLauncherJar.toString(), "provider=Us", "version=1.1",
            "location=" + fDir.resolve("src"));

        // Without a name, the command prints the reason and its usage, and leaves no upgrade.zip
        // behind.
        assertTrue(out.contains("Missing name") && out.contains("Usage:"), out);
        assertFalse(Files.exists(fDir.resolve("upgrade.zip")));
    }
}
