/*
 * Runs Downloader against a JDK HttpServer on 127.0.0.1. One context answers "/version.txt" with "
 * 7\n" and any other path with 200000 zero bytes, always with status 200 and a declared length.
 * The tests check that text() trims the body and that file() creates a missing parent folder and
 * ends on a full progress report.
 */
package com.ralnotix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/version.txt")
                    ? " 7\n".getBytes(StandardCharsets.UTF_8) : new byte[200000];
            // Declaring body.length sends a Content-Length, so Downloader sees a total of 200000
            // and reports positive fractions instead of -1.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void textIsTrimmed() throws IOException {
        assertEquals("7", Downloader.text(base + "version.txt"));
    }

    @Test
    public void fileCreatesItsFolderAndReportsTheEnd() throws IOException {
        File target = new File(temp.getRoot(), "new/client.jar");
        // An array because the lambda cannot reassign locals; each callback overwrites it, so only
        // the last report survives.
        double[] last = new double[3];
        Downloader.file(base + "client.jar", target, (fraction, bytes, total) -> {
            last[0] = fraction;
            last[1] = bytes;
            last[2] = total;
        });
        assertArrayEquals(new byte[200000], Files.readAllBytes(target.toPath()));
        // A delta of 0 works because 200000 / 200000 is exactly 1.0.
        assertArrayEquals(new double[] {1, 200000, 200000}, last, 0);
    }
}
