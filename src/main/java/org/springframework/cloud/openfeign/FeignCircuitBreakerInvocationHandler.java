/*
 * Records tracing steps around each OpenFeign circuit-breaker call, in code woven into the
 * invocation handler. When the current thread has a trace context, invoke can add a message step
 * describing a HardCodedTarget and push a timed method step. It also stores the fallback method's
 * class and name as an extra field, then runs the original body through OriginMethod.call and pops
 * the step in finally. asSupplier wraps the original supplier so that, when it runs, the captured
 * context is attached, a step is timed and the thread's prior context is restored. Tracing code
 * catches its own Throwables, so only the original call's outcome reaches the caller.
 */
package org.springframework.cloud.openfeign;

import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.value.MapValue;
import valvadex.resilience4j.circuitbreaker.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

@Weaving
class FeignCircuitBreakerInvocationHandler implements InvocationHandler {

    /**
     * Read only when it is a HardCodedTarget, to describe the client in the message step.
     */
    private Target<?> target;
    /**
     * Maps each called interface method to its fallback; when null, no fallback field is recorded.
     */
    private Map<Method, Method> fallbackMethodMap;

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {

        TraceContext ctx = TraceContextManager.getLocalContext();
        LocalContext lc = null;

        try {
            // All tracing needs a context bound to this thread; without one, only the original
            // call runs.
            if (ctx != null) {
                // Trace Message Step Start
                if (WeaveConf.trace_openfeign_message_enabled) {
                    try {
                        // Other target kinds produce no message step.
                        if (target instanceof Target.HardCodedTarget) {
                            String messageName = "OpenFeign";
                            int messageHash = HashUtil.hash(messageName);
                            // Registers the hash with its text so the hash stored in the step can
                            // later be resolved to the name.
                            DataTextAgent.MESSAGE.add(messageHash, messageName);

                            MessageStep messageStep = new MessageStep();
                            messageStep.start_time = ctx.getElapsedTime();
                            messageStep.hash = messageHash;

                            StringBuilder desc = new StringBuilder();
                            MapValue attr = new MapValue();
                            attr.put("stepId", String.valueOf(KeyGen.next()));
                            Target.HardCodedTarget tgt = (Target.HardCodedTarget) target;

                            desc.append("FeignClient").append("\n");
                            desc.append("name: ").append(tgt.name()).append("\n");
                            desc.append("url: ").append(tgt.url()).append("\n");
                            desc.append("type: ").append(tgt.type().toString());
                            messageStep.desc = desc.toString();

                            // Added rather than pushed, so this step is never popped and does not
                            // nest later steps.
                            ctx.profile.add(messageStep);
                        }
                    } catch (Throwable throwable) {
                        // ignore
                    }
                }

                // Trace Method Step Start
                if (WeaveConf.trace_openfeign_method_enabled && ctx != null) {
                    try {
                        // Named after this handler's class plus ".invoke", so every Feign call
                        // gets the same hash whichever interface method was called.
                        String methodName = new StringBuilder(getClass().getName()).append(".invoke").toString();
                        final int hash = HashUtil.hash(methodName);
                        DataTextAgent.METHOD.add(hash, methodName);

                        MethodStepX methodStep = new MethodStepX();
                        methodStep.start_time = ctx.getElapsedTime();
                        methodStep.hash = hash;
                        ctx.profile.push(methodStep);

                        // lc is set only after the push succeeds, and the finally block pops only
                        // when lc is set, which keeps push and pop paired.
                        lc = new LocalContext(ctx, methodStep);
                    } catch (Throwable throwable) {
                        // ignore
                    }
                }

                // Weaving fallbackMethod
                try {
                    if (this.fallbackMethodMap != null) {
                        // get returns null for a method without an entry; getDeclaringClass then
                        // throws and the catch skips the field.
                        Method fallbackMethod = this.fallbackMethodMap.get(method);

                        MapValue fallbackAttr = new MapValue();
                        fallbackAttr.put("declaringClass", fallbackMethod.getDeclaringClass().getName());
                        fallbackAttr.put("fallbackMethod", fallbackMethod.getName());

                        ctx.setExtraField("fallback", fallbackAttr);
                    }
                } catch (Throwable throwable) {
                    // ignore
                }
            }
        } catch (Throwable throwable) {
            // ignore
        }

        try {
            // Exceptions from the original body propagate unchanged, since only the tracing code
            // is wrapped in catch blocks.
            return OriginMethod.call(); // continue
        } finally {
            try {
                if (lc != null) {
                    MethodStepX methodStepX = (MethodStepX) lc.step;
                    if (ctx != null && methodStepX != null) {
                        // For example, start_time 120 and current elapsed time 170 give elapsed
                        // 50, which is added to method_time while method_count goes up by one.
                        methodStepX.elapsed = ctx.getElapsedTime() - methodStepX.start_time;
                        ctx.method_count++;
                        ctx.method_time += methodStepX.elapsed;
                        ctx.profile.pop(methodStepX);
                    }
                }
            } catch (Throwable throwable) {
                // ignore
            }
        }

    }

    private Supplier<Object> asSupplier(Method method, Object[] args) {
        // Captured on the calling thread, because the returned supplier may be run later on
        // another thread.
        TraceContext ctx = TraceContextManager.getLocalContext();
        // If wrapping fails, the unwrapped original supplier is returned.
        Supplier<Object> out = (Supplier<Object>) OriginMethod.call();

        try {
            out = new FeignCircuitBreakerWeavedSupplier<>(ctx, method, args, out);
        } catch (Throwable throwable) {
            // ignore
        }

        return out;
    }

    class FeignCircuitBreakerWeavedSupplier<T> implements Supplier<T> {

        TraceContext ctx;
        Method method;
        T[] args;
        Supplier<T> supplier;

        public FeignCircuitBreakerWeavedSupplier(TraceContext ctx, Method method, T[] args, Supplier<T> supplier) {
            this.ctx = ctx;
            this.method = method;
            this.args = args;
            this.supplier = supplier;
        }

        @Override
        public T get() {
            LocalContext lc = null;
            TraceContext previous = TraceContextManager.getLocalContext();
            // A switch is needed only when the running thread holds a different context; run on
            // the calling thread, no attach or detach happens.
            boolean needsSwitch = ctx != null && previous != ctx;
            try {
                if (ctx != null) {
                    if (needsSwitch) {
                        TraceContextManager.attach(ctx);
                    }
                    if (WeaveConf.trace_openfeign_method_enabled) {
                        // Unlike invoke, this step is named after the called Feign interface
                        // method.
                        String methodName = new StringBuilder(method.getDeclaringClass().getName()).append(".").append(method.getName()).toString();
                        int hash = HashUtil.hash(methodName);
                        DataTextAgent.METHOD.add(hash, methodName);

                        MethodStepX methodStep = new MethodStepX();
                        methodStep.start_time = ctx.getElapsedTime();
                        methodStep.hash = hash;
                        ctx.profile.push(methodStep);

                        lc = new LocalContext(ctx, methodStep);
                    }
                }
            } catch (Throwable throwable) {
                // ignore
            }

            try {
                // The step is timed around this call, so elapsed covers only the supplier's own
                // work.
                return supplier.get();
            } finally {
                try {
                    if (lc != null) {
                        MethodStepX step = (MethodStepX) lc.step;
                        if (ctx != null && step != null) {
                            step.elapsed = ctx.getElapsedTime() - step.start_time;
                            ctx.method_count++;
                            ctx.method_time += step.elapsed;
                            ctx.profile.pop(step);
                        }
                    }
                    // Restores the thread's earlier context, or detaches when there was none, so
                    // the thread does not keep this call's context after get returns.
                    if (needsSwitch) {
                        if (previous != null) {
                            TraceContextManager.attach(previous);
                        } else {
                            TraceContextManager.detach();
                        }
                    }
                } catch (Throwable throwable) {
                    // ignore
                }
            }
        }
    }
}
