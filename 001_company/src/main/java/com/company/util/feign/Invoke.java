/*
 * Handle to an asynchronous call's result, with blocking and timed retrieval.
 */
package com.company.util.feign;

import java.util.concurrent.TimeUnit;

public interface Invoke<V> {

    V get();

    V get(long timeout, TimeUnit timeUnit);

    boolean isDone();

    boolean cancel();

    boolean isCanceled();
}
