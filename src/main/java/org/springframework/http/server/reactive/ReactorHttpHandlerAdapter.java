/*
 * Starts a server transaction for each incoming Reactor Netty request when the handler option is
 * on. It then detaches the transaction from the thread and binds it to the returned Mono's
 * subscriber.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.WeaveConf;

@Weaving
public class ReactorHttpHandlerAdapter {

	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
		TraceContext ctx = null;

		if (WeaveConf.springboot_reactor_handler_enabled) {

			Request req = new RequestReact(reactorRequest);
			Response res = new ResponseReact(reactorResponse);
			ctx = TxTrace.startHttpTx(req, res);
			if (ctx != null) {
				try {
					HookReactive.hookOperator();
					// The txid is stored as a "wtp-tx-exchange" request header, so later code can
					// recover the context by txid. The client headers hook in HttpClientOperations
					// reads and removes a header of the same name.
					reactorRequest.requestHeaders().add("wtp-tx-exchange", Long.toString(ctx.txid));
				} catch (Exception e) {
				}
			}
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
