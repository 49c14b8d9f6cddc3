/*
 * Collects java executables from the running JVM, the JAVA_HOME-style variables, PATH and a walk
 * of common install roots, then ranks them by major version, which majorVersion reads from the
 * runtime's release file or from java -version output. find() checks the managed folder from
 * Config first, which is where download() moves a fetched JDK, so a download made on one run is
 * picked up on the next. download() tries each configured URL twice: it fetches into the working
 * directory, unpacks into a temp folder, moves that over the managed folder, and accepts the
 * result only if majorVersion confirms 21 or newer.
 */
package com.ralnotix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Finds a Java 21+ runtime to launch the client with, or downloads one into
// the working directory when none of the usual install locations has it. Any
// java executable counts, whether from a JRE or a JDK.
final class JavaLocator {
    /**
     * find() returns a candidate at exactly this version at once, and both find() and download()
     * reject anything below it.
     */
    static final int REQUIRED = 21;

    /**
     * Fixed once, when the class loads, from os.name; it picks the executable name, the archive
     * format and the Windows-only search roots.
     */
    private static final boolean WINDOWS = os().equals("windows");
    private static final String EXE = WINDOWS ? "java.exe" : "java";

    private final Config config;

    JavaLocator(Config config) {
        this.config = config;
    }

    // Returns a java executable on Java 21 or newer, or null if nothing usable
    // is installed.
    File find() {
        // Wrapper depth 1 lets the unpacked archive keep its single top-level folder, as in
        // jdk21/<folder>/bin/java.
        File managed = executableIn(config.managedJavaDir(), 1);
        if (managed != null && majorVersion(managed) >= REQUIRED) {
            return managed;
        }
        // Prefer exactly 21, otherwise the oldest newer release.
        File best = null;
        // MAX_VALUE lets the first newer version win; with candidates at 23, 22 and 25 in that
        // order, best becomes 23, then 22, and 25 is ignored.
        int bestVersion = Integer.MAX_VALUE;
        for (File candidate : candidates()) {
            int version = majorVersion(candidate);
            if (version == REQUIRED) {
                return candidate;
            }
            if (version > REQUIRED && version < bestVersion) {
                best = candidate;
                bestVersion = version;
            }
        }
        // This is null when every candidate was below 21 or unreadable (version 0), which makes
        // the caller download a JDK.
        return best;
    }

    private List<File> candidates() {
        // The LinkedHashSet keeps discovery order, so find() returns the earliest exact 21 and, on
        // a tie between newer versions, the earliest one, since the comparison is strict.
        Set<File> found = new LinkedHashSet<>();

        // runite.forceJavaDownload skips every installed Java.
        if (Boolean.getBoolean("runite.forceJavaDownload")) {
            // find() has already checked the managed folder, so with this flag set it can return
            // only that folder's JDK, or null.
            return new ArrayList<>(found);
        }

        // Start with the running JVM itself.
        add(found, executableIn(new File(System.getProperty("java.home")), 1));

        // Each variable names a Java home, so bin/java is looked for there directly or one folder
        // down.
        for (String variable : new String[] {"JAVA_HOME", "JDK_HOME", "JRE_HOME"}) {
            String value = System.getenv(variable);
            if (value != null && !value.isEmpty()) {
                add(found, executableIn(new File(value), 1));
            }
        }

        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty()) {
                    // Quotes are removed because Windows PATH entries may be wrapped in them.
                    File javaFile = new File(dir.replace("\"", ""), EXE);
                    if (javaFile.isFile()) {
                        add(found, javaFile);
                    }
                }
            }
        }

        // Each root is a folder that *contains* java installs; scan() walks a
        // few levels into it, which covers both the flat vendor layouts and the
        // per-version directories of version managers such as sdkman and jabba.
        String home = System.getProperty("user.home");
        List<File> roots = new ArrayList<>();
        if (WINDOWS) {
            for (String variable : new String[] {
                    "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "LOCALAPPDATA"}) {
                String value = System.getenv(variable);
                if (value != null) {
                    roots.add(new File(value));
                    roots.add(new File(value, "Programs"));
                }
            }
            // Also look at vendor-named folders at the top of each drive.
            for (File drive : File.listRoots()) {
                // listFiles returns null for a drive that cannot be read, and that drive is
                // skipped.
                File[] top = drive.listFiles();
                if (top != null) {
                    for (File dir : top) {
                        if (dir.isDirectory()
                                && Pattern.matches("(?i).*(java|jdk|jre|adoptium|temurin|"
                                + "zulu|corretto|graal|semeru|liberica|microsoft|oracle|openjdk).*",
                                dir.getName())) {
                            roots.add(dir);
                        }
                    }
                }
            }
        } else {
            for (String dir : new String[] {
                    "/usr/lib/jvm", "/usr/java", "/usr/local/java", "/opt",
                    "/Library/Java/JavaVirtualMachines", "/opt/homebrew/opt",
                    "/usr/local/opt"}) {
                roots.add(new File(dir));
            }
        }
        for (String dir : new String[] {
                ".jdks", ".gradle/jdks", ".sdkman/candidates/java",
                ".sdkman/candidates", "Library/Java/JavaVirtualMachines", ".jabba/jdk"}) {
            roots.add(new File(home, dir));
        }

        // Walk up to three levels into each root.
        for (File root : roots) {
            // With depth 3, a root such as /usr/lib/jvm finds /usr/lib/jvm/<install>/bin/java one
            // level in, and the deepest level checked is three folders below the root.
            scan(found, root, 3);
        }
        return new ArrayList<>(found);
    }

    private static void scan(Set<File> found, File dir, int depth) {
        // Every visited folder is itself tried as a Java home with no wrapper search, because the
        // recursion already reaches the deeper levels.
        add(found, executableIn(dir, 0));
        if (depth <= 0) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null for a root that does not exist (many fixed roots are missing on
        // any one OS) or for a folder that cannot be read, and this branch then stops.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                scan(found, child, depth - 1);
            }
        }
    }

    private static void add(Set<File> found, File javaFile) {
        if (javaFile != null && javaFile.isFile()) {
            try {
                // Dedupe on the real path so linked installs are counted once.
                found.add(javaFile.getCanonicalFile());
            } catch (IOException e) {
                // If the real path cannot be resolved, the file is kept as given, so the same
                // install may then appear twice.
                found.add(javaFile);
            }
        }
    }

    /**
     * Returns home/bin/java, or the macOS home/Contents/Home/bin/java, or else tries each
     * subfolder with one less wrapper depth; the first match in listFiles order wins, and null is
     * returned when nothing matches.
     */
    private static File executableIn(File home, int wrapperDepth) {
        File direct = new File(home, "bin" + File.separator + EXE);
        if (direct.isFile()) {
            return direct;
        }
        // A macOS JDK root holds Contents/Home/bin instead.
        File mac = new File(home, "Contents/Home/bin/" + EXE);
        if (mac.isFile()) {
            return mac;
        }
        if (wrapperDepth > 0) {
            File[] children = home.listFiles();
            if (children != null) {
                for (File child : children) {
                    File nested = executableIn(child, wrapperDepth - 1);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }

    // Fetches a JDK into the working directory and returns its java executable.
    File download(Downloader.Progress progress) throws IOException {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String cpu = arch.contains("aarch64") || arch.contains("arm64") ? "aarch64" : "x64";
        // Windows downloads are zips unpacked in-process; on other systems they are tarballs
        // unpacked by tar.
        File archive = new File(config.dir, WINDOWS ? "jdk21.zip" : "jdk21.tar.gz");
        // The unpack goes here first, and only a complete unpack is moved over the managed folder.
        File temp = new File(config.dir, "jdk21.tmp");
        IOException last = null;

        try {
            for (String template : config.javaDownloadUrls) {
                // A template with %s slots gets the OS and CPU filled in.
                String url = template.contains("%s") ? String.format(template, os(), cpu) : template;
                // Each URL gets two attempts.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        // Removing leftovers from an earlier attempt lets mkdirs succeed, since it
                        // returns false for an existing folder, and keeps files from two archives
                        // from mixing.
                        deleteTree(temp);
                        Downloader.file(url, archive, progress);
                        if (!temp.mkdirs()) {
                            throw new IOException("Cannot create " + temp);
                        }
                        if (WINDOWS) {
                            unzip(archive, temp);
                        } else {
                            untar(archive, temp);
                        }
                        // The previous managed JDK is removed first so the target name is free for
                        // the move.
                        deleteTree(config.managedJavaDir());
                        Files.move(temp.toPath(), config.managedJavaDir().toPath(),
                                StandardCopyOption.REPLACE_EXISTING);

                        // This check comes after the move because a JDK built for another
                        // platform, or a 32-bit one, unpacks fine but fails here, which sends the
                        // loop to its next attempt.
                        File javaFile = executableIn(config.managedJavaDir(), 1);
                        if (javaFile != null && majorVersion(javaFile) >= REQUIRED) {
                            return javaFile;
                        }
                        throw new IOException("The downloaded Java does not run on this computer.");
                    } catch (IOException e) {
                        // Only the latest failure is kept; the loop goes on to the second attempt
                        // and then to the next URL.
                        last = e;
                    }
                }
            }
        } finally {
            // This runs on success and on failure, so neither the archive nor a partly unpacked
            // temp folder is left behind.
            archive.delete();
            deleteTree(temp);
        }
        // Reached when javaDownloadUrls is empty, in which case last is null and no cause is
        // appended, or when every attempt failed.
        throw new IOException("Java 21 could not be downloaded. Check your internet connection "
                + "and open the launcher again." + (last != null ? " (" + last.getMessage() + ")" : ""),
                last);
    }

    // On Windows this swaps java.exe for javaw.exe so no console window
    // opens behind the game.
    static File forLaunch(File javaFile) {
        if (WINDOWS) {
            File javaw = new File(javaFile.getParentFile(), "javaw.exe");
            if (javaw.isFile()) {
                return javaw;
            }
        }
        return javaFile;
    }

    /**
     * Returns the major version, or 0 when it cannot be determined or the runtime is 32-bit x86;
     * callers compare against REQUIRED, so 0 is always rejected.
     */
    static int majorVersion(File javaFile) {
        // The release file avoids spawning a process and also reveals a 32-bit
        // runtime, which is rejected.
        File release = new File(javaFile.getParentFile().getParentFile(), "release");
        if (release.isFile()) {
            try {
                String text = new String(Files.readAllBytes(release.toPath()), "UTF-8");
                Matcher arch = Pattern.compile("OS_ARCH=\"([^\"]*)\"").matcher(text);
                // matches() needs the whole value to fit, so x86, i386 and i686 are rejected while
                // amd64 and x86_64 pass.
                if (arch.find() && arch.group(1).matches("(?i)x86|i\\d86")) {
                    return 0;
                }
                Matcher m = Pattern.compile("JAVA_VERSION=\"([^\"]*)\"").matcher(text);
                if (m.find()) {
                    return parseMajor(m.group(1));
                }
            } catch (IOException ignored) {
            }
        }
        try {
            // This is the fallback when the release file is missing or has no JAVA_VERSION; java
            // -version prints to stderr, hence the merged stream.
            ProcessBuilder pb = new ProcessBuilder(javaFile.getPath(), "-version");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            // The output is read to its end before waiting, so the child cannot stall on a full
            // pipe.
            process.waitFor();
            Matcher m = Pattern.compile("version \"([^\"]*)\"").matcher(out);
            return m.find() ? parseMajor(m.group(1)) : 0;
        } catch (IOException e) {
            return 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    static int parseMajor(String version) {
        // For example, "21.0.2" gives 21 and "25-ea" gives 25, while text without a leading digit
        // gives 0.
        Matcher m = Pattern.compile("^(\\d+)(?:\\.(\\d+))?").matcher(version.trim());
        if (!m.find()) {
            return 0;
        }
        int major = Integer.parseInt(m.group(1));
        // "1.8.0_332" is Java 8; anything else uses the leading number.
        return major == 1 && m.group(2) != null ? Integer.parseInt(m.group(2)) : major;
    }

    private static String os() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The result is also the OS value filled into download URL templates, and any system that
        // is neither Windows nor Mac counts as linux.
        return name.contains("win") ? "windows" : name.contains("mac") ? "mac" : "linux";
    }

    private static void unzip(File zip, File target) throws IOException {
        // Each resolved entry must stay under this normalized root; an entry named ../x would land
        // outside it, and the whole unpack stops with an IOException.
        Path root = target.toPath().toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Unsafe path in archive: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (OutputStream output = Files.newOutputStream(out)) {
                        byte[] buf = new byte[65536];
                        int n;
                        // The read hits the end of the current entry only, so each pass of the
                        // outer loop copies exactly one file.
                        while ((n = in.read(buf)) > 0) {
                            output.write(buf, 0, n);
                        }
                    }
                }
            }
        }
    }

    private static void untar(File archive, File target) throws IOException {
        // Unpacked with the system tar command.
        Process p = new ProcessBuilder("tar", "-xzf", archive.getPath(),
                "-C", target.getPath()).inheritIO().start();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("Could not unpack the Java download.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while unpacking Java.");
        }
    }

    /**
     * Children are removed before their folder because File.delete removes only empty directories;
     * failures are ignored, and a missing path does nothing.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
