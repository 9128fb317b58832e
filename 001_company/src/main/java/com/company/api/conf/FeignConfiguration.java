/*
 * Supplies Feign's shared settings as Spring beans: timeouts, retry policy, an encoder and decoder
 * built on Spring's message converters, and the error decoder that builds exceptions from error
 * responses.
 */
package com.company.api.conf;

import feign.Request;
import feign.Retryer;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeignConfiguration {
    private static final Logger log = LoggerFactory.getLogger(FeignConfiguration.class);

    /*
     * 配置Options
     */
    @Bean
    public Request.Options options() {
        log.info("配置参数选项");
        /*
         * connectTimeoutMillis 连接超时时间
         * readTimeoutMillis 读取超时时间
         */
        return new Request.Options(90 * 1000, 90 * 1000);
    }

    /*
     * 配置超时重试
     */
    @Bean
    public Retryer feignRetryer() {
        log.info("配置重试");
        /*
         * period 初始化间隔时间
         * maxPeriod 最大间隔时间
         * maxAttempts 最大尝试次数
         */
        return new Retryer.Default(100, 1000, 4);
    }

    @Bean
    public Encoder feignEncoder(HttpMessageConverters converter) {
        return new SpringEncoder(feignHttpMessageConverter(converter));
    }

    @Bean
    public ResponseEntityDecoder feignDecoder(HttpMessageConverters converter) {
        // ResponseEntityDecoder lets client methods return ResponseEntity, passing the body on to
        // SpringDecoder.
        return new ResponseEntityDecoder(new SpringDecoder(feignHttpMessageConverter(converter)));
    }

    @Bean
    public ErrorDecoder feignError() {
        return new FeignClientException();
    }

    /**
     * Not a bean itself; it wraps the already-built converters in an ObjectFactory, the form that
     * SpringEncoder and SpringDecoder take.
     */
    public ObjectFactory<HttpMessageConverters> feignHttpMessageConverter(HttpMessageConverters converter) {
        return () -> converter;
    }
}
