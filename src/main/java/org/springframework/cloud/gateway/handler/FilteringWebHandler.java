/*
 * Opens or resumes a server transaction for a gateway exchange. If the request carries a txid, the
 * existing context is looked up and attached; otherwise a new HTTP transaction is started. After
 * the original handler Mono is obtained, the context is marked for async forwarding, detached from
 * this thread and bound to the Mono's subscriber.
 */
package org.springframework.cloud.gateway.handler;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.RequestW;
import valvadex.spring2_1.ResponseW;
import valvadex.spring2_1.WebServerUtil;

@Weaving
public class FilteringWebHandler {

	public Mono<Void> handle(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		TraceContext ctx = null;
		try {
			Request req = new RequestW(request, exchange);
			Response res = new ResponseW(response);
			long txid = WebServerUtil.getTxid(request);
			// A txid of 0 is treated as absent, so a fresh transaction is started.
			if (txid == 0) {
				ctx = TxTrace.startHttpTx(req, res);
			} else{
				ctx = TraceContextManager.getContext(txid);
				TraceContextManager.attach(ctx);
			}

			HookReactive.hookOperator();
		} catch (Throwable e) {
		}
		Mono<Void> m = (Mono<Void>) OriginMethod.call();
		if (ctx == null) {
			return m;
		}
		ctx.asyncForward();
		TraceContextManager.detach();
		return HookReactive.traceSubscriber(m, ctx);
	}

}
