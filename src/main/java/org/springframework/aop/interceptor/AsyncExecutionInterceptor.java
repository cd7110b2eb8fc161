/*
 * Traces async method invocations when the async option is on and the calling thread has a trace
 * context. It records a method step under a cached name, then wraps the invocation so the context
 * is attached on whichever thread proceeds and detached afterwards. Any failure in this setup is
 * swallowed, and the call continues through OriginMethod.callThrowable().
 */
package org.springframework.aop.interceptor;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.var.IntString;
import valvadex.spring2_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.LinkedMap;

@Weaving
public class AsyncExecutionInterceptor {

    /**
     * Caches the display name and its hash per Method, so both are built only on a cache miss.
     */
    private static LinkedMap<Method, IntString> nameTable = new LinkedMap<Method, IntString>(513, 0.7f).setMax(213);

    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (WeaveConf.springboot_async_annotation_enabled) {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                try {
                    IntString name = nameTable.get(invocation.getMethod());
                    if (name == null) {
                        name = new IntString();
                        Object o = invocation.getThis();
                        String className = o == null ? "Async@none" : "Async@" + o.getClass().getSimpleName();
                        name.v2 = className + "." + invocation.getMethod().getName();
                        name.v1 = HashUtil.hash(name.v2);
                        nameTable.put(invocation.getMethod(), name);
                    }
                    TxMethod.method(ctx, name.v1, name.v2, 0);

                    final MethodInvocation org = invocation;
                    // The wrapper passes every accessor straight to the original invocation. It
                    // only adds attach before proceed and detach in a finally, so the context is
                    // released even when proceed throws.
                    invocation = new MethodInvocation() {
                        public Object proceed() throws Throwable {
                            try {
                                TraceContextManager.attach(ctx);
                                return org.proceed();
                            } finally {
                                TraceContextManager.detach();
                            }
                        }

                        public Object getThis() {
                            return org.getThis();
                        }

                        public AccessibleObject getStaticPart() {
                            return org.getStaticPart();
                        }

                        public Object[] getArguments() {
                            return org.getArguments();
                        }

                        public Method getMethod() {
                            return org.getMethod();
                        }
                    };
                } catch (Throwable t) {
                }
            }
        }
        return OriginMethod.callThrowable();
    }
}
