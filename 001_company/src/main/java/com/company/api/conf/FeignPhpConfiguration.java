package com.company.api.conf;

import feign.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public class FeignPhpConfiguration {
    private static final Logger log = LoggerFactory.getLogger(FeignPhpConfiguration.class);


    /**
     * A PHP-mode client: a JSON POST of the signed body to the given URL with code/msg unwrapping.
     */
    @Bean
    public Client client() {
        log.info("调用PHP服务");
        return new FeignClient(Language.PHP);
    }
}
