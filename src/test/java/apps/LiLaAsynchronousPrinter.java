package apps;

/**
 * The agent makes print hand its text to the trace.
 */
public class LiLaAsynchronousPrinter {

	public void print(Object text) {
		// The toString call is where the hook fires; without the agent nothing is printed.
		text.toString();
	}
}
