/*
 * Builds an upgrade archive from the command line. It reads name=, provider=, version= and
 * location= arguments, checks that each one is present and that location is an existing directory,
 * then passes them to InstallableUnit.create. main prints the usage text when there are no
 * arguments or the first argument is "usage". Any parse or validation problem prints a message and
 * the usage text, then ends the JVM through System.exit(0). Parameter keys are matched
 * case-insensitively, and a repeated key keeps its last value.
 */
package com.ca.apm.introscope.upgrade;

import java.io.File;

/**
 * Create an installable unit for upgrades. 
 */
public class CreateInstallableUnit {

    /**
     * Platform line separator, so the usage text breaks lines in the local convention.
     */
    public static final String kLine = System.getProperty("line.separator");
    public static final String kTab = "    ";
    
    public static final String kNameParam      = "name";
    public static final String kProviderParam  = "provider";
    public static final String kVersionParam   = "version";
    public static final String kLocationParam  = "location";
    
    private static void usage() {
        StringBuffer usageBuffer = new StringBuffer();
        usageBuffer.append(kLine + kLine + 
                "Usage: java -jar CreateIU.jar name=<name> provider=<provider> version=<version> location=<location>");
        usageBuffer.append(kLine + kLine + "Where:")
            .append(kLine + kTab + kTab + "name=<name>           informative description/name about the installable ")
            .append(kLine + kTab + kTab + "                      unit that is being created")
            .append(kLine + kTab + kTab + "provider=<provider>   provider of the upgrade")
            .append(kLine + kTab + kTab + "version=<version>     upgrade version number")
            .append(kLine + kTab + kTab + "location=<location>   location of the directory containing contents ")
            .append(kLine + kTab + kTab + "                      including core/config and core/ext sub-directories"); 
        usageBuffer.append(kLine + kLine + "Example:" + kLine + "java -jar CreateIU.jar name=\"Patch for Memory Leak\" " +
        			"provider=\"Example Provider\" version=1.0 location=\"C:/mydir\"");
        System.out.println(usageBuffer);
    }
    
    private static void create(String[] args) {
        String name = null;
        String provider = null;
        String version = null;
        String location = null;
        
        for (String arg : args) {
            // split has no limit, so a value that contains '=' gives more than two tokens and is
            // rejected, e.g. "name=a=b" gives ["name","a","b"]. Trailing empty strings are
            // dropped, so "name=" gives ["name"] and is rejected too.
            String[] tokens = arg.split("=");
            if (tokens.length != 2) {
                System.out.println("Invalid parameter: " + arg);
                usage();
                System.exit(0);
            }
            
            if (kNameParam.equalsIgnoreCase(tokens[0])) {
                name = tokens[1];
            } else if (kProviderParam.equalsIgnoreCase(tokens[0])) {
                provider = tokens[1];
            } else if (kVersionParam.equalsIgnoreCase(tokens[0])) {
                version = tokens[1];
            } else if (kLocationParam.equalsIgnoreCase(tokens[0])) {
                location = tokens[1];
            } else {
                System.out.println("Invalid parameter: " + arg);
                usage();
                System.exit(0);
            }
        }
        
        // The checks run in a fixed order, so only the first missing parameter is reported before
        // the program exits.
        if (name == null) {
            System.out.println("Missing name");
            usage();
            System.exit(0);
        }
        if (provider == null) {
            System.out.println("Missing provider");
            usage();
            System.exit(0);
        }
        if (version == null) {
            System.out.println("Missing version");
            usage();
            System.exit(0);
        }
        if (location == null) {
            System.out.println("Missing location");
            usage();
            System.exit(0);
        } else {
            // InstallableUnit.create checks the location again and also rejects a tree that holds
            // no regular files.
            File locationDir = new File(location);
            if (!locationDir.exists() || !locationDir.isDirectory()) {
                System.out.println("Invalid location: " + location);
                usage();
                System.exit(0);
            }
        }
        
        // Go ahead and create the installable unit
        InstallableUnit unit = new InstallableUnit();
        // create reports its own failures on the console and returns nothing, so this command
        // cannot tell whether the archive was written.
        unit.create(name, provider, version, location);
    }
    
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
	    // The "usage" match is case-sensitive, unlike the parameter keys; any other first argument
	    // goes through full parsing.
	    if (args.length == 0 || (args[0] != null && args[0].equals("usage"))) {
	        usage();
	    } else {
	        // Create the installable unit
	        create(args);
	    }
	}
}
