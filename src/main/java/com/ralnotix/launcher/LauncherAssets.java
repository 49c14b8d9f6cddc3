/*
 * Loads the launcher's four window images from the classpath root into final fields when an
 * instance is built. A resource that is absent or cannot be read stops construction with an
 * IllegalStateException naming the file.
 */
package com.ralnotix.launcher;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

// The window artwork, read from the PNGs bundled beside launcher.properties.
final class LauncherAssets {
    final BufferedImage background = read("/background.png");
    final BufferedImage close = read("/close.png");
    final BufferedImage closeHover = read("/close_hover.png");
    final BufferedImage progress = read("/progress.png");

    private static BufferedImage read(String name) {
        try (InputStream in = LauncherAssets.class.getResourceAsStream(name)) {
            if (in == null) {
                // substring(1) drops the leading slash, so "/close.png" is reported as "Missing
                // close.png.".
                throw new IllegalStateException("Missing " + name.substring(1) + ".");
            }
            return ImageIO.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name.substring(1) + ".", e);
        }
    }
}
