/*
 * Stand-in for the monitored agent, an outside product that can't be had here. The launchers
 * start it through the launch.properties key ending in launch.agent.premainClass; it only reports
 * what it was given.
 */
package standin;

import java.io.File;
import java.lang.instrument.Instrumentation;

public class StandInAgent
{
    private static final String kAgentProfileKey = "com.wily.introscope.agentProfile";

    public static void premain(String agentArgs, Instrumentation inst)
    {
        System.out.println("StandInAgent started with " + agentArgs + ", profile "
            + System.getProperty(kAgentProfileKey));
    }

    /**
     * Accepts the new core when the profile that the agent-profile property names exists.
     */
    public static Boolean validate(String agentArgs, Instrumentation inst, String stagingConfigDir,
        String newConfigDir, String mergeRulesFile, String statusLog)
    {
        String profile = System.getProperty(kAgentProfileKey);
        boolean valid = profile != null && new File(profile).isFile();
        System.out.println("StandInAgent validated " + profile + " from "
            + StandInAgent.class.getProtectionDomain().getCodeSource().getLocation() + ": " + valid);
        return valid;
    }
}
