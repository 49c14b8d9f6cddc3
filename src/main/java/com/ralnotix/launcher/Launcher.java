/*
 * Runs the launch sequence: get a Java 21 executable, bring the client jar in line with the
 * version the server publishes, then start the client as a child process and exit the launcher.
 * Progress goes to the window's bar in fixed bands: 2 to 35 for Java, 36 to 95 for the client, 98
 * to 100 for the start. Any exception skips the remaining steps, sets the bar to 0 with the
 * message, and shows an error dialog. The marker file links the saved version string to the
 * SHA-256 of the jar, and updateClient relies on it to skip a download or to run offline.
 */
package com.ralnotix.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class Launcher implements Runnable {
    private final Config config;
    private final LauncherWindow window;

    Launcher(Config config, LauncherWindow window) {
        this.config = config;
        this.window = window;
    }

    @Override
    public void run() {
        try {
            // start needs both the executable found here and the jar that updateClient leaves in
            // the working directory.
            File javaExe = prepareJava();
            updateClient();
            start(javaExe);
        } catch (Exception e) {
            e.printStackTrace();
            window.setProgress(0, "Error: " + e.getMessage());
            // The dialog is posted with invokeLater because Swing components belong to the event
            // dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(window, e.getMessage(),
                            "Runite Launcher", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    // Finds a Java 21 it can launch with, downloading one only when the machine
    // has nothing.
    private File prepareJava() throws IOException {
        window.setProgress(2, "Checking for Java 21...");
        JavaLocator locator = new JavaLocator(config);
        File found = locator.find();
        if (found != null) {
            return found;
        }
        window.setProgress(5, "Downloading Java 21...");
        // The download's progress fills the 5 to 35 band of the bar.
        return locator.download(range(5, 35, "Downloading Java 21"));
    }

    private void updateClient() throws IOException {
        File jar = config.clientJar();

        // The server publishes a version string; the marker file records the
        // installed version and a SHA-256 of the jar on disk.
        window.setProgress(36, "Checking for updates...");
        String latest;
        try {
            // The URLs are joined by plain concatenation, so base.url must already end with a
            // slash unless version.file starts with one.
            latest = Downloader.text(config.baseUrl + config.versionFile);
        } catch (IOException e) {
            // Offline: fall back to the saved client if it is intact.
            if (installedClientIsOurs()) {
                window.setProgress(95, "Cannot reach the update server, starting the saved client...");
                return;
            }
            throw new IOException("Cannot reach the update server: " + e.getMessage(), e);
        }
        // Both checks are needed: a matching version with a changed or missing jar still triggers
        // a fresh download.
        if (installedClientIsOurs() && latest.equals(markerVersion())) {
            window.setProgress(95, "Client is up to date.");
            return;
        }

        window.setProgress(40, "Downloading client...");
        Downloader.file(config.baseUrl + config.clientJarRemote, jar,
                range(40, 95, "Downloading client"));
        Files.write(config.localVersionFile().toPath(), latest.getBytes(StandardCharsets.UTF_8));
        // Written last: only a jar that finished downloading earns a marker.
        Files.write(config.markerFile().toPath(),
                (latest + "\n" + sha256(jar) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // True when the client jar exists and its SHA-256 matches the one recorded
    // in the marker file.
    private boolean installedClientIsOurs() {
        File jar = config.clientJar();
        String[] marker = markerLines();
        // Without a marker file markerLines returns no lines, so this check also covers a first
        // run.
        if (!jar.isFile() || marker.length < 2) {
            return false;
        }
        try {
            return marker[1].equals(sha256(jar));
        } catch (IOException e) {
            return false;
        }
    }

    private String markerVersion() {
        String[] marker = markerLines();
        return marker.length > 0 ? marker[0] : "";
    }

    private String[] markerLines() {
        try {
            String text = new String(Files.readAllBytes(config.markerFile().toPath()),
                    StandardCharsets.UTF_8).trim();
            // trim removes the trailing newline that updateClient writes, and \r?\n also accepts
            // Windows line endings.
            return text.split("\\r?\\n");
        } catch (IOException e) {
            return new String[0];
        }
    }

    private static String sha256(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, giving a 64-character string in the
                // same form stored in the marker.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must implement SHA-256.
            throw new IOException(e);
        }
    }

    private void start(File javaExe) throws IOException {
        File jar = config.clientJar();
        if (!jar.isFile()) {
            throw new IOException("Client not found at " + jar);
        }
        window.setProgress(98, "Starting Runite...");

        List<String> command = new ArrayList<String>();
        command.add(JavaLocator.forLaunch(javaExe).getPath());
        // A leading space or an empty jvm.args produces an empty first token, which the next check
        // skips.
        for (String arg : config.jvmArgs.split("\\s+")) {
            if (!arg.isEmpty()) {
                command.add(arg);
            }
        }
        command.add("-jar");
        command.add(jar.getPath());

        // The client runs in the working directory and shares the launcher's console streams.
        Process process = new ProcessBuilder(command)
                .directory(config.dir)
                .inheritIO()
                .start();

        // Give the client a few seconds to fall over visibly before the
        // launcher disappears, rather than vanishing on a dead process.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // exitValue can be read only after the process has ended, which isAlive returning false
        // confirms.
        if (!process.isAlive()) {
            throw new IOException("The client closed straight away (exit code "
                    + process.exitValue() + ").");
        }
        window.setProgress(100, "Runite is running.");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.dispose();
                System.exit(0);
            }
        });
    }

    // Maps a download's 0..1 progress onto the bar percentage range [from, to]
    // and labels it with the percentage, throttled to whole-percent changes.
    private Downloader.Progress range(final int from, final int to, final String label) {
        return new Downloader.Progress() {
            private int last = -1;

            public void update(double fraction, long bytes, long total) {
                // A negative fraction leaves the bar unchanged.
                if (fraction < 0) {
                    return;
                }
                int percent = (int) (fraction * 100);
                if (percent == last) {
                    return;
                }
                last = percent;
                // For range(40, 95), a fraction of 0.5 gives percent 50 and a bar value of 40 +
                // (int) 27.5 = 67.
                int mapped = from + (int) ((to - from) * fraction);
                window.setProgress(mapped, label + " (" + percent + "%)");
            }
        };
    }
}
