/*
 * Checks, with the weaving agent loaded, what the woven Feign handler, blocking breaker, reactive
 * breaker and Kafka listener adapter record: steps, message texts, errors and extra fields. Most
 * tests start a transaction on the test thread with TxTrace.startTx, make calls through Example's
 * helpers, and then read the context's profile. texts turns each step hash back into its
 * registered text, so the step order can be compared as a list of strings. reset runs after every
 * test because the WeaveConf flags are static and the context is thread-local, so both would
 * otherwise leak into later tests. Jobs covers the normal recordings; Rules covers the edge cases.
 */
package org.springframework.cloud.openfeign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import feign.FeignException;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JCircuitBreakerFactory;
import org.springframework.cloud.client.circuitbreaker.CircuitBreaker;
import org.springframework.cloud.client.circuitbreaker.ReactiveCircuitBreaker;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.resilience4j.circuitbreaker.WeaveConf;

/** Runs under the stand-in agent, so the library classes below are the woven ones. */
class WeavingTest {

    /**
     * getName gives the binary name of the nested interface, so this is
     * "org.springframework.cloud.openfeign.Example$Greeting.hello".
     */
    static final String GREETING = Example.Greeting.class.getName() + ".hello";
    static final String REACTIVE_RUN = "org.springframework.cloud.circuitbreaker.resilience4j.ReactiveResilience4JCircuitBreaker.run";
    static final String REACTIVE_MESSAGE = "Reactive Resilience4J CircuitBreaker";
    static final String FALLBACK_MESSAGE = "Resilience4J CircuitBreaker Fallback";

    /** A Kafka listener bean that keeps the trace context it ran under. */
    public static class Recorder {
        /**
         * One entry for each listen call, in the order of the calls; an entry is null if no
         * context was attached.
         */
        final List<TraceContext> seen = new ArrayList<>();

        public void listen(String payload) {
            seen.add(TraceContextManager.getLocalContext());
            if (payload.startsWith("reject")) {
                throw new IllegalArgumentException("rejected " + payload);
            }
        }
    }

    @AfterEach
    void reset() {
        // Without this, a context left attached would show up in tests such as
        // withoutTraceContextResultsAndExceptionsPassUnchanged, which expect none on the thread.
        TraceContextManager.detach();
        setFlags(true);
    }

    /**
     * Sets all six WeaveConf flags at once; reset uses it to turn them back on.
     */
    static void setFlags(boolean on) {
        WeaveConf.trace_openfeign_message_enabled = on;
        WeaveConf.trace_openfeign_method_enabled = on;
        WeaveConf.trace_circuitbreaker_message_enabled = on;
        WeaveConf.trace_circuitbreaker_method_enabled = on;
        WeaveConf.trace_circuitbreaker_reactor_message_enabled = on;
        WeaveConf.trace_circuitbreaker_reactor_method_enabled = on;
    }

    static List<String> texts(TraceContext ctx) {
        // Message steps are looked up in the MESSAGE table and every other step in the METHOD
        // table. A hash that was never registered maps to null.
        return ctx.profile.getSteps().stream()
                .map(step -> (step instanceof MessageStep ? DataTextAgent.MESSAGE : DataTextAgent.METHOD).get(step.hash)).toList();
    }

    static void assertAllPopped(TraceContext ctx) {
        for (Step step : ctx.profile.getSteps()) {
            // Fails on the first step that was pushed and never popped, naming its method text.
            assertFalse(ctx.profile.isOpen(step), () -> DataTextAgent.METHOD.get(step.hash) + " not popped");
        }
    }

    /** The steps of one run that succeeded, then one that failed and fell back, on the breaker "id". */
    static void assertReactiveSteps(TraceContext ctx, String failure) {
        String idStep = "ReactiveResilience4JCircuitBreaker.id";
        // Indexes 0 to 2 belong to the successful run and indexes 3 to 7 to the failed run, which
        // adds a fallback message step and a fallback id step after its own three.
        assertEquals(List.of(REACTIVE_RUN, REACTIVE_MESSAGE, idStep, REACTIVE_RUN, REACTIVE_MESSAGE, idStep,
                REACTIVE_MESSAGE + " Fallback", "ReactiveResilience4JCircuitBreaker.Fallback.id"), texts(ctx));
        List<Step> steps = ctx.profile.getSteps();
        assertEquals("reactive circuit breaker: id", ((MessageStep) steps.get(1)).desc);
        assertNull(((MethodStepX) steps.get(2)).exception);
        // Only the id step of the failed run carries an exception, and that exception text is the
        // failure's message.
        assertEquals(failure, ((MethodStepX) steps.get(5)).exception);
        assertEquals("fallback: id\nexception: java.lang.IllegalStateException\nmessage: " + failure, ((MessageStep) steps.get(6)).desc);
        assertAllPopped(ctx);
    }

    @Nested
    class Jobs {

        @Test
        void kafkaListenerRecordIsTracedAsTransaction() throws Exception {
            Recorder recorder = new Recorder();
            RecordMessagingMessageListenerAdapter<String, String> adapter = Example.listener(recorder);

            // The first record is at offset 0 and succeeds. The second, at offset 1, starts with
            // "reject", so listen throws.
            adapter.onMessage(new ConsumerRecord<>("orders", 0, 0L, "key", "order-1"), null, null);
            RuntimeException thrown = assertThrows(RuntimeException.class,
                    () -> adapter.onMessage(new ConsumerRecord<>("orders", 0, 1L, "key", "reject-2"), null, null));

            // The context the listener ran under is named from the record's topic, "orders".
            assertEquals("kafka:orders", recorder.seen.get(0).name);
            assertNull(recorder.seen.get(0).getError());
            assertEquals("rejected reject-2", thrown.getCause().getMessage());
            // The error recorded on the second context is the wrapper that the adapter threw, the
            // very same object and not its cause.
            assertSame(thrown, recorder.seen.get(1).getError());
            // Both contexts are gone from the thread once onMessage returns, whether the call
            // succeeded or threw.
            assertNull(TraceContextManager.getLocalContext());
        }

        @Test
        void feignCallRecordsClientAndStepsUnderCallersContext() {
            TraceContext ctx = TxTrace.startTx("feign");

            assertEquals("hello world", Example.greeting(Example.breakerFactory()).hello("world"));

            // A successful call records three steps: the OpenFeign message, the invoke method step
            // and the hello method step.
            assertEquals(List.of("OpenFeign", FeignCircuitBreakerInvocationHandler.class.getName() + ".invoke", GREETING), texts(ctx));
            assertEquals("FeignClient\nname: greeting\nurl: http://greeting\ntype: " + Example.Greeting.class,
                    ((MessageStep) ctx.profile.getSteps().get(0)).desc);
            // A call that did not fall back leaves the extra field "fallback", which names the
            // interface and method that a fallback would use.
            MapValue fallback = (MapValue) ctx.getExtraField("fallback");
            assertEquals(Example.Greeting.class.getName(), ((TextValue) fallback.get("declaringClass")).value);
            assertEquals("hello", ((TextValue) fallback.get("fallbackMethod")).value);
            assertNull(ctx.getError());
            assertAllPopped(ctx);
        }

        @Test
        void failedFeignCallRecordsBreakerFallbackAndError() {
            TraceContext ctx = TxTrace.startTx("feign");

            assertEquals("fallback for fail", Example.greeting(Example.breakerFactory()).hello("fail"));

            // A failed call records two more steps after the first hello: the fallback message,
            // then hello again, for the fallback's own call.
            assertEquals(List.of("OpenFeign", FeignCircuitBreakerInvocationHandler.class.getName() + ".invoke", GREETING,
                    FALLBACK_MESSAGE, GREETING), texts(ctx));
            // The 500 from Example.CLIENT becomes Feign's InternalServerError, and that exception
            // is recorded as the transaction's error.
            FeignException error = assertInstanceOf(FeignException.InternalServerError.class, ctx.getError());
            assertEquals("fallback: " + GREETING + "\nexception: " + error.getClass().getName() + "\nmessage: " + error.getMessage(),
                    ((MessageStep) ctx.profile.getSteps().get(3)).desc);
            // The fallback consumed the "fallback" field, so it is gone;
            // fallbackFieldIsReadOnceSoALaterFallbackRecordsNoStaleNames depends on this.
            assertNull(ctx.getExtraField("fallback"));
            assertAllPopped(ctx);
        }

        @Test
        void blockingBreakerRunsSupplierAndFallbackUnderCallersContext() {
            TraceContext ctx = TxTrace.startTx("breaker");
            CircuitBreaker breaker = Example.breakerFactory().create("direct");
            List<Object> seen = new ArrayList<>();

            // Both add calls return true, so && runs them both, in order: seen gets the pool
            // thread first and the context second. The fallback returns false and is never
            // reached.
            breaker.run(() -> seen.add(Thread.currentThread()) && seen.add(TraceContextManager.getLocalContext()), t -> false);
            breaker.run(() -> {
                throw new IllegalStateException("down");
            }, t -> seen.add(TraceContextManager.getLocalContext()));

            // The supplier ran on a thread other than the test thread, yet both it and the
            // fallback saw the caller's context.
            assertNotSame(Thread.currentThread(), seen.get(0));
            assertSame(ctx, seen.get(1));
            assertSame(ctx, seen.get(2));
            // The caller's own thread still holds its context after both runs.
            assertSame(ctx, TraceContextManager.getLocalContext());
        }

        @Test
        void reactiveMonoRecordsRunIdAndFallbackSteps() {
            TraceContext ctx = TxTrace.startTx("mono");
            ReactiveCircuitBreaker breaker = Example.reactiveBreaker("id");

            assertEquals("value", breaker.run(Mono.just("value"), t -> Mono.just("fallback")).block());
            assertEquals("fallback", breaker.run(Mono.<String>error(new IllegalStateException("mono failed")),
                    t -> Mono.just("fallback")).block());

            assertReactiveSteps(ctx, "mono failed");
        }

        @Test
        void reactiveFluxRecordsRunIdAndFallbackSteps() {
            TraceContext ctx = TxTrace.startTx("flux");
            ReactiveCircuitBreaker breaker = Example.reactiveBreaker("id");

            assertEquals(List.of("a", "b"), breaker.run(Flux.just("a", "b"), t -> Flux.just("fallback")).collectList().block());
            assertEquals(List.of("fallback"), breaker.run(Flux.<String>error(new IllegalStateException("flux failed")),
                    t -> Flux.just("fallback")).collectList().block());

            assertReactiveSteps(ctx, "flux failed");
        }

        @Test
        void settingsSwitchTheirStepsOff() {
            // The flags are turned off before the transaction starts and before the calls, so none
            // of the woven code records anything.
            setFlags(false);
            TraceContext ctx = TxTrace.startTx("quiet");

            assertEquals("fallback for fail", Example.greeting(Example.breakerFactory()).hello("fail"));
            assertEquals("fallback", Example.reactiveBreaker("id").run(Flux.<String>error(new IllegalStateException("down")),
                    t -> Flux.just("fallback")).blockLast());

            // The Feign call still falls back, yet no step and no error are recorded when every
            // flag is off.
            assertEquals(List.of(), texts(ctx));
            assertNull(ctx.getError());
        }
    }

    @Nested
    class Rules {

        @Test
        void withoutTraceContextResultsAndExceptionsPassUnchanged() {
            Example.Greeting greeting = Example.greeting(Example.breakerFactory());
            CircuitBreaker breaker = Example.breakerFactory().create("plain");
            ReactiveCircuitBreaker reactive = Example.reactiveBreaker("plain");
            IllegalStateException failure = new IllegalStateException("down");

            assertEquals("hello world", greeting.hello("world"));
            assertEquals("fallback for fail", greeting.hello("fail"));
            // With no caller context, the supplier on the pool thread sees null as well, and run
            // returns that null.
            assertNull(breaker.run(TraceContextManager::getLocalContext, t -> null));
            // The fallback rethrows the exception it was given, so the caller receives the same
            // instance, neither wrapped nor replaced.
            assertSame(failure, assertThrows(IllegalStateException.class, () -> breaker.run(() -> {
                throw failure;
            }, t -> {
                throw (IllegalStateException) t;
            })));
            assertEquals("value", reactive.run(Mono.just("value"), t -> Mono.just("fallback")).block());
            // Mono::just turns the failure into the fallback's value, so block returns that same
            // exception object; Flux::just does the same for blockLast.
            assertSame(failure, reactive.run(Mono.error(failure), Mono::just).block());
            assertSame(failure, reactive.run(Flux.error(failure), Flux::just).blockLast());
            assertNull(TraceContextManager.getLocalContext());
        }

        @Test
        void fallbackFieldIsReadOnceSoALaterFallbackRecordsNoStaleNames() {
            TraceContext ctx = TxTrace.startTx("stale");
            Resilience4JCircuitBreakerFactory factory = Example.breakerFactory();

            // Leaves the fallback field consumed, as in
            // failedFeignCallRecordsBreakerFallbackAndError.
            Example.greeting(factory).hello("fail");
            factory.create("direct").run(() -> {
                throw new IllegalStateException("down");
            }, t -> "fallback");

            // The list is the same as after the failed Feign call alone, so the direct breaker's
            // fallback added no steps.
            assertEquals(List.of("OpenFeign", FeignCircuitBreakerInvocationHandler.class.getName() + ".invoke", GREETING,
                    FALLBACK_MESSAGE, GREETING), texts(ctx));
        }

        @Test
        void pooledBreakerThreadKeepsNoTraceContext() throws Exception {
            // With one thread, the task submitted later runs on the same thread that ran the
            // breaker's supplier.
            ExecutorService pool = Executors.newSingleThreadExecutor();
            Resilience4JCircuitBreakerFactory factory = Example.breakerFactory();
            factory.configureExecutorService(pool);
            TraceContext ctx = TxTrace.startTx("pooled");

            // While the run lasts, the pool thread sees the caller's context.
            assertSame(ctx, factory.create("pooled").run(TraceContextManager::getLocalContext, t -> null));

            // Afterwards that same thread holds no context, so a later task on it cannot inherit
            // the finished run's context.
            assertNull(pool.submit(TraceContextManager::getLocalContext).get());
            pool.shutdown();
        }

        @Test
        void outerRunStepsFollowTheMethodFlag() {
            // Only the reactive method flag is off, so the message flag still records one message
            // step for each run.
            WeaveConf.trace_circuitbreaker_reactor_method_enabled = false;
            TraceContext ctx = TxTrace.startTx("flags");
            ReactiveCircuitBreaker breaker = Example.reactiveBreaker("id");

            breaker.run(Mono.just("value"), t -> Mono.just("fallback")).block();
            breaker.run(Flux.just("value"), t -> Flux.just("fallback")).blockLast();

            // One message step for the Mono run and one for the Flux run, with no run or id method
            // steps.
            assertEquals(List.of(REACTIVE_MESSAGE, REACTIVE_MESSAGE), texts(ctx));
            assertAllPopped(ctx);
        }
    }
}
