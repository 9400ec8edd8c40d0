/*
 * Holds an installable unit's descriptive fields and its content files as Units of name and size,
 * and converts between that data and the key=value text stored in the archive. On the creation
 * side, the three-argument constructor records the current user and time, addUnit numbers units 1,
 * 2, 3 in call order, and toString serializes everything. On the reading side, an empty instance
 * receives lines through addEntry, which rebuilds the units keyed by order and by name and records
 * names that match the agent-jar pattern. validate(List) then compares those units with the
 * entries actually found.
 */
package com.ca.apm.introscope.upgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * contains information on how the installable unit was created
 *
 *
 * The metadata will be stored in a text file with key/value pairs.
 * There may be other additional entries as well.  The format of the
 * file will be parsed based on the '=' key/value separator.
 *
 *
 * For example:
 *
 *    ...
 *    installable.unit.name=Sample Fix
 *    installable.unit.provider=ACME Inc.
 *    installable.unit.version=1.0
 *    installable.unit.created.by=jdoe
 *    installable.unit.created.on=Wed Jul 09 17:04:00 EDT 2008
 *
 *    units.1.name=core/ext/sample.sar
 *    units.1.size=39234
 *
 *    units.2.name=core/ext/another.sar
 *    units.2.size=3531
 *
 *    ... other units listed here...
 *
 *
 */
public class InstallableUnitMetadata {
	
    /**
     * Internal class that tracks various things about an artifact in the
     * zip file.
     */
	public static class Unit {
	    /**
	     * Entry name including the upgrade root prefix; it stays null for a Unit built by the
	     * no-argument constructor until a name line arrives.
	     */
	    private String fName;
	    private long fSize;
	    
	    public Unit() {
	        
	    }
	    
	    public Unit(String name, long size) {
	        fName = name;
	        fSize = size;
	    }
	    
	    @Override
	    public int hashCode() {
	    	// Combines name and size with the 17/31 scheme. The long is folded as fSize ^ (fSize
	    	// >>> 32), so units that are equal always hash alike.
	    	int result = 17;
	    	int hash = (fName == null) ? 0 : fName.hashCode();
	    	result = (31 * result + hash);
	    	result = (31 * result + (int)(fSize ^ (fSize >>> 32)));
	    	return result;
	    }
	    
	    @Override
	    public boolean equals(Object obj) {
	    	boolean retValue = false;
	    	
	    	if (this == obj) {
	    		retValue = true;
	    	} else if (obj instanceof Unit) {
	    		Unit otherObj = (Unit)obj;
	    		// A null name never matches another instance, even one whose name is also null, so
	    		// a Unit that only got a size line fails validation.
	    		if (fName != null && fName.equals(otherObj.fName)) {
	    			if (fSize == otherObj.fSize) {
	    				retValue = true;
	    			}
	    		}
	    	}
	    	
	    	return retValue;
	    }
	    
	    @Override
	    public String toString() {
	    	final StringBuilder strBldr = new StringBuilder("Class: Unit");
	    	strBldr.append("\n\tName: " + fName)
	    			.append("\n\tSize: " + fSize);
	    	return strBldr.toString();
	    }
	}

	private String fName;
	private String fProvider;
	private String fVersion;
	private String fCreatedBy;
	private String fCreatedOn;
    
    /**
     * Keyed by the order number as text, e.g. "1". Insertion order is kept, so toString writes
     * units in the order they were added or first read.
     */
    private Map<String, Unit> fOrderToUnitMap = new LinkedHashMap<String, Unit>();
    /**
     * Keyed by full entry name for validation lookups. A repeated name replaces the earlier Unit
     * here but not in the order map, so the two maps can differ in size.
     */
    private Map<String, Unit> fNameToUnitMap = new HashMap<String, Unit>();
	
	/**
	 * Counter used only by addUnit; it starts at 0, so the first unit gets order "1".
	 */
	private int fOrder;
	
	/**
	 * Lower-cased names, with the root prefix removed, that match KLauncherConstants.sPattern.
	 * Only addEntry fills this set, so it stays empty on the creation side.
	 */
	private Set<String> fAgentJars = new HashSet<String>();
	
	public InstallableUnitMetadata() {
	    
	}
	
    public InstallableUnitMetadata(String name, String provider, String version) {
        fName = name;
        fProvider = provider;
        fVersion  = version;
        // Falls back to "unknown user" when the user.name property is not set.
        fCreatedBy = System.getProperty("user.name", "unknown user");
        fCreatedOn = (new Date()).toString();
    }
    
    /**
     * The order map and the name map share the same Unit object.
     */
    public void addUnit(String name, long size) {
        fOrder++;
        Unit unit = new Unit(name, size);
        fOrderToUnitMap.put(Integer.toString(fOrder), unit);
        fNameToUnitMap.put(name, unit);
    }
	
	/**
	 * Adds the key/value (e.g., units.1.size=3531) from the
	 * metadata file.
	 */
	public boolean addEntry(String entry) {
	    
	    boolean success = true;
	    
	    // Only the first '=' separates, so a value may hold '=' or be empty. Lines with no '=',
	    // including blank lines, return false, and that makes the whole archive validation fail.
	    String[] tokens = entry.split("=", 2);
	    if (tokens.length == 2) {
	        if (tokens[0].equalsIgnoreCase(KLauncherConstants.kIuNameKey)) {
	            fName = tokens[1];
	        } else if (tokens[0].equalsIgnoreCase(KLauncherConstants.kIuProviderKey)) {
	            fProvider = tokens[1];
	        } else if (tokens[0].equalsIgnoreCase(KLauncherConstants.kIuVersionKey)) {
	            fVersion = tokens[1];
	        } else if (tokens[0].equalsIgnoreCase(KLauncherConstants.kIuCreatedByKey)) {
	            fCreatedBy = tokens[1];
	        } else if (tokens[0].equalsIgnoreCase(KLauncherConstants.kIuCreatedOnKey)) {
	            fCreatedOn = tokens[1];
	        } else {
	            // For example, "units.2.size" splits into ["units","2","size"], giving order "2".
	            // Segments after the third are ignored. Keys with fewer than three segments, or a
	            // first segment other than the units key, fail.
	            String[] keys = tokens[0].split("\\.");
	            if (keys.length >= 3) {
	                if (keys[0].equalsIgnoreCase(KLauncherConstants.kIuUnitsKey)) {
	                    String order = keys[1];
	                    Unit unit = fOrderToUnitMap.get(order);
	                    // The Unit is created on the first line seen for its order, so its name
	                    // and size lines may come in either order.
	                    if (unit == null) {
	                        unit = new Unit();
	                        fOrderToUnitMap.put(order, unit);
	                    }
	                    if (keys[2].equalsIgnoreCase(KLauncherConstants.kIuUnitsNameKey)) {
	                        unit.fName = tokens[1];
	                        // The name map gets the full name, matching zip entry names as
	                        // validate collects them.
	                        fNameToUnitMap.put(tokens[1], unit);
	                        String name = unit.fName;
	                        // Drops the root directory name and the one separator after it, e.g.
	                        // "<root>/core/ext/x.jar" becomes "core/ext/x.jar", before the pattern
	                        // test.
	                        if (name.startsWith(KLauncherConstants.kUpgradeRootDirectory)) {
	                            name = name.substring(KLauncherConstants.kUpgradeRootDirectory.length()+1);
	                        }
	                        if (KLauncherConstants.sPattern.matcher(name).matches()) {
	                            // Stored in lower case so hasAgentJar matches regardless of case.
	                            fAgentJars.add(name.toLowerCase());
	                        }
	                    } else if (keys[2].equalsIgnoreCase(KLauncherConstants.kIuUnitsSizeKey)) {
	                        try {
	                            // A non-numeric size fails the line and leaves the size at 0, so
	                            // the later comparison also fails.
	                            unit.fSize = Long.parseLong(tokens[1]);
	                        } catch (NumberFormatException e) {
	                            success = false;
	                        }
	                    }
	                    
	                } else {
	                    success = false;
	                }
	                
	                
	            } else {
	                success = false;
	            }
	        }
	    } else {
	        success = false;
	    }
	    return success;
	}
	
	public String getName() {
	    return fName;
	}
	
	public String getProvider() {
	    return fProvider;
	}
	
	public String getVersion() {
	    return fVersion;
	}
	
	public String getCreatedBy() {
	    return fCreatedBy;
	}
	
	public String getCreatedOn() {
	    return fCreatedOn;
	}

    /**
     * Succeeds only when a unit with the same name is recorded and has the same size; otherwise it
     * prints the unmatched unit to standard error.
     */
    public boolean validate(InstallableUnitMetadata.Unit otherUnit) {
        boolean success = false;
        
        Unit unit = fNameToUnitMap.get(otherUnit.fName);
        if (unit != null && unit.equals(otherUnit)) {
            success = true;
        } else {
            System.err.println(otherUnit);
        }
        
        return success;
    }
    
    /**
     * Needs a non-empty metadata set whose size equals the number of entries found. Each entry is
     * then looked up by name and compared on size, stopping at the first mismatch. For example,
     * metadata {a,b} and entries [a,a] pass both checks, but "b" remains in keys and is reported
     * missing.
     */
    public boolean validate(List<InstallableUnitMetadata.Unit> units) {
        boolean success = true;
        
        if (!fNameToUnitMap.isEmpty() && fNameToUnitMap.size() == units.size()) {
            Set<String> keys = new HashSet<String>(fNameToUnitMap.keySet());
            for (InstallableUnitMetadata.Unit otherUnit : units) {

                Unit unit = fNameToUnitMap.get(otherUnit.fName);
                keys.remove(otherUnit.fName);
                if (unit == null || !unit.equals(otherUnit)) {
                    success = false;
                    // unit is null when the name was not recorded, so the message then reads
                    // "Problem with: null".
                    System.err.println("Problem with: " + unit);
                    break;
                }
            }

            if (success) {
                if (!keys.isEmpty()) {
                    success = false;
                    System.err.println("Missing artifact(s).");
                }
            }
        } else {
            System.err.println("Number of artifacts in installable unit doesn't match the metadata.");
            success = false;
        }
        
        return success;
    }

    /**
     * The argument must be non-null; it is lower-cased to match the stored form.
     */
    public boolean hasAgentJar(String agentJarName) {
        return fAgentJars.contains(agentJarName.toLowerCase());
    }

    public boolean hasAgentJars() {
        return !fAgentJars.isEmpty();
    }
	
    /**
     * Emits only the five header fields, with no units. Values are inserted as they are, and a
     * null field prints as "null".
     */
    public String getXmlFormattedMetadata() {
        StringBuilder strBldr = new StringBuilder();
        strBldr
           .append("<" + KLauncherConstants.kIuTag + ">").append("\n")
           .append("\t<" + KLauncherConstants.kIuNameTag + ">").append(fName).append("</" + KLauncherConstants.kIuNameTag + ">").append("\n")
           .append("\t<" + KLauncherConstants.kIuProviderTag + ">").append(fProvider).append("</" + KLauncherConstants.kIuProviderTag + ">").append("\n")
           .append("\t<" + KLauncherConstants.kIuVersionTag + ">").append(fVersion).append("</" + KLauncherConstants.kIuVersionTag + ">").append("\n")
           .append("\t<" + KLauncherConstants.kIuCreatedByTag + ">").append(fCreatedBy).append("</" + KLauncherConstants.kIuCreatedByTag + ">").append("\n")
           .append("\t<" + KLauncherConstants.kIuCreatedOnTag + ">").append(fCreatedOn).append("</" + KLauncherConstants.kIuCreatedOnTag + ">").append("\n")
           .append("</" + KLauncherConstants.kIuTag + ">");
        
        return strBldr.toString();
    }

    @Override
    public String toString() {
        // Produces the line format that addEntry parses: the header keys first, then a name line
        // and a size line for each unit in order-map order.
        StringBuilder strBldr = new StringBuilder();
        strBldr
            .append(KLauncherConstants.kIuNameKey + "=" + fName + "\n")
            .append(KLauncherConstants.kIuProviderKey + "=" + fProvider + "\n")
            .append(KLauncherConstants.kIuVersionKey + "=" + fVersion + "\n")
            .append(KLauncherConstants.kIuCreatedByKey + "=" + fCreatedBy + "\n")
            .append(KLauncherConstants.kIuCreatedOnKey + "=" + fCreatedOn + "\n");
        
        for (String order : fOrderToUnitMap.keySet()) {
            Unit unit = fOrderToUnitMap.get(order);
            strBldr
               .append(KLauncherConstants.kIuUnitsKey + "." + order + "." + KLauncherConstants.kIuUnitsNameKey + "=" + unit.fName + "\n")
               .append(KLauncherConstants.kIuUnitsKey + "." + order + "." + KLauncherConstants.kIuUnitsSizeKey + "=" + unit.fSize + "\n");
        }
        
        return strBldr.toString();
    }
}
