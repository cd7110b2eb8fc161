/*
 * Wraps a Kafka send in an outbound-call trace. The record's topic becomes the call URL, and a
 * step id derived from the record headers is attached. The call is started before
 * OriginMethod.call() and ended afterwards, together with any thrown error's message.
 */
package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.spring2_1.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {

	public java.util.concurrent.Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		Headers header = record.headers();
		String topic = record.topic();
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = "Kafka";
		spec.host = "";
		spec.port = 0;
		spec.url = topic;
		spec.stepId = KafkaProfile.sendKafkaHeader(header);
		HttpcContext ctx = TxHttpC.startHttpCall(spec);
		Throwable thr = null;
		try {
			return (java.util.concurrent.Future<RecordMetadata>) OriginMethod.call();
		} catch (Throwable t) {
			thr = t;
			// The throwable is rethrown unchanged, and the finally block records it before it
			// propagates.
			throw t;
		} finally {
			if (thr != null)
				TxHttpC.endHttpCall(ctx, 0, thr.getMessage(), thr);
			else
				TxHttpC.endHttpCall(ctx, 0, null, null);
		}

	}

}
