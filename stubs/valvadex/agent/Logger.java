// Stands in for the agent's logger.
package valvadex.agent;

public class Logger {
	public static void println(String id, int interval, String msg) {
		System.out.println("[" + id + "] " + msg);
	}
}
