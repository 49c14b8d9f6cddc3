/*
 * Tests LauncherWindow built on the event thread: its size and version label, refusal off that
 * thread, progress clamping, closing by button or Escape, and dragging. The static helpers open,
 * flush and disposeAll are shared with LauncherTest, which drives the window the same way.
 */
package com.ralnotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

// The window as Main makes it: on the event thread, with the bundled version.
public class LauncherWindowTest {
    private LauncherWindow window;

    static LauncherWindow open(String version) throws Exception {
        // A one-element array carries the window out of the invokeAndWait lambda.
        LauncherWindow[] made = new LauncherWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            made[0] = new LauncherWindow(version);
            made[0].setVisible(true);
        });
        return made[0];
    }

    // Waits until the updates queued so far have been applied.
    static void flush() throws Exception {
        // Events run in order, so this empty task returns only after everything queued before it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @After
    public void closeAll() throws Exception {
        disposeAll();
    }

    static void disposeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Window.getWindows lists every window this JVM has made, so windows left by another
            // test are closed too.
            for (Window open : Window.getWindows()) {
                open.dispose();
            }
        });
    }

    @Test
    public void opensShowingTheBundledVersion() throws Exception {
        String version = new Config().version;
        window = open(version);
        assertTrue(window.isShowing());
        // The window is expected to open at exactly the class's WIDTH.
        assertEquals(LauncherWindow.WIDTH, window.getWidth());
        boolean shown = false;
        for (Component child : window.getContentPane().getComponents()) {
            shown |= child instanceof JLabel && version.equals(((JLabel) child).getText());
        }
        assertTrue("version label", shown);
    }

    @Test(expected = IllegalStateException.class)
    public void refusesToBeMadeOffTheEventThread() {
        // Called from the JUnit thread, which is not the event thread.
        new LauncherWindow("1.0");
    }

    @Test
    public void progressIsClampedAndLabelled() throws Exception {
        window = open("1.0");
        // 130 is expected to be clamped to 100, and -5 below to 0.
        window.setProgress(130, "Almost");
        // setProgress applies its change later on the event thread, so the test waits before
        // reading.
        flush();
        assertEquals(100, window.progressBar.getValue());
        assertEquals("Almost", window.statusLabel.getText());
        window.setProgress(-5, "Again");
        flush();
        assertEquals(0, window.progressBar.getValue());
        assertEquals("Again", window.statusLabel.getText());
    }

    @Test
    public void closeButtonAndEscapeDispose() throws Exception {
        window = open("1.0");
        SwingUtilities.invokeAndWait(() -> window.closeButton.doClick());
        // A disposed window is no longer displayable.
        assertFalse(window.isDisplayable());

        window = open("1.0");
        Component panel = window.getContentPane();
        // The Escape press is sent to the content pane.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel,
                KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertFalse(window.isDisplayable());
    }

    @Test
    public void leftDragMovesTheWindowAndRightDragDoesNot() throws Exception {
        window = open("1.0");
        Point start = window.getLocation();
        drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        assertEquals(new Point(start.x + 30, start.y + 20), window.getLocation());

        Point moved = window.getLocation();
        drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
        assertEquals(moved, window.getLocation());
    }

    // Presses on the status label, drags 30 right and 20 down, and lets go.
    private void drag(int button, int mask) throws Exception {
        Component label = window.statusLabel;
        SwingUtilities.invokeAndWait(() -> {
            // getLocationOnScreen needs the window showing; the 5-pixel offset puts the press
            // inside the label.
            Point screen = label.getLocationOnScreen();
            int x = screen.x + 5;
            int y = screen.y + 5;
            label.dispatchEvent(mouse(label, MouseEvent.MOUSE_PRESSED, mask, x, y, button));
            label.dispatchEvent(mouse(label, MouseEvent.MOUSE_DRAGGED, mask, x + 30, y + 20, button));
            // The release carries mask 0 because no button is still held.
            label.dispatchEvent(mouse(label, MouseEvent.MOUSE_RELEASED, 0, x + 30, y + 20, button));
        });
    }

    private static MouseEvent mouse(Component source, int id, int mask, int x, int y, int button) {
        Point at = new Point(x, y);
        // MouseEvent takes both component and screen coordinates, so the screen point is converted
        // to label space. The screen delta of (30, 20) is the move the test expects.
        SwingUtilities.convertPointFromScreen(at, source);
        return new MouseEvent(source, id, 0, mask, at.x, at.y, x, y, 1, false, button);
    }
}
