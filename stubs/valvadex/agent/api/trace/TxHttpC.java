// Stands in for the agent's TxHttpC: outbound calls recorded as steps of the thread's transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		HttpcContext hctx = new HttpcContext();
		hctx.context = ctx;
		hctx.step = new HttpcStepX(spec);
		return hctx;
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		if (hctx == null)
			return;
		HttpcStepX step = (HttpcStepX) hctx.step;
		step.status = status;
		step.reason = reason;
		step.error = thr;
		hctx.context.steps.add(step);
	}
}
