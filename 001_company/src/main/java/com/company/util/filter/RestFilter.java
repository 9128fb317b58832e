/*
 * Runs once per request to tag the thread's log context with a session id and to record the caller
 * from the user-info header before continuing the chain. A sessionId header wins; otherwise an id
 * already in the MDC is kept, or a random UUID is set.
 */
package com.company.util.filter;

import com.company.api.base.UserMsg;
import com.company.util.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class RestFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(RestFilter.class);

    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // 放置traceLog
        try {
            Enumeration<String> sessionHeader = request.getHeaders("sessionId");
            if (sessionHeader != null && sessionHeader.hasMoreElements()) {
                String sessionId = sessionHeader.nextElement();
                MDC.put("sessionId", sessionId);
            } else {
                String uuid = UUID.randomUUID().toString();
                String curSession = MDC.get("sessionId");
                // Keeps an id already on this thread, so the new UUID is used only when the MDC
                // holds no id or an empty one.
                if (StringUtils.isEmpty(curSession)) {
                    MDC.put("sessionId", uuid);
                }

            }
        } catch (IllegalArgumentException e) {
            log.error("设置mdc失败");
        }
        //放置用户信息
        String userInfo = request.getHeader("user-info");
        log.info("请求地址: {},用户信息:{}", request.getRequestURI(), userInfo);
        if (!StringUtils.isEmpty(userInfo)) {
            // Expects exactly three underscore-separated parts starting with userinfo; for
            // example, userinfo_42_abc gives userId 42 and mobile abc, while other shapes are
            // skipped or only logged.
            String[] user = userInfo.split("\\_");
            if (user.length == 3) {
                try {
                    if (userInfo.startsWith("userinfo")) {
                        // A non-numeric id throws NumberFormatException here; the catch below logs
                        // it and the request still continues.
                        Long userId = Long.parseLong(user[1]);
                        String mobile = user[2];
                        UserMsg.user(userId, mobile,getHeaders(request));
                        log.info("解析登录用户信息：{}",UserMsg.current());
                    } else {
                        log.info("未知类型的用户信息: {}", userInfo);
                    }
                } catch (Exception e) {
                    log.error("解析请求头{}的信息失败: {}", e.getMessage(), UserMsg.current());
                }
            }
        }
        try {
            filterChain.doFilter(request, response);
        } finally {
            // clear removes every MDC key on this thread, not just sessionId, so a pooled thread
            // starts the next request with an empty context.
            MDC.clear();
        }
    }

    /**
     * getHeader returns only the first value for each name, so repeated headers collapse to one
     * entry.
     */
    public static Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> map = new HashMap<String, String>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
            log.debug("请求头部信息: {}",key);
        }
        return map;
    }
}
