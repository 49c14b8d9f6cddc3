/*
 * Tests JavaLocator with user.home pointed at a temporary folder and runite.forceJavaDownload set,
 * both undone after each test. It checks version parsing, reading a JDK's release file, and that
 * find() returns a managed Java only when its version is high enough. The helper fakeJdk builds a
 * folder with a release file and a shell-script bin/java, and LauncherTest reuses it.
 */
package com.ralnotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaLocatorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final String home = System.getProperty("user.home");

    @Before
    public void skipInstalledJava() {
        System.setProperty("user.home", temp.getRoot().getPath());
        System.setProperty("runite.forceJavaDownload", "true");
    }

    @After
    public void restore() {
        System.setProperty("user.home", home);
        System.clearProperty("runite.forceJavaDownload");
    }

    // A made-up JDK: a release file and a bin/java script that exits with the given code.
    static File fakeJdk(File root, String release, int exitCode) throws IOException {
        // bin/java sits two levels below root, beside which the release file is written.
        File java = new File(root, "bin/java");
        java.getParentFile().mkdirs();
        Files.write(new File(root, "release").toPath(),
                release.getBytes(StandardCharsets.UTF_8));
        Files.write(java.toPath(), ("#!/bin/sh\nexit " + exitCode + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // The script runs under /bin/sh, so it needs a POSIX system; the executable bit lets it be
        // started as a program.
        java.setExecutable(true);
        return java;
    }

    @Test
    public void parsesOldAndNewVersionStrings() {
        assertEquals(8, JavaLocator.parseMajor("1.8.0_332"));
        assertEquals(21, JavaLocator.parseMajor("21.0.2"));
        // Text with no leading number is expected to yield 0, not an exception.
        assertEquals(0, JavaLocator.parseMajor("junk"));
    }

    @Test
    public void readsTheReleaseFileAndRejects32Bit() throws IOException {
        File jdk = temp.newFolder("jdk");
        assertEquals(21, JavaLocator.majorVersion(
                fakeJdk(jdk, "JAVA_VERSION=\"21.0.2\"\nOS_ARCH=\"x86_64\"\n", 0)));
        // The same folder is reused: the release file is overwritten, and the 32-bit OS_ARCH value
        // "x86" is expected to give 0.
        assertEquals(0, JavaLocator.majorVersion(
                fakeJdk(jdk, "JAVA_VERSION=\"21.0.2\"\nOS_ARCH=\"x86\"\n", 0)));
    }

    @Test
    public void findsOnlyANewEnoughManagedJava() throws IOException {
        Config config = new Config();
        File managed = new File(config.managedJavaDir(), "jdk-21.0.2");
        File java = fakeJdk(managed, "JAVA_VERSION=\"21.0.2\"\n", 0);
        assertEquals(java, new JavaLocator(config).find());

        // The release file in the same folder is rewritten to 17, so the same bin/java must now be
        // rejected.
        fakeJdk(managed, "JAVA_VERSION=\"17.0.9\"\n", 0);
        assertNull(new JavaLocator(config).find());
    }
}
