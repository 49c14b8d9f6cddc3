package com.ralnotix.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// Values read from the bundled launcher.properties. The base URL and the first
// Java download URL can be overridden with -Drunite.base.url and
// -Drunite.java.url.
final class Config {
    final String version;
    final String baseUrl;
    final String versionFile;
    final String clientJarRemote;
    final String clientJarLocal;
    final String jvmArgs;
    // Tried in order; the first that downloads wins.
    final String[] javaDownloadUrls;
    // working directory in the user's home
    final File dir = new File(System.getProperty("user.home"), "RuniteClient");

    Config() {
        Properties p = new Properties();
        try (InputStream in = Config.class.getResourceAsStream("/launcher.properties")) {
            if (in == null) {
                throw new IllegalStateException("Missing launcher.properties.");
            }
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read launcher.properties.", e);
        }
        version = p.getProperty("version", "1.0").trim();
        baseUrl = System.getProperty("runite.base.url", p.getProperty("base.url")).trim();
        versionFile = p.getProperty("version.file").trim();
        clientJarRemote = p.getProperty("client.jar").trim();
        clientJarLocal = p.getProperty("client.jar.local").trim();
        jvmArgs = p.getProperty("jvm.args", "").trim();
        List<String> urls = new ArrayList<>();
        urls.add(System.getProperty("runite.java.url",
                p.getProperty("java.download.url", "")).trim());
        urls.add(p.getProperty("java.download.url.2", "").trim());
        urls.removeIf(String::isEmpty);
        javaDownloadUrls = urls.toArray(new String[0]);
    }

    File clientJar() {
        return new File(dir, clientJarLocal);
    }

    File localVersionFile() {
        return new File(dir, "launcher_version.txt");
    }

    File markerFile() {
        // holds the installed client version and the SHA-256 of its jar
        return new File(dir, "client949.txt");
    }

    File managedJavaDir() {
        return new File(dir, "jdk21");
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
