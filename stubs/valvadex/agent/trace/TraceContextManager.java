// Stands in for the agent's TraceContextManager: the running transactions and the one attached to each thread.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	public static final Map<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getContext(long txid) {
		return running.get(txid);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}
}
