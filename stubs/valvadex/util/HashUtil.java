// Stands in for the agent's HashUtil.
package valvadex.util;

public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
