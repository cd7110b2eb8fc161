/*
 * Blocks on a lifted Mono by subscribing a blocking subscriber and waiting for its value. A config
 * flag chooses between the standard BlockingMonoSubscriber and CustomBlockingMonoSubscriber with
 * blockingGet2.
 */
package reactor.core.publisher;

import org.reactivestreams.Subscriber;

import valvadex.agent.api.weaving.Weaving;
import valvadex.spring2_1.WeaveConf;

@Weaving
public abstract class MonoLiftFuseable<I, O> {

	abstract public void subscribe(final Subscriber<? super O> actual);

	public O block() {
		if (!WeaveConf.trace_mono_just_block_enabled) {
			BlockingMonoSubscriber<O> subscriber = new BlockingMonoSubscriber<O>();
			subscribe(subscriber);
			return subscriber.blockingGet();
		} else {
			CustomBlockingMonoSubscriber<O> subscriber = new CustomBlockingMonoSubscriber<O>();
			subscribe(subscriber);
			return subscriber.blockingGet2();
		}
	}

}
