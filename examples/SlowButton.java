import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example program to profile: a window with a button whose listener takes a moment. Closing the
 * window ends the program with System.exit.
 */
public class SlowButton {

	public static void main(String[] args) {
		// Swing components are built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JFrame frame = new JFrame("SlowButton");
				JButton button = new JButton("Work for 300 ms");
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Sleeping on the event dispatch thread blocks the whole window for
							// 300 ms, which makes each click the slow episode to profile.
							Thread.sleep(300);
						} catch (InterruptedException ex) {
						}
					}
				});
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				frame.getContentPane().add(button);
				frame.setSize(300, 120);
				frame.setVisible(true);
			}
		});
	}
}
