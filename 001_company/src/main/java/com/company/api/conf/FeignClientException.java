/*
 * Turns an error response from a Feign call into a RuntimeException whose message is a fixed
 * internal-call-failure prefix, a line break and the body, pretty-printed when the body is valid
 * JSON.
 */
package com.company.api.conf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * feign异常
 */
public class FeignClientException implements ErrorDecoder {

    private static final Logger log = LoggerFactory.getLogger(FeignClientException.class);

    @Override
    public Exception decode(String key, Response response) {


        String body = null;
        // A read failure is only logged, leaving body null for the checks below.
        try {
            body = Util.toString(response.body().asReader());
        } catch (Exception e) {
            log.error("feign.Exception", e);
        }
        if (JSON.isValid(body)) {
            JSONObject jsonObject = JSON.parseObject(body);

            return new RuntimeException("内部接口调用异常" + "\r\n" + JSON.toJSONString(jsonObject, true));
        }
        return new RuntimeException("内部接口调用异常" + "\r\n" + body);
    }
}
