// Stands in for the agent's TxMethod: a method step of a transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxMethod {
	public static void method(TraceContext ctx, int hash, String name, int elapsed) {
		ctx.steps.add(name);
	}
}
