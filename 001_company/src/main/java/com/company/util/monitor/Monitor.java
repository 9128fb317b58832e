/*
 * Contract for advice that runs an intercepted AspectJ join point and returns its result.
 */
package com.company.util.monitor;

import org.aspectj.lang.ProceedingJoinPoint;

public interface Monitor {

    String SESSION_ID = "sessionId";

    Object processMonitor(ProceedingJoinPoint pjp) throws Throwable;
}
