/*
 * Exercises each woven library method alone. Each test sets the body that method wraps through
 * origin, calls the library method, and checks the transactions collected in TxTrace.ended or the
 * steps recorded on a TraceContext. The helpers build Mockito requests, invocations and headers
 * whose writes the tests read back. reset clears the thread's transaction and restores the
 * switches, so the tests do not depend on order.
 */
package valvadex.spring2_1;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.*;

import io.netty.handler.codec.http.*;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.kafka.clients.producer.*;
import org.apache.kafka.common.KafkaException;
import org.junit.jupiter.api.*;
import org.reactivestreams.Subscriber;
import org.springframework.aop.interceptor.AsyncExecutionInterceptor;
import org.springframework.cloud.gateway.filter.*;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import reactor.core.publisher.*;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.*;
import reactor.netty.http.server.*;
import valvadex.agent.api.trace.*;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.*;
import valvadex.lang.step.HttpcStepX;
import valvadex.reactive.HookReactive;

class WeavingTest {
	/**
	 * One shared empty Mono, so assertSame can prove that a disabled path returns the body's
	 * result untouched.
	 */
	static final Mono<Void> DONE = Mono.empty();

	@AfterEach
	void reset() {
		TraceContextManager.detach();
		WeaveConf.springboot_reactor_handler_enabled = WeaveConf.springboot_async_annotation_enabled = true;
		WeaveConf.trace_mono_just_block_enabled = false;
	}

	/**
	 * OriginMethod has a single static slot, so each call replaces the previous body.
	 */
	static void origin(Callable<Object> body) {
		OriginMethod.origin = body;
	}

	/**
	 * Starts and attaches a POST transaction whose status the lambda fixes; startTx("/in", 202)
	 * later ends as "POST /in" with 202.
	 */
	static TraceContext startTx(String path, int status) {
		return TxTrace.startHttpTx(new RequestW(MockServerHttpRequest.post(path).build(), null), () -> status);
	}

	/**
	 * Only the headers, method and uri are stubbed. The adapter writes the txid into the given
	 * headers, and the test reads it back from them.
	 */
	static HttpServerRequest serverRequest(HttpHeaders headers, String uri) {
		HttpServerRequest req = mock(HttpServerRequest.class);
		when(req.requestHeaders()).thenReturn(headers);
		when(req.method()).thenReturn(HttpMethod.GET);
		when(req.uri()).thenReturn(uri);
		return req;
	}

	static HttpClientRequest clientRequest(HttpHeaders headers) {
		HttpClientRequest req = mock(HttpClientRequest.class);
		when(req.requestHeaders()).thenReturn(headers);
		// addHeader writes through to the same headers object, so what the woven code adds shows
		// up in the test's headers.
		when(req.addHeader(any(), any())).then(i -> {
			headers.add(i.getArgument(0).toString(), (Object) i.getArgument(1));
			return req;
		});
		return req;
	}

	static MethodInvocation invocation(Object target, String method) throws Exception {
		MethodInvocation invocation = mock(MethodInvocation.class);
		when(invocation.getThis()).thenReturn(target);
		when(invocation.getMethod()).thenReturn(target.getClass().getMethod(method));
		return invocation;
	}

	/**
	 * Calls block on the lifted Mono from a parallel scheduler thread, where Reactor normally
	 * rejects blocking with IllegalStateException.
	 */
	static <T> Mono<T> blockOnParallel(Mono<T> source) {
		MonoLiftFuseable<T, T> lifted = new MonoLiftFuseable<T, T>() {
			public void subscribe(Subscriber<? super T> actual) {
				source.subscribe(actual);
			}
		};
		return Mono.fromCallable(lifted::block).subscribeOn(Schedulers.parallel());
	}

	static TraceContext lastEnded() {
		// An empty list makes the index -1 and throws, so this is called only after something
		// ended.
		return TxTrace.ended.get(TxTrace.ended.size() - 1);
	}

	static HttpcStepX lastStep(TraceContext ctx) {
		return (HttpcStepX) ctx.steps.get(ctx.steps.size() - 1);
	}

	/**
	 * With no txid header, handle starts its own transaction, named from the path without the
	 * query, and ends it with the exchange's 201. With a running transaction's txid, it continues
	 * that one instead. The failing body then ends it exactly once with the error, and the
	 * transaction keeps its own name and its 202.
	 */
	@Test
	void gatewayRequestStartsOrContinuesTransaction() {
		MockServerWebExchange ex = MockServerWebExchange.from(MockServerHttpRequest.get("/gw?q=1"));
		ex.getResponse().setStatusCode(org.springframework.http.HttpStatus.CREATED);
		origin(() -> DONE);
		new FilteringWebHandler().handle(ex).block();
		assertEquals("GET /gw 201", lastEnded().name + " " + lastEnded().status);

		TraceContext running = startTx("/in", 202);
		// Detached so handle can find the transaction only through the header, not through the
		// thread.
		TraceContextManager.detach();
		Mono<Void> failed = Mono.error(new KafkaException("boom"));
		origin(() -> failed);
		int before = TxTrace.ended.size();
		assertThrows(KafkaException.class, () -> new FilteringWebHandler().handle(MockServerWebExchange
				.from(MockServerHttpRequest.get("/gw").header("wtp-tx-exchange", "" + running.txid))).block());
		assertEquals(before + 1, TxTrace.ended.size());
		assertEquals("POST /in 202 boom", lastEnded().name + " " + running.status + " " + running.error.getMessage());
	}

	@Test
	void serverRequestWritesTxidAndEnds() {
		HttpHeaders headers = new DefaultHttpHeaders();
		HttpServerResponse res = mock(HttpServerResponse.class, i -> HttpResponseStatus.NOT_FOUND);
		origin(() -> DONE);
		new ReactorHttpHandlerAdapter().apply(serverRequest(headers, "/srv?x=1"), res).block();
		assertEquals(lastEnded().txid + " GET /srv 404", headers.get("wtp-tx-exchange") + " " + lastEnded().name + " " + lastEnded().status);

		WeaveConf.springboot_reactor_handler_enabled = false;
		assertSame(DONE, new ReactorHttpHandlerAdapter().apply(serverRequest(headers, "/srv"), res));
	}

	@Test
	void routedCallIsTracedAsGatewayStep() {
		NettyRoutingFilter filter = mock(NettyRoutingFilter.class, CALLS_REAL_METHODS);
		MockServerWebExchange ex = MockServerWebExchange.from(MockServerHttpRequest.get("/gw"));
		ex.getAttributes().put(GATEWAY_REQUEST_URL_ATTR, URI.create("http://up:8081/api/a"));
		ex.getAttributes().put(CLIENT_RESPONSE_ATTR, mock(HttpClientResponse.class, i -> HttpResponseStatus.NOT_FOUND));
		TraceContext ctx = startTx("/in", 200);
		origin(() -> Mono.<Void>create(s -> s.success()));
		filter.filter(ex, null).block();
		assertEquals("SpringGateway up:8081 /api/a step=0 status=404 Not Found", lastStep(ctx).toString());

		ex.getAttributes().put(CLIENT_RESPONSE_ATTR, mock(HttpClientResponse.class, i -> HttpResponseStatus.OK));
		KafkaException failure = new KafkaException("refused");
		origin(() -> Mono.<Void>create(s -> s.error(failure)));
		assertThrows(KafkaException.class, () -> filter.filter(ex, null).block());
		// A split limited to 5 keeps "status=200 error=..." whole after the four leading fields. A
		// failed call keeps the response status but records no reason.
		assertEquals("status=200 error=" + failure, lastStep(ctx).toString().split(" ", 5)[4]);
	}

	@Test
	void clientHeadersCarryMultiTrace() {
		TraceContext ctx = startTx("/in", 200);
		TrxStat trStat = new TrxStat();
		trStat.hctx = TxHttpC.startHttpCall(new HttpCallSpec());
		ctx.option = trStat;
		HttpHeaders headers = new DefaultHttpHeaders().add("wtp-tx-exchange", ctx.txid);
		origin(() -> clientRequest(headers));
		new HttpClientOperations().headers(headers);
		// headers stores the caller step id on the call's step, and the expected caller header is
		// built from it.
		long stepId = ((HttpcStepX) trStat.hctx.step).stepId;
		assertEquals("[x-mtrace-spec=POST /in, x-mtrace-caller=" + ctx.transferMTID_CALLERTX(stepId)
				+ ", x-mtrace-poid=" + TraceContext.transferPOID() + "]", headers.entries().toString());
		assertNull(ctx.option);

		headers.clear().add("wtp-tx-exchange", "");
		new HttpClientOperations().headers(headers);
		assertEquals(0, headers.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	void kafkaSendIsTracedWithHeaders() {
		KafkaProducer<String, String> producer = mock(KafkaProducer.class, CALLS_REAL_METHODS);
		ProducerRecord<String, String> record = new ProducerRecord<String, String>("orders", "v");
		TraceContext ctx = startTx("/in", 200);
		KafkaException failure = new KafkaException("no broker");
		origin(() -> {
			throw failure;
		});
		assertSame(failure, assertThrows(KafkaException.class, () -> producer.send(record, null)));
		HttpcStepX step = lastStep(ctx);
		assertEquals("Kafka :0 orders step=" + step.stepId + " status=0 no broker error=" + failure, step.toString());
		assertEquals(ctx.transferMTID_CALLERTX(step.stepId),
				new String(record.headers().lastHeader(ConfMTrace._trace_mtrace_caller_key).value()));
	}

	@Test
	void asyncCallAddsMethodStep() throws Throwable {
		MethodInvocation invocation = invocation(new StringBuilder(), "reverse");
		origin(() -> "ran");
		assertEquals("ran", new AsyncExecutionInterceptor().invoke(invocation));

		TraceContext ctx = startTx("/in", 200);
		WeaveConf.springboot_async_annotation_enabled = false;
		new AsyncExecutionInterceptor().invoke(invocation);
		assertTrue(ctx.steps.isEmpty());

		WeaveConf.springboot_async_annotation_enabled = true;
		assertEquals("ran", new AsyncExecutionInterceptor().invoke(invocation));
		assertEquals("[Async@StringBuilder.reverse]", ctx.steps.toString());
	}

	@Test
	void blockWorksOnNonBlockingThreadOnlyWithFlag() {
		Mono<String> blocked = blockOnParallel(Mono.just("v"));
		assertThrows(IllegalStateException.class, blocked::block);
		WeaveConf.trace_mono_just_block_enabled = true;
		assertEquals("v", blocked.block());
	}

	@Test
	void hookedOperatorCarriesTransactionAcrossThreads() throws Exception {
		HookReactive.hookOperator();
		TraceContext ctx = startTx("/in", 200);
		java.util.concurrent.Future<TraceContext> seen = Mono.delay(Duration.ofMillis(5))
				.map(x -> TraceContextManager.getLocalContext()).toFuture();
		TraceContextManager.detach();
		assertSame(ctx, seen.get());
	}
}
