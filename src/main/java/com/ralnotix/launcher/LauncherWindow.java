/*
 * Builds an undecorated, fixed-size launcher frame whose content pane paints a background image
 * and holds absolutely positioned controls: a close button, a status label, a progress bar that
 * reveals an image, and two footer labels. The constructor must run on the Swing event thread.
 * After that, setProgress may be called from any thread and routes clamped progress and status
 * text onto that thread. One shared mouse adapter lets the user move the window by dragging the
 * artwork or its passive labels. Both the close button and the Escape key dispose the frame.
 */
package com.ralnotix.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The launcher window skins the launcher artwork with transparent
 * Swing controls. The progress bar reveals the progress artwork
 * instead of drawing a generic UI meter over the background.
 */
public class LauncherWindow extends JFrame {

    /**
     * These set the content pane's preferred size, which pack() uses to size the frame; the close
     * button and footer bounds are computed from them.
     */
    static final int WIDTH = 720;
    static final int HEIGHT = 480;

    private static final Color FOOTER_COLOR = new Color(0xa6, 0xa1, 0xa0);

    private final LauncherAssets assets = new LauncherAssets();
    final ImageButton closeButton =
            new ImageButton("Close launcher", assets.close, assets.closeHover);
    final JLabel statusLabel = label("Loading application resources", new Color(0x9b, 0xda, 0xf2), 11);
    final JProgressBar progressBar = new ArtworkProgressBar(assets);

    /**
     * The null layout keeps each child at the bounds set in the constructor. super.paintComponent
     * fills the dark background colour before the image is drawn over it.
     */
    private final JPanel artwork = new JPanel(null) {
        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            graphics.drawImage(assets.background, 0, 0, this);
        }
    };

    public LauncherWindow(String version) {
        super("Runite Launcher");
        // The check runs before any component is configured, so creating the window from another
        // thread fails at once rather than touching Swing state off the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Create the launcher on the Swing event thread.");
        }

        setUndecorated(true);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setContentPane(artwork);
        artwork.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        artwork.setBackground(new Color(30, 25, 18));
        artwork.setFocusable(true);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // Focus is given to the focusable panel once the window opens, so the window has a
                // focused component for the Escape binding to act through.
                artwork.requestFocusInWindow();
            }
        });

        // Close button, drawn over the frame artwork.
        closeButton.setBounds(WIDTH - 39, 9, 32, 32);
        // The x position is 720 - 39 = 681, so the 32-pixel button ends 7 pixels from the right
        // edge.
        closeButton.addActionListener(event -> dispose());
        artwork.add(closeButton);

        // Transparent labels. The artwork supplies backgrounds and borders.
        statusLabel.setBounds(145, 398, 430, 19);
        artwork.add(statusLabel);

        progressBar.setBounds(150, 426, 420, 12);
        artwork.add(progressBar);

        JLabel policies = label("<html><span style='color:#a6a1a0'>"
                + "This project is not affiliated with any third-party game studio or publisher. "
                + "</span></html>", FOOTER_COLOR, 10);
        policies.setBounds(90, HEIGHT - 35, 540, 12);
        artwork.add(policies);

        JLabel versionLabel = label(version, FOOTER_COLOR, 10);
        versionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        versionLabel.setToolTipText("Launcher version " + version);
        versionLabel.setBounds(10, HEIGHT - 20, 100, 13);
        artwork.add(versionLabel);

        // The close button is not in this list, so pressing it fires its action without starting a
        // window drag.
        installDragging(artwork, statusLabel, progressBar, policies, versionLabel);

        // The binding is WHEN_IN_FOCUSED_WINDOW on the root pane, so Escape closes the launcher
        // whichever child holds focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });

        // An undecorated frame has no title bar or border insets, so pack yields the 720x480
        // artwork size. A null argument centres the frame on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /** Progress is safe to report from the worker thread. */
    public void setProgress(int percent, String status) {
        Runnable update = () -> {
            // The value is clamped to the bar's 0 to 100 range, so 130 shows as 100 and -5 shows
            // as 0.
            progressBar.setValue(Math.max(0, Math.min(100, percent)));
            statusLabel.setText(status);
            statusLabel.setToolTipText(status);
        };
        // On the event thread the update applies immediately. From any other thread it is queued,
        // so updates from a single worker are applied in call order.
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    private void installDragging(Component... components) {
        MouseAdapter drag = new MouseAdapter() {
            private Point offset;

            @Override
            public void mousePressed(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    // The offset is the press point relative to the window's corner, and dragging
                    // keeps that point under the cursor. Only a left press sets it, and release
                    // clears it, so drags with other buttons do not move the window.
                    offset = new Point(event.getXOnScreen() - getX(), event.getYOnScreen() - getY());
                }
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (offset != null) {
                    setLocation(event.getXOnScreen() - offset.x, event.getYOnScreen() - offset.y);
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                offset = null;
            }
        };

        for (Component component : components) {
            component.addMouseListener(drag);
            component.addMouseMotionListener(drag);
        }
    }

    /**
     * The label is centred, transparent and uses Arial at the given point size, so the artwork
     * behind it shows through.
     */
    private static JLabel label(String text, Color color, int size) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setFont(new Font("Arial", Font.PLAIN, size));
        label.setForeground(color);
        label.setOpaque(false);
        return label;
    }

    private static final class ArtworkProgressBar extends JProgressBar {
        private final LauncherAssets assets;

        ArtworkProgressBar(LauncherAssets assets) {
            super(0, 100);
            this.assets = assets;
            setOpaque(false);
            setBorderPainted(false);
            setFocusable(false);
            getAccessibleContext().setAccessibleName("Loading progress");
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // getPercentComplete is the value divided by the 0 to 100 range. At 50 on the
            // 420-pixel bar the fill is 210, which reveals the left half of the image. At 0
            // nothing is painted.
            int fillWidth = (int) (getWidth() * getPercentComplete());
            if (fillWidth == 0) {
                return;
            }

            // Drawing uses a copy of the graphics so the clip and the hint do not affect other
            // painting. The image is scaled to the whole bar and then clipped, so progress reveals
            // it rather than stretching it.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.clipRect(0, 0, fillWidth, getHeight());
            g.drawImage(assets.progress, 0, 0, getWidth(), getHeight(), null);
            g.dispose();
        }
    }
}
