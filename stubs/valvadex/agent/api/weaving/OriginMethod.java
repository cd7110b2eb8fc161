// Stands in for the agent's OriginMethod: the woven library method's own body, which whoever plays the agent sets.
package valvadex.agent.api.weaving;

import java.util.concurrent.Callable;

public class OriginMethod {
	public static Callable<Object> origin;

	public static Object call() {
		return OriginMethod.<RuntimeException>run();
	}

	public static Object callThrowable() throws Throwable {
		return origin.call();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> Object run() throws T {
		try {
			return origin.call();
		} catch (Exception e) {
			throw (T) e;
		}
	}
}
