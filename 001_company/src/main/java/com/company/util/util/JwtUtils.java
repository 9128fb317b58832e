package com.company.util.util;

import cn.hutool.jwt.JWT;

import java.nio.charset.StandardCharsets;

public class JwtUtils {

    /**
     * Signs an HS256 JWT with the key, carrying the request body and the from and to service names.
     */
    public static String signature(String body, String fromService, String toService, String key) {
        return JWT.create()
                .setPayload("body", body)
                .setPayload("from", fromService)
                .setPayload("to", toService)
                .setKey(key.getBytes(StandardCharsets.UTF_8))
                .sign();
    }
}
