/*
 * Holds the current request's user id, mobile and headers in a ThreadLocal: user replaces the
 * value for the calling thread, and current reads it, giving null until user has run there.
 */
package com.company.api.base;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The user of the current request, kept for this thread.
 */
@Data
@AllArgsConstructor
public class UserMsg {

    private static final ThreadLocal<UserMsg> CURRENT = new ThreadLocal<>();

    private Long userId;
    private String mobile;
    private Map<String, String> headers;

    public static void user(Long userId, String mobile, Map<String, String> headers) {
        CURRENT.set(new UserMsg(userId, mobile, headers));
    }

    public static UserMsg current() {
        return CURRENT.get();
    }
}
