/*
 * Adapts a java.util.concurrent Future to the Invoke interface, turning checked waiting failures
 * into an unchecked BnException with a fixed message. Cancellation is not passed on to the future.
 */
package com.company.util.feign;

import com.company.util.exception.BnException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FeignInvoke<V> implements Invoke<V> {

    private Future<V> futureCall;

    public FeignInvoke(Future<V> futureCall) {
        this.futureCall = futureCall;
    }

    @Override
    public V get() {
        // Blocks until the task finishes; an interruption or an exception thrown by the task is
        // printed and rethrown as BnException.
        try {
            return futureCall.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            throw BnException.on("远程调用接口发生异常");
        }
    }

    @Override
    public V get(long timeout, TimeUnit timeUnit) {
        try {
            return futureCall.get(timeout, timeUnit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            throw BnException.on("远程调用接口发生异常或超时");
        }
    }

    @Override
    public boolean isDone() {
        return futureCall.isDone();
    }

    @Override
    public boolean cancel() {
        return false;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
