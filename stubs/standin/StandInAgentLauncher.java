/*
 * Stand-in for the agent launcher, an outside product that can't be had here. Launcher calls its
 * main through the launch.properties key ending in agentLauncher.mainClassName; it only reports
 * what it was given.
 */
package standin;

import java.util.Arrays;

public class StandInAgentLauncher
{
    public static void main(String[] args)
    {
        System.out.println("StandInAgentLauncher started with " + Arrays.toString(args));
    }
}
