package com.ca.apm.introscope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Runs the built jars in a JVM of their own, as the launchers run in production, and makes the
 * archives that the tests hand them.
 */
public final class Jvm
{
    /** The jars that the build makes; the tests run in the project folder. */
    public static final Path kLauncherJar = Paths.get("target", "launcher.jar").toAbsolutePath();
    /**
     * Absolute, so they stay valid when the child JVM runs in another folder.
     */
    public static final Path kShimJar = Paths.get("target", "launcher-shim.jar").toAbsolutePath();
    public static final Path kStubsJar = Paths.get("target", "stubs.jar").toAbsolutePath();

    private Jvm()
    {
    }

    /**
     * Runs java with the given arguments in dir and returns what it printed on both streams.
     */
    public static String java(Path dir, String... args) throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<>();
        // The child runs on the same JDK as the tests.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(List.of(args));
        // Output goes to a file rather than a pipe, so a child that prints a lot cannot block on a
        // full pipe.
        Path output = Files.createTempFile("jvm", ".out");
        try
        {
            Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile()).start();
            // A JVM that hangs is ended, so that its test fails instead of waiting for ever.
            if (!process.waitFor(60, TimeUnit.SECONDS))
            {
                // What the ended JVM printed so far is still returned for the test's assertions.
                process.destroyForcibly().waitFor();
            }
            return Files.readString(output);
        }
        finally
        {
            Files.delete(output);
        }
    }

    /**
     * Writes a zip that holds the given entries, each a name followed by its text.
     */
    public static void zip(Path dest, String... namesAndContents) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dest)))
        {
            // Names and contents come in pairs; an odd count throws on the missing content.
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Copies a jar with one more entry, so that the copy works like the jar but its bytes differ.
     */
    public static void jarWithMarker(Path src, Path dest, String marker) throws IOException
    {
        try (ZipFile in = new ZipFile(src.toFile());
            ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dest)))
        {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                // A new entry built from the name alone does not carry over the source's recorded
                // sizes, which could clash with the recompressed data.
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            // A source jar that already holds marker.txt would make this a duplicate entry and
            // throw.
            out.putNextEntry(new ZipEntry("marker.txt"));
            out.write(marker.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Counts non-overlapping matches. For example, count("abab", "ab") splits into three empty
     * strings and gives 2.
     */
    public static int count(String text, String part)
    {
        // Limit -1 keeps trailing empty strings, so a match at the very end is counted.
        // Pattern.quote makes a "[" in part literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
