/*
 * Declares only getHeaders, which the adapter uses to read the topic.
 */
package org.springframework.messaging;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public interface Message<T> {
	MessageHeaders getHeaders();
}
