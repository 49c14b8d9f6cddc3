package com.ralnotix.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Plain HTTP GETs for the version file, the client jar and the Java archive.
// Anything but a 2xx answer, or a server that does not answer in time, throws.
final class Downloader {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    interface Progress {
        // fraction runs 0..1, or is negative when the server sends no length.
        void update(double fraction, long bytes, long total);
    }

    private Downloader() {
    }

    static String text(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }

    static void file(String url, File target, Progress progress) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // On a first run the working directory does not exist yet.
            File folder = target.getAbsoluteFile().getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = Files.newOutputStream(target.toPath())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    bytes += n;
                    progress.update(total > 0 ? (double) bytes / total : -1, bytes, total);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // JDK download addresses redirect to the archive itself.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new IOException(url + " answered HTTP " + status + ".");
        }
        return connection;
    }
}
