/*
 * Provides a Feign Client bean that uses FeignClient's GO mode: a direct JSON POST with the body
 * unchanged and the reply unwrapped.
 */
package com.company.api.conf;

import feign.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public class FeignGoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(FeignGoConfiguration.class);


    @Bean
    public Client client() {
        log.info("调用GO服务");
        return new FeignClient(Language.GO);
    }
}
