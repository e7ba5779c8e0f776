/*
 * Instruments the reactive circuit breaker's run for Mono and Flux by recording timed steps on the
 * calling thread's trace context. Each call pushes an outer step for run itself, adds a message
 * naming the breaker id, and pushes an inner step for that id. Operators on toRun close the inner
 * step, and doFinally on the publisher returned by the original method closes the outer one. The
 * fallback is swapped for a wrapper that records the failure, pushes its own step and closes it
 * when the fallback publisher ends. Each tracing block swallows its own Throwable.
 */
package org.springframework.cloud.circuitbreaker.resilience4j;

import java.util.function.Function;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import reactor.util.context.ContextView;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.resilience4j.circuitbreaker.WeaveConf;
import valvadex.util.HashUtil;

@Weaving
public class ReactiveResilience4JCircuitBreaker {

    /**
     * Breaker id, read to build the message text and the step names ending in the id, such as
     * "ReactiveResilience4JCircuitBreaker.<id>" and
     * "ReactiveResilience4JCircuitBreaker.Fallback.<id>".
     */
    private String id;

    public <T> Mono<T> run(Mono<T> toRun, Function<Throwable, Mono<T>> fallback) {
        // Looked up once on the calling thread; the lambdas below reuse this captured value
        // because they can run later on a thread whose thread-local lookup returns null or another
        // context.
        TraceContext ctx = TraceContextManager.getLocalContext();

        MethodStepX thisMethod = null;
        LocalContext thisMethodLocalContext = null;
        try {
            // Outer step for run itself. It is pushed before the id step, so it sits beneath it on
            // the profile and is popped last, from doFinally.
            if (WeaveConf.trace_circuitbreaker_reactor_method_enabled && ctx != null) {
                String thisMethodName = this.getClass().getName() + ".run";
                int thisMethodHash = HashUtil.hash(thisMethodName);
                // Registers the name under its hash; the step itself carries only the hash.
                DataTextAgent.METHOD.add(thisMethodHash, thisMethodName);
                thisMethod = new MethodStepX();
                thisMethod.start_time = ctx.getElapsedTime();
                thisMethod.hash = thisMethodHash;
                ctx.profile.push(thisMethod);

                // Set only when tracing is on and ctx exists; otherwise it stays null and the
                // doFinally handler skips the outer step.
                thisMethodLocalContext = new LocalContext(ctx, thisMethod);
            }
        } catch (Throwable ignore) {
        }

        // Effectively final copy, because the doFinally lambda cannot capture the reassigned
        // local.
        final LocalContext finalThisMethodLocalContext = thisMethodLocalContext;

        MethodStepX idStep = null;
        try {

            // The message is added to the profile, not pushed, so it needs no matching pop.
            if (WeaveConf.trace_circuitbreaker_reactor_message_enabled && ctx != null) {
                String messageName = "Reactive Resilience4J CircuitBreaker";
                int messageHash = HashUtil.hash(messageName);
                DataTextAgent.MESSAGE.add(messageHash, messageName);
                MessageStep ms = new MessageStep();
                ms.hash = messageHash;
                ms.start_time = ctx.getElapsedTime();
                StringBuilder desc = new StringBuilder();
                desc.append("reactive circuit breaker: ").append(id);
                ms.desc = desc.toString();
                ctx.profile.add(ms);
            }
        } catch (Throwable ignore) {
        }

        try {
            // Inner step named after the breaker id; stays null when tracing is off or ctx is
            // null, which makes the handlers below skip timing.
            if (WeaveConf.trace_circuitbreaker_reactor_method_enabled && ctx != null) {
                String methodName = "ReactiveResilience4JCircuitBreaker." + id;
                int methodHash = HashUtil.hash(methodName);
                DataTextAgent.METHOD.add(methodHash, methodName);
                idStep = new MethodStepX();
                idStep.start_time = ctx.getElapsedTime();
                idStep.hash = methodHash;
                ctx.profile.push(idStep);
            }
        } catch (Throwable ignore) {
        }

        // Built even when ctx or idStep is null, so the context entry below never holds a null value;
        // the handlers then skip timing through their null checks on ctx and step.
        final LocalContext firstLocalContext = new LocalContext(ctx, idStep);

        // Closes the id step as soon as toRun errors. For example, start_time 120 and elapsed time
        // 185 give step.elapsed 65, raise method_count by 1 and add 65 to method_time.
        toRun = toRun.doOnError((error) -> {
            try {
                if (firstLocalContext != null) {
                    MethodStepX step = (MethodStepX) firstLocalContext.step;
                    if (ctx != null && step != null) {
                        step.elapsed = ctx.getElapsedTime() - step.start_time;
                        ctx.method_count++;
                        ctx.method_time += step.elapsed;
                        if (error != null) {
                            step.exception = error.getMessage();
                        }
                        ctx.profile.pop(step);
                    }
                }
            } catch (Throwable ignore) {
            }
        }).doOnEach(signal -> {
            // Completion path for the id step. The LocalContext comes back through the "run" key
            // that contextWrite below places in the subscriber context, not through the local
            // variable.
            try {
                if (signal != null && signal.isOnComplete()) {
                    ContextView contextView = signal.getContextView();
                    // Guards against a context view without the key, since get throws when the key
                    // is absent.
                    if (contextView.hasKey("run")) {
                        LocalContext lc = contextView.get("run");
                        if (lc != null) {
                            MethodStepX step = (MethodStepX) lc.step;
                            if (ctx != null && step != null) {
                                step.elapsed = ctx.getElapsedTime() - step.start_time;
                                ctx.method_count++;
                                ctx.method_time += step.elapsed;
                                if (signal.hasError()) {
                                    Throwable error = signal.getThrowable();
                                    step.exception = error.getMessage();
                                    ctx.handleMethodErrorStack(error);
                                }
                                // Pops the id step that was pushed before subscription, leaving
                                // the outer run step on top.
                                ctx.profile.pop(step);
                            }

                            lc = null;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }).contextWrite(Context.of("run", firstLocalContext));


        // Keeps the caller's fallback before the parameter is reassigned, so the wrapper calls the
        // original function and not itself.
        Function<Throwable, Mono<T>> finalFallback = fallback;
        fallback = (throwable) -> {
            // Looked up again because the fallback is applied later, possibly on another thread;
            // the captured ctx is used when that thread has no context.
            TraceContext fallbackCtx = TraceContextManager.getLocalContext();
            TraceContext finalCtx = fallbackCtx != null ? fallbackCtx : ctx;

            MethodStepX fallbackMethodStep = null;
            // With no context at all, neither a message nor a step is recorded and
            // fallbackMethodStep stays null, so the handler below only passes signals through.
            if (finalCtx != null) {
                try {
                    if (WeaveConf.trace_circuitbreaker_reactor_message_enabled) {
                        String messageName = "Reactive Resilience4J CircuitBreaker Fallback";
                        int messageHash = HashUtil.hash(messageName);
                        DataTextAgent.MESSAGE.add(messageHash, messageName);
                        MessageStep ms = new MessageStep();
                        ms.hash = messageHash;
                        ms.start_time = ctx.getElapsedTime();
                        StringBuilder desc = new StringBuilder();
                        // Builds text such as "fallback: orders", then "exception:
                        // java.lang.IllegalStateException", then "message: ..." on separate lines.
                        desc.append("fallback: ").append(id).append("\n");
                        desc.append("exception: ").append(throwable.getClass().getName()).append("\n");
                        desc.append("message: ").append(throwable.getMessage());
                        ms.desc = desc.toString();
                        ctx.profile.add(ms);
                    }
                } catch (Throwable ignore) {
                }

                try {
                    // Fallback step pushed before the fallback publisher is created, so its time
                    // covers the whole fallback run.
                    if (WeaveConf.trace_circuitbreaker_reactor_method_enabled) {
                        String methodName = "ReactiveResilience4JCircuitBreaker.Fallback." + id;
                        int methodHash = HashUtil.hash(methodName);
                        DataTextAgent.METHOD.add(methodHash, methodName);
                        fallbackMethodStep = new MethodStepX();
                        fallbackMethodStep.start_time = finalCtx.getElapsedTime();
                        fallbackMethodStep.hash = methodHash;
                        ctx.profile.push(fallbackMethodStep);
                    }
                } catch (Throwable ignore) {
                }
            }


            // The fallback step is closed on completion or on an error from the fallback publisher.
            return finalFallback.apply(throwable).doOnEach(signal -> {
                // Only terminal signals are handled here; value signals pass through without
                // touching the step.
                try {
                    if (signal.isOnComplete() || signal.isOnError()) {
                        ContextView contextView = signal.getContextView();
                        // The LocalContext is read from the "fallback" key that contextWrite at
                        // the end of this chain adds to the subscriber context.
                        if (contextView.hasKey("fallback")) {
                            LocalContext lc = contextView.get("fallback");
                            if (lc != null) {
                                MethodStepX step = (MethodStepX) lc.step;
                                // A null step means method tracing was off or no context existed
                                // when the wrapper ran, so nothing is popped.
                                if (finalCtx != null && step != null) {
                                    step.elapsed = ctx.getElapsedTime() - step.start_time;
                                    ctx.method_count++;
                                    ctx.method_time += step.elapsed;
                                    ctx.profile.pop(step);
                                }

                                lc = null;
                            }

                        }
                    }
                } catch (Throwable ignored) {
                }

            }).contextWrite(Context.of("fallback", new LocalContext(finalCtx, fallbackMethodStep)));
        };

        // Runs the woven original body. toRun and fallback are reassigned before this call, so the
        // wrapping has to stay ahead of it.
        Mono<T> out = (Mono<T>) OriginMethod.call();

        // doFinally runs on completion, error or cancellation, so the outer run step is popped
        // however the returned Mono ends. Its time is measured with the captured ctx.
        return out.doFinally(signalType -> {
            try {
                if (finalThisMethodLocalContext != null) {
                    MethodStepX step = (MethodStepX) finalThisMethodLocalContext.step;
                    if (finalThisMethodLocalContext.context != null && step != null) {
                        step.elapsed = ctx.getElapsedTime() - step.start_time;
                        finalThisMethodLocalContext.context.method_count++;
                        finalThisMethodLocalContext.context.method_time += step.elapsed;
                        finalThisMethodLocalContext.context.profile.pop(step);
                    }
                }
            } catch (Throwable ignore) {
            }
        });
    }


    /**
     * Same flow as the Mono overload.
     */
    public <T> Flux<T> run(Flux<T> toRun, Function<Throwable, Flux<T>> fallback) {
        // Captured on the calling thread for reuse inside the operators, exactly as in the Mono
        // overload.
        TraceContext ctx = TraceContextManager.getLocalContext();

        MethodStepX thisMethod = null;
        LocalContext thisMethodLocalContext = null;
        try {
            // Outer run step, pushed first and popped last from doFinally.
            if (WeaveConf.trace_circuitbreaker_reactor_method_enabled && ctx != null) {
                String thisMethodName = this.getClass().getName() + ".run";
                int thisMethodHash = HashUtil.hash(thisMethodName);
                DataTextAgent.METHOD.add(thisMethodHash, thisMethodName);
                thisMethod = new MethodStepX();
                thisMethod.start_time = ctx.getElapsedTime();
                thisMethod.hash = thisMethodHash;
                ctx.profile.push(thisMethod);

                thisMethodLocalContext = new LocalContext(ctx, thisMethod);
            }
        } catch (Throwable ignore) {
        }

        final LocalContext finalThisMethodLocalContext = thisMethodLocalContext;

        MethodStepX idStep = null;
        // Unlike the Mono overload, a single ctx check guards both the message and the id step,
        // and each keeps its own try.
        if (ctx != null) {
            try {
                if (WeaveConf.trace_circuitbreaker_reactor_message_enabled) {
                    String messageName = "Reactive Resilience4J CircuitBreaker";
                    int messageHash = HashUtil.hash(messageName);
                    DataTextAgent.MESSAGE.add(messageHash, messageName);
                    MessageStep ms = new MessageStep();
                    ms.hash = messageHash;
                    ms.start_time = ctx.getElapsedTime();
                    StringBuilder desc = new StringBuilder();
                    desc.append("reactive circuit breaker: ").append(id);
                    ms.desc = desc.toString();
                    ctx.profile.add(ms);
                }
            } catch (Throwable ignore) {
            }

            try {
                // Id step named after the breaker; it stays null when method tracing is off.
                if (WeaveConf.trace_circuitbreaker_reactor_method_enabled) {
                    String methodName = "ReactiveResilience4JCircuitBreaker." + id;
                    int methodHash = HashUtil.hash(methodName);
                    DataTextAgent.METHOD.add(methodHash, methodName);
                    idStep = new MethodStepX();
                    idStep.start_time = ctx.getElapsedTime();
                    idStep.hash = methodHash;
                    ctx.profile.push(idStep);
                }
            } catch (Throwable ignore) {
            }
        }

        // Always built, possibly holding a null ctx or step, so the "run" context entry written
        // below never holds a null value.
        final LocalContext firstLocalContext = new LocalContext(ctx, idStep);

        // The error path closes the id step right away and copies the error message onto it.
        toRun = toRun.doOnError((error) -> {
            try {
                if (firstLocalContext != null) {
                    MethodStepX step = (MethodStepX) firstLocalContext.step;
                    if (ctx != null && step != null) {
                        step.elapsed = ctx.getElapsedTime() - step.start_time;
                        ctx.method_count++;
                        ctx.method_time += step.elapsed;
                        if (error != null) {
                            step.exception = error.getMessage();
                        }
                        ctx.profile.pop(step);
                    }
                }
            } catch (Throwable ignore) {
            }
        }).doOnEach(signal -> {
            // The completion path finds the id step through the "run" context key rather than the
            // local variable.
            try {
                if (signal != null && signal.isOnComplete()) {
                    ContextView contextView = signal.getContextView();
                    if (contextView.hasKey("run")) {
                        LocalContext lc = contextView.get("run");
                        if (lc != null) {
                            MethodStepX step = (MethodStepX) lc.step;
                            if (ctx != null && step != null) {
                                step.elapsed = ctx.getElapsedTime() - step.start_time;
                                ctx.method_count++;
                                ctx.method_time += step.elapsed;
                                if (signal.hasError()) {
                                    Throwable error = signal.getThrowable();
                                    step.exception = error.getMessage();
                                    ctx.handleMethodErrorStack(error);
                                }
                                ctx.profile.pop(step);
                            }

                            lc = null;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }).contextWrite(Context.of("run", firstLocalContext));


        // Holds the caller's fallback so the wrapper below can delegate to it after the parameter
        // is replaced.
        Function<Throwable, Flux<T>> finalFallback = fallback;
        // Here one try spans both the message and the step, so a failure while building the
        // message also skips the fallback step.
        fallback = (throwable) -> {
            TraceContext fallbackCtx = TraceContextManager.getLocalContext();
            TraceContext finalCtx = fallbackCtx != null ? fallbackCtx : ctx;

            MethodStepX fallbackMethodStep = null;
            try {
                if (finalCtx != null) {
                    if (WeaveConf.trace_circuitbreaker_reactor_message_enabled) {
                        String messageName = "Reactive Resilience4J CircuitBreaker Fallback";
                        int messageHash = HashUtil.hash(messageName);
                        DataTextAgent.MESSAGE.add(messageHash, messageName);
                        MessageStep ms = new MessageStep();
                        ms.hash = messageHash;
                        ms.start_time = ctx.getElapsedTime();
                        StringBuilder desc = new StringBuilder();
                        desc.append("fallback: ").append(id).append("\n");
                        desc.append("exception: ").append(throwable.getClass().getName()).append("\n");
                        desc.append("message: ").append(throwable.getMessage());
                        ms.desc = desc.toString();
                        ctx.profile.add(ms);
                    }

                    if (WeaveConf.trace_circuitbreaker_reactor_method_enabled) {
                        String methodName = "ReactiveResilience4JCircuitBreaker.Fallback." + id;
                        int methodHash = HashUtil.hash(methodName);
                        DataTextAgent.METHOD.add(methodHash, methodName);
                        fallbackMethodStep = new MethodStepX();
                        fallbackMethodStep.start_time = finalCtx.getElapsedTime();
                        fallbackMethodStep.hash = methodHash;
                        ctx.profile.push(fallbackMethodStep);
                    }
                }
            } catch (Throwable ignore) {
            }

            // Completion or error pops the fallback step, the same as in the Mono overload.
            return finalFallback.apply(throwable).doOnEach(signal -> {
                try {
                    if (signal.isOnComplete() || signal.isOnError()) {
                        ContextView contextView = signal.getContextView();
                        if (contextView.hasKey("fallback")) {
                            LocalContext lc = contextView.get("fallback");
                            if (lc != null) {
                                MethodStepX step = (MethodStepX) lc.step;
                                if (finalCtx != null && step != null) {
                                    step.elapsed = ctx.getElapsedTime() - step.start_time;
                                    ctx.method_count++;
                                    ctx.method_time += step.elapsed;
                                    ctx.profile.pop(step);
                                }

                                lc = null;
                            }

                        }
                    }
                } catch (Throwable ignored) {
                }

            }).contextWrite(Context.of("fallback", new LocalContext(finalCtx, fallbackMethodStep)));

        };

        // Invokes the woven original body after toRun and fallback have been replaced.
        Flux<T> out = (Flux<T>) OriginMethod.call();


        // doFinally fires once when the subscription ends, after any number of items, and closes
        // the outer run step.
        return out.doFinally(signalType -> {
            try {
                if (finalThisMethodLocalContext != null) {
                    MethodStepX step = (MethodStepX) finalThisMethodLocalContext.step;
                    if (finalThisMethodLocalContext.context != null && step != null) {
                        step.elapsed = ctx.getElapsedTime() - step.start_time;
                        finalThisMethodLocalContext.context.method_count++;
                        finalThisMethodLocalContext.context.method_time += step.elapsed;
                        finalThisMethodLocalContext.context.profile.pop(step);
                    }
                }
            } catch (Throwable ignore) {
            }
        });

    }


}
