package org.springframework.cloud.gateway.filter;

import valvadex.agent.trace.HttpcContext;

/** One routed call, shared by NettyRoutingFilter's callbacks and HttpClientOperations. */
public class TrxStat {
	public HttpcContext hctx;
	public int code;
	public String reason;
	public Throwable thr;
}
