/*
 * Empty @SkipLoad interface typing the consumer parameter of invokeHandler.
 */
package org.apache.kafka.clients.consumer;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public interface Consumer<K,V> {

}
