/*
 * Provides a Feign Client bean in FeignClient's default JAVA mode, which resolves the URL host
 * through the load balancer.
 */
package com.company.api.conf;

import feign.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public class FeignJavaConfiguration {
    private static final Logger log = LoggerFactory.getLogger(FeignJavaConfiguration.class);


    @Bean
    public Client client() {
        log.info("调用Java服务");
        return new FeignClient();
    }
}
