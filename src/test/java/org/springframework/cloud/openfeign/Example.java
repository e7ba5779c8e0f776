/*
 * Builds a Feign client that runs behind a Resilience4J circuit breaker, a blocking breaker, a
 * reactive breaker and a Kafka record listener adapter, then drives each of them from main. main
 * opens the transaction "example" on its own thread and makes one successful call and one failing
 * call on each breaker path. It then ends the transaction and feeds two records to the listener
 * with no transaction open. The static helpers are shared with WeavingTest, so the tests build the
 * same objects that main prints.
 */
package org.springframework.cloud.openfeign;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import feign.Client;
import feign.Param;
import feign.RequestLine;
import feign.Response;
import feign.Target;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.cloud.circuitbreaker.resilience4j.ReactiveResilience4JCircuitBreakerFactory;
import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JCircuitBreakerFactory;
import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JConfigurationProperties;
import org.springframework.cloud.client.circuitbreaker.CircuitBreaker;
import org.springframework.cloud.client.circuitbreaker.ReactiveCircuitBreaker;
import org.springframework.kafka.listener.adapter.HandlerAdapter;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Plays the application that the agent weaves: a Feign client behind a Resilience4J circuit breaker,
 * a breaker used directly, a reactive breaker, and a Kafka listener. Run it with the stand-in agent.
 */
public class Example {

    public interface Greeting {
        @RequestLine("GET /hello/{name}")
        String hello(@Param("name") String name);
    }

    /** A Kafka listener bean: rejects the payloads that say so. */
    public static class Orders {
        /**
         * Reads the name of the trace context attached to the listener thread, so a context has to
         * be attached while this runs.
         */
        public void listen(String payload) {
            if (payload.startsWith("reject")) {
                throw new IllegalArgumentException("order rejected: " + payload);
            }
            System.out.println("listener handled " + payload + " in " + TraceContextManager.getLocalContext().name);
        }
    }

    /** Answers in process, with no network; the path /hello/fail gets a 500. */
    static final Client CLIENT = (request, options) -> {
        boolean fail = request.url().endsWith("/fail");
        return Response.builder().request(request).status(fail ? 500 : 200).reason(fail ? "Server Error" : "OK")
                .body((fail ? "broken" : "hello " + request.url().substring(request.url().lastIndexOf('/') + 1)), StandardCharsets.UTF_8)
                .build();
    };

    /**
     * Each call builds fresh default registries, so breaker state such as failure counts is never
     * shared between two factories or between two tests.
     */
    static Resilience4JCircuitBreakerFactory breakerFactory() {
        return new Resilience4JCircuitBreakerFactory(CircuitBreakerRegistry.ofDefaults(), TimeLimiterRegistry.ofDefaults(),
                null, new Resilience4JConfigurationProperties());
    }

    /**
     * The id names the breaker, and the recorded steps carry it; WeavingTest passes "id" and
     * expects "reactive circuit breaker: id".
     */
    static ReactiveCircuitBreaker reactiveBreaker(String id) {
        return new ReactiveResilience4JCircuitBreakerFactory(CircuitBreakerRegistry.ofDefaults(), TimeLimiterRegistry.ofDefaults(),
                new Resilience4JConfigurationProperties()).create(id);
    }

    /**
     * The resolver names the breaker of hello "greeting_hello". CLIENT replaces the HTTP client,
     * and the lambda implements Greeting as the fallback: hello("fail") gets a 500 and returns
     * "fallback for fail".
     */
    static Greeting greeting(Resilience4JCircuitBreakerFactory factory) {
        FeignCircuitBreaker.Builder builder = FeignCircuitBreaker.builder().circuitBreakerFactory(factory).feignClientName("greeting")
                .circuitBreakerNameResolver((client, target, method) -> client + "_" + method.getName());
        builder.client(CLIENT);
        Greeting fallback = name -> "fallback for " + name;
        return builder.target(new Target.HardCodedTarget<>(Greeting.class, "greeting", "http://greeting"), fallback);
    }

    /**
     * The weave of the same name hides the library's MessagingMessageListenerAdapter from javac here,
     * so its setHandlerMethod is called by reflection.
     */
    static RecordMessagingMessageListenerAdapter<String, String> listener(Object bean) throws ReflectiveOperationException {
        Method method = bean.getClass().getMethod("listen", String.class);
        // afterPropertiesSet sets up the factory's argument resolvers, which
        // createInvocableHandlerMethod below needs in order to turn the record's payload into the
        // String parameter.
        DefaultMessageHandlerMethodFactory methods = new DefaultMessageHandlerMethodFactory();
        methods.afterPropertiesSet();
        RecordMessagingMessageListenerAdapter<String, String> adapter = new RecordMessagingMessageListenerAdapter<>(bean, method);
        // Without a handler method, the adapter has no way to invoke listen on the bean.
        adapter.getClass().getMethod("setHandlerMethod", HandlerAdapter.class)
                .invoke(adapter, new HandlerAdapter(methods.createInvocableHandlerMethod(bean, method)));
        return adapter;
    }

    public static void main(String[] args) throws Exception {
        // Attaches the new context to the main thread, so the calls below run inside the
        // transaction "example" until endTx.
        TraceContext ctx = TxTrace.startTx("example");

        Resilience4JCircuitBreakerFactory factory = breakerFactory();
        Greeting greeting = greeting(factory);
        System.out.println("feign: " + greeting.hello("world"));
        // Takes the /fail path: the 500 goes to the fallback and prints "fallback for fail".
        System.out.println("feign: " + greeting.hello("fail"));

        CircuitBreaker breaker = factory.create("direct");
        // The supplier runs on a pool thread, not on main, and prints that thread's name together
        // with the context name it sees, which WeavingTest expects to be the caller's context.
        System.out.println("breaker: " + breaker.run(() -> "supplier on " + Thread.currentThread().getName() + " in "
                + TraceContextManager.getLocalContext().name, t -> "unused"));
        // The supplier throws, so the fallback gets that exception and prints "direct call failed"
        // as its message.
        System.out.println("breaker: " + breaker.run(() -> {
            throw new IllegalStateException("direct call failed");
        }, t -> "fallback on " + Thread.currentThread().getName() + " in " + TraceContextManager.getLocalContext().name + " after " + t.getMessage()));

        ReactiveCircuitBreaker reactive = reactiveBreaker("reactive");
        System.out.println("mono: " + reactive.run(Mono.just("mono value"), t -> Mono.just("mono fallback")).block());
        System.out.println("mono: " + reactive.run(Mono.<String>error(new IllegalStateException("mono failed")),
                t -> Mono.just("mono fallback after " + t.getMessage())).block());
        // collectList gathers the Flux into one list, so the success case prints [a, b] and the
        // error case prints a list holding the one fallback string.
        System.out.println("flux: " + reactive.run(Flux.just("a", "b"), t -> Flux.just("flux fallback")).collectList().block());
        System.out.println("flux: " + reactive.run(Flux.<String>error(new IllegalStateException("flux failed")),
                t -> Flux.just("flux fallback after " + t.getMessage())).collectList().block());

        // Passing null records no error. endTx detaches the context and prints the report, so the
        // listener calls below run with no transaction of main's.
        TxTrace.endTx(ctx, null);

        RecordMessagingMessageListenerAdapter<String, String> adapter = listener(new Orders());
        for (String order : List.of("order-1", "reject-2")) {
            try {
                // "reject-2" makes listen throw. The adapter rethrows the failure wrapped in a
                // RuntimeException, so the catch prints the wrapper's class and the listener's
                // exception as its cause.
                adapter.onMessage(new ConsumerRecord<>("orders", 0, 0L, "key", order), null, null);
            } catch (RuntimeException e) {
                System.out.println("listener threw " + e.getClass().getSimpleName() + " caused by " + e.getCause());
            }
        }
        // The breaker's cached thread pool would keep the JVM alive for a minute.
        System.exit(0);
    }
}
