// Stands in for the agent's TxTrace: starts and ends transactions; ended ones are kept here instead of sent to a server.
package valvadex.agent.api.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
	public static final List<TraceContext> ended = new CopyOnWriteArrayList<TraceContext>();

	public static TraceContext startHttpTx(Request req, Response res) {
		TraceContext ctx = new TraceContext(req.getMethod() + " " + req.getRequestURI(), res);
		TraceContextManager.running.put(ctx.txid, ctx);
		TraceContextManager.attach(ctx);
		return ctx;
	}

	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		if (TraceContextManager.running.remove(ctx.txid) == null)
			return;
		ctx.status = ctx.response.getStatus();
		ctx.error = thr;
		ended.add(ctx);
		Logger.println("TxTrace", 0, ctx.toString());
	}
}
