/*
 * Binds settings under the api prefix: a debug flag that switches on the debug-level request and
 * response logging in FeignClient, and per-language groups, of which Php supplies the signing key
 * and service names.
 */
package com.company.api.conf;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "api")
@Data
public class ClientProperties {
    private Boolean debug = false;

    private Php php;
    private Go go;
    private Java java;

    @Data
    public static class Php{
        private String key;
        private String fromService;
        private String toService = "service.example";
        private String serviceBase = "";
    }

    @Data
    public static class Go{
        private String wechat;
    }

    @Data
    public static class Java {
    }
}
