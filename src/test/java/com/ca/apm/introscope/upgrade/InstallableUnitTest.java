/*
 * Checks InstallableUnit against small zips built in a temporary directory: unzip must extract
 * every entry, report only the profiles from the config folder, and refuse entries that escape the
 * target. validate must reject packages whose metadata is missing or malformed.
 */
package com.ca.apm.introscope.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.apm.introscope.Jvm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallableUnitTest
{
    @TempDir
    Path fDir;

    private String zip(String... namesAndContents) throws IOException
    {
        Path zip = fDir.resolve("upgrade.zip");
        Jvm.zip(zip, namesAndContents);
        return zip.toString();
    }

    @Test
    void unzipReturnsTheNamesOfTheConfigProfiles() throws Exception
    {
        String zip = zip("upgrade/core/config/IntroscopeAgent.profile", "p", "upgrade/core/config/Other.profile", "o",
            "upgrade/core/ext/x.profile", "x");

        Set<String> profiles = new InstallableUnit().unzip(zip, fDir.resolve("out").toString());

        assertEquals(Set.of("IntroscopeAgent.profile", "Other.profile"), profiles);
        // The ext profile is left out of the returned set, yet it must still be extracted with its
        // content.
        assertEquals("x", Files.readString(fDir.resolve("out/upgrade/core/ext/x.profile")));
    }

    @Test
    void unzipRefusesAnEntryOutsideTheTarget() throws Exception
    {
        // Resolved from a/out, upgrade/.. returns to a/out and the second .. reaches a, so the
        // entry would land at a/evil.txt, which the last assertion checks was never written.
        String zip = zip("upgrade/../../evil.txt", "evil");

        assertThrows(IOException.class, () -> new InstallableUnit().unzip(zip, fDir.resolve("a/out").toString()));
        assertFalse(Files.exists(fDir.resolve("a/evil.txt")));
    }

    @Test
    void validateRefusesAPackageWithoutUsableMetadata() throws Exception
    {
        assertFalse(new InstallableUnit().validate(zip("upgrade/a.sar", "a")));
        assertFalse(new InstallableUnit().validate(zip("upgrade/a.sar", "a", "upgrade/au.inf",
            "units.1.name=upgrade/a.sar\nunits.1.size=1\nbroken line\n")));
    }
}
