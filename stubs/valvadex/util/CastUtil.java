// Stands in for the agent's CastUtil.
package valvadex.util;

public class CastUtil {
	public static long clong(Object o) {
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
