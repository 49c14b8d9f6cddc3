/*
 * Checks that the runite.base.url and runite.java.url system properties, when set, replace the
 * bundled base address and Java download address; @After clears both so later tests see the
 * bundled values.
 */
package com.ralnotix.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {
    @After
    public void clear() {
        System.clearProperty("runite.base.url");
        System.clearProperty("runite.java.url");
    }

    @Test
    public void commandLineUrlsWinOverTheBundledOnes() {
        Config bundled = new Config();
        assertEquals("http://localhost:8080/", bundled.baseUrl);
        assertEquals(1, bundled.javaDownloadUrls.length);

        System.setProperty("runite.base.url", "http://127.0.0.1:9/");
        System.setProperty("runite.java.url", "http://127.0.0.1:9/jdk.tar.gz");
        // The properties are set before this second Config is built, and the test expects the new
        // instance to pick them up.
        Config overridden = new Config();
        assertEquals("http://127.0.0.1:9/", overridden.baseUrl);
        assertEquals("http://127.0.0.1:9/jdk.tar.gz", overridden.javaDownloadUrls[0]);
    }
}
