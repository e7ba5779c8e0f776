/*
 * Abstract key lookup that the adapter queries with "kafka_receivedTopic".
 */
package org.springframework.messaging;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public abstract class MessageHeaders {
	public abstract Object get(Object key);
	
}
