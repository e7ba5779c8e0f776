/*
 * Wraps a Kafka listener's handler call in a trace transaction named after the message's received
 * topic. A transaction is started from the message headers, OriginMethod.call() supplies the
 * return value, and the finally block ends the transaction with any recorded runtime exception.
 * Failures in starting or ending tracing are caught and ignored so they do not change the
 * handler's outcome.
 */
package org.springframework.kafka.listener.adapter;

import org.apache.kafka.clients.consumer.Consumer;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.messaging.Message;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
public class MessagingMessageListenerAdapter {

	protected final Object invokeHandler(Object data, Acknowledgment acknowledgment, Message<?> message,
			Consumer<?, ?> consumer) {
		// Starts null so endTx still gets a value when startTx fails.
		TraceContext ctx = null;
		Throwable thr=null;
		try {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("kafka:");
				// Topic "orders" yields "kafka:orders"; a missing header appends "null".
				sb.append(message.getHeaders().get("kafka_receivedTopic"));
				ctx = TxTrace.startTx(sb.toString());
			}catch(Throwable t){
				
			}
			return OriginMethod.call();
		}catch(RuntimeException e) {
			// Only RuntimeExceptions are recorded; any other throwable reaches endTx with thr
			// still null.
			thr=e;
			throw e;
		}finally{
			// Runs after both a normal return and a thrown exception.
			try{
				TxTrace.endTx(ctx, thr);
			}catch(Throwable th) {
				
			}
		}
		
	}
	
}
