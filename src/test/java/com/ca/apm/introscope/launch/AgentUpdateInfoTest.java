/*
 * Drives AgentUpdateInfo in-process through taking in an upgrade zip, backing up the current agent
 * and building a new core, then reads back the files left on disk. The temporary folder is laid
 * out like an agent home, and the assertions show which upgrade files replace the customer's files
 * and which customer files survive.
 */
package com.ca.apm.introscope.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.introscope.Jvm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentUpdateInfoTest
{
    @TempDir
    Path fDir;

    /**
     * Missing parent folders are created first, so a path such as core/config/rules.pbl can be
     * written into the empty temporary folder.
     */
    private void write(String path, String content) throws Exception
    {
        Path file = fDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    @Test
    void withoutProfileMergeTheUpgradeProfilesWinAndBakStaysBehind() throws Exception
    {
        write("Agent.jar", "old agent");
        write("core/config/IntroscopeAgent.profile", "customer");
        write("core/config/Other.profile", "customer");
        write("core/config/rules.pbl", "customer");
        write("core/bak/old.jar", "old");
        Files.createDirectories(fDir.resolve("backup"));
        // Each unit size in au.inf is the UTF-8 byte length of that entry's text: "new agent" is 9
        // bytes and "upgrade" is 7, so the package validates.
        Jvm.zip(Files.createDirectories(fDir.resolve("update")).resolve("upgrade.zip"), "upgrade/Agent.jar", "new agent",
            "upgrade/core/config/IntroscopeAgent.profile", "upgrade", "upgrade/core/config/rules.pbl", "upgrade",
            "upgrade/au.inf", "units.1.name=upgrade/Agent.jar\nunits.1.size=9\n"
                + "units.2.name=upgrade/core/config/IntroscopeAgent.profile\nunits.2.size=7\n"
                + "units.3.name=upgrade/core/config/rules.pbl\nunits.3.size=7\n");

        AgentUpdateInfo info = new AgentUpdateInfo(fDir.toString(), fDir.resolve("logs").toString(),
            fDir.resolve("core").toString(), fDir.resolve("update").toString(), fDir.resolve("backup").toString(),
            fDir.resolve("logs/AgentUpgradeStatus.log").toString(), "Agent.jar", "agent", 0, false, true, true);
        // The test runs the three steps in this order, and each one returns true on success; the
        // new core is then found through getNewCoreDirectory.
        assertTrue(info.moveAndValidateInstallableUnit());
        assertTrue(info.backupCurrent());
        assertTrue(info.createNewCore());

        Path newCore = Paths.get(info.getNewCoreDirectory());
        assertEquals("upgrade", Files.readString(newCore.resolve("config/IntroscopeAgent.profile")));
        // A profile that only the customer has is seeded from the upgrade's agent profile.
        assertEquals("upgrade", Files.readString(newCore.resolve("config/Other.profile")));
        // The upgrade ships a rules.pbl as well, yet the customer's copy is the one kept.
        assertEquals("customer", Files.readString(newCore.resolve("config/rules.pbl")));
        assertFalse(Files.exists(newCore.resolve("bak/old.jar")));
        assertEquals("new agent", Files.readString(newCore.resolve("Agent.jar")));
        // The replaced agent jar is kept under core/bak of the old core.
        assertEquals("old agent", Files.readString(fDir.resolve("core/bak/Agent.jar")));
    }
}
