package apps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Registers its LagHunter plug-in, clicks a button whose listener takes 150 ms and prints through
 * LiLaAsynchronousPrinter, prints again from an event that takes no time, then prints what the
 * plug-in was told and exits.
 */
public class PluginApp {

	public static void main(String[] args) throws Exception {
		final LagHunter plugin = new LagHunter();
		// The plug-in is its own callback, so notifications land in its own list.
		plugin.registerCallBack(plugin);
		final JButton button = new JButton("slow");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new LiLaAsynchronousPrinter().print("printed-by-the-program");
				// 150 ms lies far above the default 3 ms filter, so the click's episode is
				// written.
				SlowClick.pause(150);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// doClick(0) fires the listener at once, on the event dispatch thread.
				button.doClick(0);
			}
		});
		// An episode that takes no time prints too
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new LiLaAsynchronousPrinter().print("printed-in-a-short-episode");
			}
		});
		// The episodes before have ended, and the first told the plug-in, once this one runs
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// "none" without the agent, the trace file prefix with it.
		System.out.println("prefix=" + plugin.getTraceFilePrefix());
		System.out.println("notifications=" + plugin.notifications);
		System.exit(0);
	}
}
