/*
 * After the original headers call builds the outbound request, this looks for the
 * "wtp-tx-exchange" txid header and strips it. If the txid maps to a context and multi-trace is
 * enabled, it adds propagation headers and links the routing call's step to the caller step id.
 */
package reactor.netty.http.client;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.gateway.filter.TrxStat;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.CastUtil;

@Weaving
public class HttpClientOperations  {

	public HttpClientRequest headers(HttpHeaders headers) {
		HttpClientRequest out = (HttpClientRequest) OriginMethod.call();

		TraceContext ctx = null;
		try {
			String txidStr = out.requestHeaders().get("wtp-tx-exchange");
			out.requestHeaders().remove("wtp-tx-exchange");
			// A missing or empty header leaves ctx null, so no header is added.
			if (txidStr != null && txidStr.length() > 0) {
				long txid = CastUtil.clong(txidStr);
				ctx = TraceContextManager.getContext(txid);
			}
			if (ctx != null && ConfMTrace.mtrace_enabled) {
				Map<String, String> newHeader = new HashMap<String, String>();
				long stepId = $transfer(ctx, newHeader);
				TrxStat trStat = null;
				// The option holds the TrxStat set by the routing filter. The step id written into
				// the caller header is copied onto that call's step, and the option is cleared so
				// it is consumed only once.
				if(ctx.option != null) {
					trStat = (TrxStat)ctx.option;
					if(trStat !=null) {
						if(trStat.hctx.step instanceof HttpcStepX){
							HttpcStepX httpcStepX = (HttpcStepX)trStat.hctx.step;
							httpcStepX.stepId=stepId;
						}
						ctx.option = null;
					}
				}
				for (Map.Entry<String, String> e : newHeader.entrySet()) {
					out.addHeader(e.getKey(), e.getValue());
				}
				return out;
			}
		} catch (Throwable e) {
			Logger.println("SpringGW",10, "headers: " + e);
		}
		return out;
	}


	/**
	 * Fills headers with the POID, with the spec URL when stat tracing is on, and, when an mtid
	 * exists, with a caller value built from a new step id. It returns that step id, or 0 when
	 * none was made or a failure occurred.
	 */
	private long $transfer(TraceContext ctx, Map<String, String> headers) {
		long stepId = 0;
		try {
			headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}

			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				stepId = TraceContext.getNextCallerStepId();
				headers.put(ConfMTrace._trace_mtrace_caller_key,
						ctx.transferMTID_CALLERTX(stepId));
			}
		} catch (Throwable e) {
			Logger.println("SpringGW",10, "transfer: " + e);
		}
		return stepId;
	}

}
