/*
 * Runs one traced request end to end and prints what was recorded: a server request routed through
 * the gateway to an upstream, then a transaction with a Kafka send and an @Async call, then a Mono
 * blocked on a parallel thread. OriginMethod holds one body at a time. So each body is set just
 * before the woven method that runs it, and each nested body sets the next one from inside the
 * outer call.
 */
package valvadex.spring2_1;

import static org.mockito.Mockito.*;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.*;
import static valvadex.spring2_1.WeavingTest.*;

import io.netty.handler.codec.http.*;
import java.net.URI;
import org.apache.kafka.clients.producer.*;
import org.springframework.aop.interceptor.AsyncExecutionInterceptor;
import org.springframework.cloud.gateway.filter.NettyRoutingFilter;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.*;
import reactor.netty.http.server.HttpServerResponse;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.*;

/** Plays the agent's part: sets each woven method's own body on OriginMethod and calls the woven methods. */
public class Example {
	public static void main(String[] args) throws Throwable {
		// Every switch is turned on so every woven path runs, including blocking on a parallel
		// thread.
		WeaveConf.springboot_reactor_handler_enabled = WeaveConf.springboot_async_annotation_enabled = true;
		WeaveConf.trace_mono_just_block_enabled = true;
		ConfMTrace.mtrace_enabled = ConfMTrace.stat_mtrace_enabled = ConfMTrace.mtid_mtrace_enabled = true;

		HttpHeaders serverHeaders = new DefaultHttpHeaders(), upstreamHeaders = new DefaultHttpHeaders();
		MockServerWebExchange.from(MockServerHttpRequest.get("/")); // class init assembles a Mono: not under a transaction
		origin(() -> { // ReactorHttpHandlerAdapter.apply's own body calls the gateway
			MockServerWebExchange exchange = MockServerWebExchange
					.from(MockServerHttpRequest.get("/orders/7").header("wtp-tx-exchange", serverHeaders.get("wtp-tx-exchange")));
			exchange.getAttributes().put(GATEWAY_REQUEST_URL_ATTR, URI.create("http://orders:8081/v1/orders/7"));
			origin(() -> { // FilteringWebHandler.handle's: the chain reaches the routing filter
				origin(() -> Mono.<Void>create(sink -> { // NettyRoutingFilter.filter's: the upstream call
					origin(() -> clientRequest(upstreamHeaders)); // HttpClientOperations.headers'
					// Copying the request headers carries the txid upstream, and headers uses it
					// to find the transaction it writes multi-trace headers for.
					exchange.getRequest().getHeaders().forEach((k, v) -> upstreamHeaders.add(k, v));
					new HttpClientOperations().headers(upstreamHeaders);
					// The response is put in place before success so the completed call can read
					// its status. The mock answers NOT_FOUND to every method, so the step records
					// 404.
					exchange.getAttributes().put(CLIENT_RESPONSE_ATTR, mock(HttpClientResponse.class, i -> HttpResponseStatus.NOT_FOUND));
					sink.success();
				}));
				// Mockito builds the filter without constructor arguments while its real filter
				// method still runs.
				return mock(NettyRoutingFilter.class, CALLS_REAL_METHODS).filter(exchange, null);
			});
			return new FilteringWebHandler().handle(exchange);
		});
		// block runs the whole nested chain on this thread, and the server transaction ends with
		// status 200 from the response mock.
		new ReactorHttpHandlerAdapter().apply(serverRequest(serverHeaders, "/orders/7"),
				mock(HttpServerResponse.class, i -> HttpResponseStatus.OK)).block();

		TraceContext tx = startTx("/jobs", 202);
		ProducerRecord<String, String> record = new ProducerRecord<String, String>("orders", "order 7");
		// The slot is not reset between the two calls, so this single body serves both.
		origin(() -> null); // KafkaProducer.send's, then AsyncExecutionInterceptor.invoke's own body
		mock(KafkaProducer.class, CALLS_REAL_METHODS).send(record, null);
		new AsyncExecutionInterceptor().invoke(invocation(new StringBuilder(), "reverse"));
		// Detaching first leaves this thread with no transaction for the blocking call that
		// follows.
		TraceContextManager.detach();
		TxTrace.endHttpTx(tx, null);
		// This works on a parallel thread only because trace_mono_just_block_enabled was set at
		// the start; without it Reactor's block throws IllegalStateException.
		String blocked = blockOnParallel(Mono.just("blocked value")).block();

		TxTrace.ended.forEach(t -> System.out.println("Ended " + t));
		System.out.println("Upstream headers: " + upstreamHeaders.entries());
		record.headers().forEach(h -> System.out.println("Kafka header " + h.key() + "=" + new String(h.value())));
		System.out.println("Blocked on a parallel thread: " + blocked);
	}
}
