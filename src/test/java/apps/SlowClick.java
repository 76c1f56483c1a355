package apps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Profiled by the tests: one click whose listener sleeps args[0] ms, one empty episode, then exit 7.
 */
public class SlowClick {

	public static void main(final String[] args) throws Exception {
		final JButton button = new JButton("slow");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A missing or non-numeric args[0] makes the click fail.
				pause(Long.parseLong(args[0]));
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick(0);
			}
		});
		// By the time this empty event runs, the click's episode has ended.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Status 7 differs from 0 and from the agent's -1.
		System.exit(7);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}
}
