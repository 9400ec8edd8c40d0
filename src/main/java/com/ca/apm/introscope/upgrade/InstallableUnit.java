/*
 * Builds and reads zip archives of upgrade content. create walks a directory tree and stores each
 * file under the upgrade root prefix, recording its name and byte size in an
 * InstallableUnitMetadata. It then appends that metadata as a key/value text entry. validate
 * reopens such an archive, parses the metadata entry into fMetadata and checks it against the
 * entries actually present. unzip extracts to a destination, refuses entries that resolve outside
 * it, and collects profile file names. getMetadata, getFormattedMetadata and the agent-jar queries
 * only reflect an archive after validate has run, because only validate sets fMetadata.
 */
package com.ca.apm.introscope.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class InstallableUnit {

	/**
	 * Chunk size in bytes for every copy loop and for the buffered file input.
	 */
	private static final int kBuffer = 2048;
	
	/**
	 * Stays null until validate runs; each validate call replaces it with a fresh instance.
	 */
	private InstallableUnitMetadata fMetadata;
	
	public InstallableUnit() {
	}
	
	public InstallableUnitMetadata getMetadata() {
	    return fMetadata;
	}
	
	/**
	 * Returns an empty string rather than null when validate has not run.
	 */
	public String getFormattedMetadata() {
	    String formattedData = "";
	    if (fMetadata != null) {
	        formattedData = fMetadata.getXmlFormattedMetadata();
	    }
	    return formattedData;
	}
	
	public boolean hasAgentJar(String agentJarName) {
	    boolean success = false;
	    if (fMetadata != null) {
	        success = fMetadata.hasAgentJar(agentJarName);
	    }
	    return success;
	}
	
	public boolean hasAgentJars() {
		boolean success = false;
		if (fMetadata != null) {
			// Checks to see if the metadata has any artifacts that match the
			// jar pattern.
			success = fMetadata.hasAgentJars();
		}
		return success;
	}
	
	/**
	 * The archive is written to the current working directory under
	 * KLauncherConstants.kInstallableUnitName, and any existing file there is overwritten.
	 * Exceptions are printed and swallowed, so callers get no failure signal.
	 */
	public void create(String name, String provider, String version, String location) {
		
	    if (!validateDirectory(location)) {
	        return;
	    }
	    
	    try {

	        InstallableUnitMetadata metadata = new InstallableUnitMetadata(name, provider, version);
	        FileOutputStream dest = new FileOutputStream(KLauncherConstants.kInstallableUnitName);
	        CheckedOutputStream checksum = new CheckedOutputStream(dest, new Adler32());
	        ZipOutputStream zostream =
	            new ZipOutputStream(new BufferedOutputStream(checksum));
	        
	        File file = new File(location);
	        // The root path length lets each entry name keep only the part below location. For
	        // example, location "/tmp/iu" (length 7) and file "/tmp/iu/core/ext/a.sar" give
	        // "/core/ext/a.sar", which is then appended to the root prefix.
	        addZipEntry(location.length(), file, zostream, metadata);
	        
	        // The metadata entry is written after addZipEntry has walked the whole tree, so the
	        // text it serializes lists every content file.
	        ZipEntry entry = new ZipEntry(KLauncherConstants.kUpgradeRootDirectory + File.separator + KLauncherConstants.kMetadataName);
	        zostream.putNextEntry(entry);
	        
	        // Encoded as UTF-8 to match the reader that validate opens on this entry.
	        InputStream istream = new ByteArrayInputStream(metadata.toString().getBytes("UTF-8"));
	        
	        int count = 0;
	        byte data[] = new byte[kBuffer];
	        while ((count = istream.read(data, 0, kBuffer)) != -1) {
	            zostream.write(data, 0, count);
	        }    
	        istream.close();
	        
	        // Closing the zip stream finishes the archive's central directory and closes the
	        // buffered, checked and file streams beneath it.
	        zostream.close();
	        
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	private boolean validateDirectory(String location) {
	    File locationDir = new File(location);
	    if (!locationDir.exists()) {
	        System.out.println("Invalid location " + location);
	        return false;
	    } else if (!locationDir.isDirectory()) {
	        System.out.println(location + " is not a directory");
	        return false;
	    } else {
	        // Validate the directory is not empty.
	        int count = countFiles(locationDir, 0);
	        if (count <= 0) {
	            System.out.println(location + " is empty!");
	            return false;
	        }
	    }
	    
	    return true;
	}
	
	/**
	 * Recursive accumulator: each call returns numOfFiles plus the regular files under file. For
	 * example, a directory with two files and a subdirectory holding one file returns 3 when
	 * started at 0.
	 */
	private int countFiles(File file, int numOfFiles) {
        int count = numOfFiles;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                // The running count is passed down and comes back with the child's files added.
                count = countFiles(child, count);
            }
        } else {
            count++;
        }
        return count;
    }
	
	/**
	 * Only regular files become zip entries; directories are just recursed into, so empty
	 * directories are left out of the archive.
	 */
	private void addZipEntry(int pathToRootDirLength, File file, ZipOutputStream zostream, InstallableUnitMetadata metadata) throws IOException {
	    
	    if (file.isDirectory()) {
	        File[] children = file.listFiles();
            for (File child : children) {
                addZipEntry(pathToRootDirLength, child, zostream, metadata);
            }
	    } else {
	        FileInputStream fi = new FileInputStream(file);
            BufferedInputStream origin = new BufferedInputStream(fi, kBuffer);
            
            // Uses the same prefix-stripped path as the metadata, so names built on Windows
            // contain backslashes.
            ZipEntry entry = new ZipEntry(KLauncherConstants.kUpgradeRootDirectory + file.getPath().substring(pathToRootDirLength));
            zostream.putNextEntry(entry);
            
            byte data[] = new byte[kBuffer];
            int count;
            long size = 0;
            while ((count = origin.read(data, 0, kBuffer)) != -1) {
                zostream.write(data, 0, count);
                size += count;
            }
            // Setting the counted size makes getSize on the next line return the real byte count
            // for the metadata record.
            entry.setSize(size);
            origin.close();
            
            // Add that file to the internal metadata
            metadata.addUnit(entry.getName(), entry.getSize());
	    }
        
	}
	
	/**
	 * Returns true only if every line of the metadata entry parses and at least one content entry
	 * exists. Every non-directory entry other than the metadata must also match a recorded unit by
	 * name and size, one-to-one.
	 */
	public boolean validate(String filename) {
	    boolean success = true;
	    
	    fMetadata = new InstallableUnitMetadata();
	    
	    ZipFile zipFile = null;
	    BufferedReader br = null;
	    
	    try {
	        List<InstallableUnitMetadata.Unit> units = new ArrayList<InstallableUnitMetadata.Unit>();
	        
	        zipFile = new ZipFile(filename);
	        Enumeration<? extends ZipEntry> entries = zipFile.entries();
	        while (entries.hasMoreElements()) {
	            
	            ZipEntry entry = entries.nextElement();
	            // Both separators are accepted because create builds this entry name with
	            // File.separator, which differs by platform.
	            if (entry.getName().equalsIgnoreCase("upgrade/au.inf") ||
	                    entry.getName().equalsIgnoreCase("upgrade\\au.inf")) {
	                
	                br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), "UTF-8"));
	                String line = null;
	                while ((line = br.readLine()) != null) {
	                    
	                    // Reading continues after a bad line so that every line is still loaded,
	                    // but the result is already false.
	                    if (!fMetadata.addEntry(line)) {
	                        success = false;
	                    }
	                }
	                br.close();
	                
	            } else {
	                if (!entry.isDirectory()) {
	                    InstallableUnitMetadata.Unit unit = new InstallableUnitMetadata.Unit(entry.getName(), entry.getSize());
	                    units.add(unit);
	                }
	            }
	        }
	        
	        // Zero content entries fail here even when the metadata parsed cleanly.
	        if (fMetadata != null && success && units.size() > 0) {
	            success = fMetadata.validate(units);	
	        } else {
	            success = false;
	        }
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	        success = false;
	    } finally {
	        try {
	            if (zipFile != null) {
	                zipFile.close();
	            }
	            if (br != null) {
	                br.close();
	            }
	        } catch (IOException problemsDuringClose) {
	            System.out.println("Problems during cleaning up the I/O.");
	        }
	    }
	    
	    return success;
	}
	
	/**
	 * Un-Compresses the files present in the installable unit and expands
	 * the files to the directory specified.  Also returns any Introscope
	 * profiles that might be present.
	 * @throws IOException
	 */
	public Set<String> unzip(String src, String dest) throws IOException {
		// Holds file names without their directories, so two profiles with the same name in
		// different folders count once.
		Set<String> profiles = new HashSet<String>();
	    
		String filePath = null;
		File file = null; 
	    InputStream istream = null;
	    ZipFile zipFile = null;
	    
	    try {
	        
	        zipFile = new ZipFile(src);
	        Enumeration<? extends ZipEntry> entries = zipFile.entries();
	        
	        while (entries.hasMoreElements()) {
	            
	            ZipEntry entry = entries.nextElement();
	            
	            // Each entry name is appended to dest and checked by canonical path before
	            // anything is written. For example, dest "/opt/x" and entry "../etc/p" resolve to
	            // "/opt/etc/p", which throws. Entries extracted before the failing one stay on
	            // disk.
	            filePath = dest + File.separator + entry.getName();
	            file = new File(filePath);
	            
	            if (!isInsideDirectory(dest, file)) {
	                throw new IOException("Entry is outside of the target directory: " + entry.getName());
	            }
	            
	            // The full entry name is tested against the pattern, but only the bare file name
	            // is returned.
	            if (KLauncherConstants.sProfilePattern.matcher(entry.getName()).matches()) {
	                profiles.add(file.getName());
	            }
	            
	            if (entry.isDirectory()) {
	                // mkdirs returns false when the directory already exists, so that case is let
	                // through.
	                if (!file.isDirectory() && !file.mkdirs()) {
	                    throw new IOException("Failed to make directory " + file.getName());
	                }
	            } else {
	                // Parent directories are created on demand because archives built by create
	                // contain no directory entries.
	                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
	                    throw new IOException("Failed to make directory " + file.getParentFile().getName());
	                }

	                // Each entry's stream is closed inside write when its BufferedInputStream
	                // wrapper closes, so the finally block only touches the last one again.
	                istream = zipFile.getInputStream(entry);
	                write(istream, file);
	            }
	        }
	        
	    } catch (IOException e) {
	        // Rethrown unchanged so the finally cleanup runs and the caller still sees the
	        // failure.
	        throw e;
	    } finally {
	        try {
	            if (zipFile != null) {
	                zipFile.close();
	            }

	            if (istream != null) {
	                istream.close();
	            }
	        } catch (IOException problemsDuringClose) {
	            System.out.println("Problems during cleaning up the I/O.");
	        }
	    }
	    
	    return profiles;
	}
	
	/**
	 * The prefix always ends with a separator, so base "/opt/x" does not accept "/opt/x2/f". The
	 * equality test lets an entry resolve to the base itself. Canonical paths resolve "..", and on
	 * most platforms symbolic links as well, before the comparison.
	 */
	private boolean isInsideDirectory(String dest, File file) throws IOException {
	    String basePath = new File(dest + File.separator).getCanonicalPath();
	    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	    String filePath = file.getCanonicalPath();
	    return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	/**
	 * Overwrites fileToWrite if it exists and copies until the input stream ends. bos is closed
	 * first so its buffered bytes are flushed to the file before fos closes.
	 */
	private void write(InputStream istream, File fileToWrite) throws IOException {

	    BufferedInputStream bistream = null;
	    FileOutputStream fos = null;
	    BufferedOutputStream bos = null;
	    
	    try {
	        
	        bistream = new BufferedInputStream(istream);
	        fos = new FileOutputStream(fileToWrite);
	        bos = new BufferedOutputStream(fos);

	        byte buffer[] = new byte[kBuffer];
	        int count;
	        while ((count = bistream.read(buffer, 0, kBuffer)) != -1) {
	            bos.write(buffer, 0, count);
	        }

	    } catch (IOException e) {
	        throw e;
	    } finally {
	        try {
	            if (bos != null) {
	                bos.close();
	            }
	            if (fos != null) {
	                fos.close();
	            }
	            if (bistream != null) {
	                bistream.close();
	            }
	        } catch (IOException e) {
	            System.out.println("Problems during cleaning up the I/O.");
	        }
	    }
	}

}
