/*
 * Drives Launcher.run() end to end against a local HttpServer. The server answers the config's
 * version file and client jar paths from mutable fields, and counts or records other requests as
 * JDK downloads. A chosen number of JDK requests fail with HTTP 500 before the archive is served.
 * Each test reads the window's status label once run() returns.
 */
package com.ralnotix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Launcher.run() against an update server on 127.0.0.1, with a made-up Java whose
// launch exits at once, so each run ends on the "closed straight away" branch.
public class LauncherTest {
    /**
     * installJava's script exits with 3, so this text shows the launch was reached.
     */
    private static final String LAUNCHED = "Error: The client closed straight away (exit code 3).";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final String home = System.getProperty("user.home");
    private HttpServer server;
    private Config config;
    /**
     * Volatile and concurrent types because the server's handler threads read these while the test
     * thread changes them.
     */
    private volatile String version = "1";
    private volatile byte[] jar = "first client".getBytes(StandardCharsets.UTF_8);
    private final AtomicInteger jarRequests = new AtomicInteger();
    private final List<String> jdkRequests = new CopyOnWriteArrayList<>();
    /**
     * How many of the first JDK requests get a 500.
     */
    private volatile int failedJdkRequests;
    private byte[] jdkArchive;

    @Before
    public void serve() throws IOException {
        System.setProperty("user.home", temp.getRoot().getPath());
        System.setProperty("runite.forceJavaDownload", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Set before new Config() so that config points at this server.
        System.setProperty("runite.base.url", base);
        // The two %s slots are expected to be filled with OS and architecture, giving paths like
        // /jdk/linux/x64.
        System.setProperty("runite.java.url", base + "jdk/%s/%s");
        config = new Config();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/" + config.versionFile)) {
                body = version.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/" + config.clientJarRemote)) {
                jarRequests.incrementAndGet();
                body = jar;
            } else {
                jdkRequests.add(path);
                // The size is taken after add. With failedJdkRequests = 1, the first request sees
                // 1 (not > 1) and gets a 500, and the second gets the archive.
                body = jdkRequests.size() > failedJdkRequests ? jdkArchive : null;
            }
            // A length of -1 sends a 500 with no body.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void restore() throws Exception {
        server.stop(0);
        System.setProperty("user.home", home);
        System.clearProperty("runite.forceJavaDownload");
        System.clearProperty("runite.base.url");
        System.clearProperty("runite.java.url");
        LauncherWindowTest.disposeAll();
    }

    /**
     * Opens the window on the event thread, runs the launcher on the test thread, and flushes
     * queued label updates before reading the status.
     */
    private String run() throws Exception {
        LauncherWindow window = LauncherWindowTest.open(config.version);
        new Launcher(config, window).run();
        LauncherWindowTest.flush();
        return window.statusLabel.getText();
    }

    /**
     * A managed Java reporting 21.0.2 is put in place, so no download happens.
     */
    private void installJava() throws IOException {
        JavaLocatorTest.fakeJdk(new File(config.managedJavaDir(), "jdk-21"),
                "JAVA_VERSION=\"21.0.2\"\n", 3);
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void firstRunDownloadsTheClientAndLaunchesIt() throws Exception {
        installJava();
        assertEquals(LAUNCHED, run());
        assertArrayEquals(jar, Files.readAllBytes(config.clientJar().toPath()));
        assertEquals("1", read(config.localVersionFile()));
        String sha = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(jar)));
        assertEquals("1\n" + sha + "\n", read(config.markerFile()));
    }

    @Test
    public void onlyANewVersionIsDownloadedAgain() throws Exception {
        installJava();
        run();
        assertEquals(LAUNCHED, run());
        // The second run at the same version fetches no new jar.
        assertEquals(1, jarRequests.get());

        version = "2";
        jar = "second client".getBytes(StandardCharsets.UTF_8);
        assertEquals(LAUNCHED, run());
        assertEquals(2, jarRequests.get());
        assertArrayEquals(jar, Files.readAllBytes(config.clientJar().toPath()));
    }

    @Test
    public void offlineOnlyAnIntactSavedClientStarts() throws Exception {
        installJava();
        run();
        // With the server gone, the saved jar still launches because it matches its marker.
        server.stop(0);
        assertEquals(LAUNCHED, run());

        // One appended byte breaks the hash match, so the offline run is refused.
        Files.write(config.clientJar().toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        assertTrue(run().startsWith("Error: Cannot reach the update server: "));
    }

    @Test
    public void javaIsDownloadedOnTheSecondTry() throws Exception {
        File jdk = temp.newFolder("archive", "jdk-21.0.2");
        JavaLocatorTest.fakeJdk(jdk, "JAVA_VERSION=\"21.0.2\"\n", 3);
        File archive = new File(temp.getRoot(), "jdk.tar.gz");
        // Needs tar on the PATH; the archive's top folder is jdk-21.0.2.
        assertEquals(0, new ProcessBuilder("tar", "-czf", archive.getPath(),
                "-C", jdk.getParent(), jdk.getName()).start().waitFor());
        jdkArchive = Files.readAllBytes(archive.toPath());
        failedJdkRequests = 1;

        assertEquals(LAUNCHED, run());
        assertEquals(2, jdkRequests.size());
        assertTrue(jdkRequests.get(0), jdkRequests.get(0).matches("/jdk/linux/(x64|aarch64)"));
        assertTrue(new File(config.managedJavaDir(), "jdk-21.0.2/bin/java").canExecute());
    }

    @Test
    public void javaDownloadGivesUpAfterTwoTries() throws Exception {
        // Every JDK request fails and no Java is installed, so two attempts are expected before
        // the error.
        failedJdkRequests = Integer.MAX_VALUE;
        assertTrue(run().startsWith("Error: Java 21 could not be downloaded"));
        assertEquals(2, jdkRequests.size());
    }
}
