/*
 * Sets up a button with no look-and-feel chrome, so only its icon shows: the rollover image also
 * serves as the pressed image, and the normal image also serves as the disabled one.
 */
package com.ralnotix.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

// JButton drawn from a normal and a rollover image; a 1px gold frame marks a
// focused, enabled button.
final class ImageButton extends JButton {
    ImageButton(String name, BufferedImage normal, BufferedImage rollover) {
        setIcon(new ImageIcon(normal));
        setRolloverIcon(new ImageIcon(rollover));
        setPressedIcon(getRolloverIcon());
        setDisabledIcon(getIcon());
        setRolloverEnabled(true);
        setContentAreaFilled(false);
        setBorderPainted(false);
        // Swing's own focus ring is turned off; paintComponent draws the gold frame instead.
        setFocusPainted(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText(name);
        getAccessibleContext().setAccessibleName(name);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (hasFocus() && isEnabled()) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(new Color(229, 191, 100));
            g.setStroke(new BasicStroke(1f));
            // Subtracting 3 keeps the 1px frame one pixel inside every edge: on a 100x40 button it
            // spans x 1..98 and y 1..38.
            g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
            g.dispose();
        }
    }
}
