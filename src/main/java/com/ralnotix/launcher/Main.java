/*
 * Reads the configuration, then on the Swing event thread shows the launcher window and starts a
 * daemon worker running Launcher with both.
 */
package com.ralnotix.launcher;

import javax.swing.SwingUtilities;

/**
 * Central launcher entry point.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] arguments) {
        Config config = new Config();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                LauncherWindow window = new LauncherWindow(config.version);
                window.setVisible(true);
                // The worker starts after the window exists so it has a window to report to.
                // Making it a daemon lets the JVM exit without waiting for it.
                Thread worker = new Thread(new Launcher(config, window), "launcher");
                worker.setDaemon(true);
                worker.start();
            }
        });
    }
}
