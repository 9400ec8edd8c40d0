/*
 * Tests InstallableUnitMetadata in-process: parsing au.inf lines one at a time with addEntry,
 * reading the header, and matching the declared units against a list of name and size pairs with
 * validate. It also covers finding agent jars and writing the metadata with toString and reading
 * it back.
 */
package com.ca.apm.introscope.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class InstallableUnitMetadataTest
{
    private static InstallableUnitMetadata.Unit unit(String name, long size)
    {
        return new InstallableUnitMetadata.Unit(name, size);
    }

    @Test
    void readsHeaderAndUnitsInEitherOrder()
    {
        InstallableUnitMetadata metadata = new InstallableUnitMetadata();
        // Keys are matched without regard to case, and a unit's size line may come before its name
        // line.
        for (String line : new String[] { "installable.unit.name=Fix", "INSTALLABLE.UNIT.VERSION=2.0",
            "units.1.size=5", "units.1.name=upgrade/core/ext/a.sar", "units.2.name=upgrade/Agent.jar",
            "units.2.size=7", "units.3.name=upgrade/core/ext/Agent.jar", "units.3.size=1" })
        {
            assertTrue(metadata.addEntry(line), line);
        }

        assertEquals("Fix", metadata.getName());
        assertEquals("2.0", metadata.getVersion());
        assertTrue(metadata.validate(List.of(unit("upgrade/core/ext/a.sar", 5), unit("upgrade/Agent.jar", 7),
            unit("upgrade/core/ext/Agent.jar", 1))));
        // Only an agent jar at the top of the upgrade counts, whatever its case.
        assertTrue(metadata.hasAgentJar("AGENT.jar"));
        assertFalse(metadata.hasAgentJar("core/ext/Agent.jar"));
    }

    @Test
    void refusesLinesItCannotParse()
    {
        // Each of these lines is refused: an empty line, no =, two =, a non-numeric size, an
        // unknown key prefix, and a unit key without a field.
        for (String line : new String[] { "", "no separator", "a=b=c", "units.1.size=big", "other.1.name=x",
            "units.1=x" })
        {
            assertFalse(new InstallableUnitMetadata().addEntry(line), line);
        }
    }

    @Test
    void validatesOnlyTheSameNamesAndSizes()
    {
        InstallableUnitMetadata metadata = new InstallableUnitMetadata("Fix", "Us", "1");
        metadata.addUnit("upgrade/a", 1);
        metadata.addUnit("upgrade/b", 2);

        // The order of the list does not matter, but a different size, a different name or a
        // missing unit makes validation fail.
        assertTrue(metadata.validate(List.of(unit("upgrade/b", 2), unit("upgrade/a", 1))));
        assertFalse(metadata.validate(List.of(unit("upgrade/a", 1), unit("upgrade/b", 3))));
        assertFalse(metadata.validate(List.of(unit("upgrade/a", 1), unit("upgrade/c", 2))));
        assertFalse(metadata.validate(List.of(unit("upgrade/a", 1))));
        // Metadata with no units does not validate, even against an empty list.
        assertFalse(new InstallableUnitMetadata().validate(List.of()));
    }

    @Test
    void writtenMetadataReadsBack()
    {
        InstallableUnitMetadata written = new InstallableUnitMetadata("Fix", "Us", "1");
        written.addUnit("upgrade/Agent.jar", 10);
        written.addUnit("upgrade/core/ext/a.sar", 20);

        InstallableUnitMetadata read = new InstallableUnitMetadata();
        // toString output splits into newline-separated lines, and addEntry accepts each of them
        // in turn.
        for (String line : written.toString().split("\n"))
        {
            assertTrue(read.addEntry(line), line);
        }

        assertEquals(written.getXmlFormattedMetadata(), read.getXmlFormattedMetadata());
        assertTrue(read.validate(List.of(unit("upgrade/Agent.jar", 10), unit("upgrade/core/ext/a.sar", 20))));
        // hasAgentJars is true after the round trip, with upgrade/Agent.jar among the units.
        assertTrue(read.hasAgentJars());
    }
}
