/*
 * Builds and throws runtime exceptions that carry an Integer code, always DEFAULT_CODE 500 through
 * these factories. on returns the exception. of throws it always, its boolean form only when true.
 * ofNull and ofBlank throw for null, or for a null or empty collection.
 */
package com.company.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Collection;

/**
 * 业务异常: a RuntimeException with an Integer code. Messages are filled from {0} or %d style
 * placeholders; without arguments the text is kept as it is.
 */
public class BnException extends RuntimeException {

    public static final int DEFAULT_CODE = 500;

    private final Integer code;

    public BnException(Integer code, String msg) {
        super(msg);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public static BnException on(String pattern, Object... args) {
        return new BnException(DEFAULT_CODE, format(pattern, args));
    }

    public static void of(String pattern, Object... args) {
        throw on(pattern, args);
    }

    public static void of(boolean condition, String pattern, Object... args) {
        if (condition) {
            throw on(pattern, args);
        }
    }

    public static void ofNull(Object obj, String msg) {
        of(obj == null, msg);
    }

    public static void ofBlank(Collection<?> list, String msg) {
        of(list == null || list.isEmpty(), msg);
    }

    public static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String format(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        // A pattern containing % goes to String.format, any other to MessageFormat: on("x=%d", 5)
        // and on("x={0}", 5) both give x=5. With no arguments, as from ofNull, the text is
        // returned untouched even if it holds % or braces.
        return pattern.contains("%") ? String.format(pattern, args) : MessageFormat.format(pattern, args);
    }
}
