/*
 * Keeps an agent transaction attached to whichever thread runs a Reactor signal, since a reactive
 * chain may deliver signals on threads other than the one that subscribed. hookOperator installs a
 * global lift that applies only to operators assembled while a transaction is attached. Each
 * wrapper then re-attaches that transaction around its signals. traceSubscriber attaches a given
 * transaction only while subscribing and ends it on the first of success, error or cancel.
 */
package valvadex.reactive;

import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.util.context.Context;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {
	private static final AtomicBoolean hooked = new AtomicBoolean();

	/** Lifts operators assembled under a transaction: their signals carry it to any thread. */
	public static void hookOperator() {
		// The flag lets only the first call register the lift, however often hookOperator runs.
		if (hooked.compareAndSet(false, true)) {
			Hooks.onEachOperator("valvadex-trace", Operators.lift(sc -> TraceContextManager.getLocalContext() != null,
					(sc, actual) -> new TraceSubscriber<Object>(actual)));
		}
	}

	/** Subscribes m under ctx and ends ctx once, before m's end travels on. */
	public static Mono<Void> traceSubscriber(Mono<Void> m, TraceContext ctx) {
		AtomicBoolean ended = new AtomicBoolean();
		// Success, error and cancel can each end the transaction, and the shared flag lets only
		// the first of them reach endHttpTx.
		Mono<Void> traced = m.doOnSuccessOrError((v, thr) -> end(ctx, ended, thr)).doOnCancel(() -> end(ctx, ended, null));
		return Mono.from(actual -> {
			// Operators subscribed inside see ctx. Detaching in finally clears this thread even if
			// subscribe throws, and it also drops any transaction the caller had attached.
			TraceContextManager.attach(ctx);
			try {
				traced.subscribe(actual);
			} finally {
				TraceContextManager.detach();
			}
		});
	}

	private static void end(TraceContext ctx, AtomicBoolean ended, Throwable thr) {
		if (ended.compareAndSet(false, true)) {
			TxTrace.endHttpTx(ctx, thr);
		}
	}

	static final class TraceSubscriber<T> implements CoreSubscriber<T> {
		final CoreSubscriber<? super T> actual;
		/**
		 * Read when the lift builds the wrapper, that is at subscription, so this is the
		 * subscribing thread's transaction and may be null.
		 */
		final TraceContext ctx = TraceContextManager.getLocalContext();

		TraceSubscriber(CoreSubscriber<? super T> actual) {
			this.actual = actual;
		}

		public Context currentContext() {
			return actual.currentContext();
		}

		public void onSubscribe(Subscription s) {
			run(() -> actual.onSubscribe(s));
		}

		public void onNext(T t) {
			run(() -> actual.onNext(t));
		}

		public void onError(Throwable t) {
			run(() -> actual.onError(t));
		}

		public void onComplete() {
			run(actual::onComplete);
		}

		private void run(Runnable signal) {
			// Attaches only when the thread has none of its own, so a transaction already running
			// there is never replaced, and detaches only what it attached.
			boolean attach = ctx != null && TraceContextManager.getLocalContext() == null;
			if (attach) {
				TraceContextManager.attach(ctx);
			}
			try {
				signal.run();
			} finally {
				if (attach) {
					TraceContextManager.detach();
				}
			}
		}
	}
}
