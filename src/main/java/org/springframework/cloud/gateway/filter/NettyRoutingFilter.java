/*
 * Traces the gateway's outbound routing call as an HTTP call around the reactive pipeline. The
 * call starts lazily when the returned Mono is subscribed, and any error is kept in a shared
 * TrxStat. On termination the response status is read from the exchange and the call is ended. The
 * TrxStat is also published through a thread-local and through the trace context's option, so
 * other code can reach the call's step.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.function.Consumer;

import org.reactivestreams.Subscription;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {

	/**
	 * Holds the TrxStat of the call started on the current thread. It is cleared when filter
	 * returns and again when the pipeline finishes.
	 */
	static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal<TrxStat>();
	/**
	 * valvadex trace interceptor
	 */
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		final TrxStat trStat = new TrxStat();
		HttpCallSpec spec = new HttpCallSpec();
		final TraceContext ctx = TraceContextManager.getLocalContext();
		try {
			Mono<Void> $res = (Mono<Void>) OriginMethod.call();
			// Start, error capture and end are all deferred to subscription and termination
			// signals, because the routing Mono does nothing until it is subscribed.
			return $res.doOnSubscribe(
					startHttpCall(ctx, spec,exchange, trStat))
					.doOnError(thr -> trStat.thr = thr)
					.doFinally(signal -> {
						try {
							Object clientRes = exchange.getAttributes()
									.get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
							status(clientRes, trStat);
							TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);
							httpTraceCtx.set(null);
						} catch (Throwable t) {
							Logger.println("SpringGW",10, "filter:" + t);
						}

					});
		} finally {
			httpTraceCtx.set(null);
		}

	}

	private Consumer<? super Subscription> startHttpCall(final TraceContext ctx, HttpCallSpec spec,
			ServerWebExchange exchange, final TrxStat trStat) {
		return subscription -> {
			if (ctx != null) {
				URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR); 
				if (requestUrl != null) {
					spec.driver = "SpringGateway";
					spec.host = requestUrl.getHost();
					spec.port = requestUrl.getPort();
					spec.url = requestUrl.getPath();
					trStat.hctx = TxHttpC.startHttpCall(spec);
					httpTraceCtx.set(trStat);					
					// Storing trStat in the context's option lets the client headers hook find
					// this call's step and set its caller step id.
					trStat.hctx.context.option = trStat;  //for mtrace
				} else {
					Logger.println("SpringGW",60, "warning GATEWAY_REQUEST_URL_ATTR is null");
				}
			}
		};
	}

	private void status(Object res, TrxStat trStat) {
		try {
			if (res instanceof HttpClientResponse) {
				HttpClientResponse response = (HttpClientResponse) res;
				HttpResponseStatus status = response.status();
				trStat.code = status.code();
				// Only non-200 codes keep a reason. For example, a 404 stores code 404 and its
				// reason phrase, while a 200 leaves the reason null.
				if (trStat.code != 200) {
					trStat.reason = status.reasonPhrase();
				}
			}
		} catch (Throwable t) {
			Logger.println("SpringGW",120, "filter:" + t);
		}
	}

}
