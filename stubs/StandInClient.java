// Stand-in for the game client, which is not part of this project. serve.sh
// builds it into the client.jar that the stand-in update server hands out. It
// prints the Java it runs on and the JVM options the launcher gave it, then
// stays up until its window is closed.
import java.lang.management.ManagementFactory;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class StandInClient {
    public static void main(String[] arguments) {
        final String text = "Stand-in client on Java " + System.getProperty("java.version")
                + ", options " + ManagementFactory.getRuntimeMXBean().getInputArguments();
        System.out.println(text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Stand-in client");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new JLabel(text, SwingConstants.CENTER));
                frame.setSize(480, 120);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
