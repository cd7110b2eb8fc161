/*
 * Writes multi-trace headers into an outgoing Kafka record for the transaction on this thread: the
 * process id, the transaction name when stat tracing is on, and a caller key with a fresh step id
 * when mtid tracing is on and the transaction has an mtid. The caller gets that step id back, or
 * 0, to tag its own step.
 */
package valvadex.spring2_1;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class KafkaProfile {

	/** Writes HttpClientOperations' multi-trace headers into a record: returns the caller step id or 0. */
	public static long sendKafkaHeader(Headers headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		long stepId = 0;
		if (ctx == null || !ConfMTrace.mtrace_enabled) {
			return stepId;
		}
		try {
			add(headers, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				add(headers, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				stepId = TraceContext.getNextCallerStepId();
				add(headers, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
		} catch (Throwable e) {
			Logger.println("Kafka", 10, "headers: " + e);
		}
		return stepId;
	}

	private static void add(Headers headers, String key, String value) {
		headers.add(key, value.getBytes(StandardCharsets.UTF_8));
	}
}
