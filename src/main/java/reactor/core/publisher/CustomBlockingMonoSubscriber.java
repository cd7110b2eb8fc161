/*
 * Keeps a Mono's first value, or its error if no value came, and opens the latch on either.
 * blockingGet2 waits with no thread check, then rethrows the error with a suppressed marker or
 * returns the value, which is null if the Mono completed empty.
 */
package reactor.core.publisher;

import reactor.core.Exceptions;

/**
 * Blocks as BlockingMonoSubscriber does, but also on a non-blocking thread.
 */
final class CustomBlockingMonoSubscriber<T> extends BlockingSingleSubscriber<T> {

	public void onNext(T t) {
		if (value == null) {
			value = t;
			countDown();
		}
	}

	public void onError(Throwable t) {
		if (value == null) {
			error = t;
		}
		countDown();
	}

	T blockingGet2() {
		if (getCount() != 0) {
			try {
				await();
			} catch (InterruptedException ex) {
				dispose();
				throw Exceptions.propagate(ex);
			}
		}
		if (error != null) {
			RuntimeException re = Exceptions.propagate(error);
			re.addSuppressed(new Exception("#block terminated with an error"));
			throw re;
		}
		return value;
	}
}
