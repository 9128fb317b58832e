/*
 * Runs remote-call work on the injected Spring thread pool and wraps each resulting future in a
 * FeignInvoke. Each calling thread gets its own map, keyed by the task's class, that records the
 * first wrapper created for that class.
 */
package com.company.util.feign;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Resource;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class AsyncFeignClient {

    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    /**
     * withInitial gives each thread a fresh ConcurrentHashMap on its first get, so threads never
     * see each other's entries.
     */
    private ThreadLocal<Map<Class<?>, Invoke<?>>> threadLocal = ThreadLocal.withInitial(ConcurrentHashMap::new);

    public <R> Invoke<R> asyncCall(Callable<R> callable) {
        Map<Class<?>, Invoke<?>> invokeMap = threadLocal.get();
        FutureTask<R> futureTask = new FutureTask<>(callable);
        threadPoolTaskExecutor.submit(futureTask);
        FeignInvoke<R> feignInvoke = new FeignInvoke<>(futureTask);
        // putIfAbsent keeps the first wrapper stored for a task class, so later calls with the
        // same task class leave that earlier entry in place.
        invokeMap.putIfAbsent(callable.getClass(), feignInvoke);
        return feignInvoke;
    }

    public void asyncExecute(Runnable runnable) {
        Map<Class<?>, Invoke<?>> invokeMap = threadLocal.get();
        Future<?> submit = threadPoolTaskExecutor.submit(runnable);
        FeignInvoke<?> feignInvoke = new FeignInvoke<>(submit);
        invokeMap.putIfAbsent(runnable.getClass(), feignInvoke);
    }
}
