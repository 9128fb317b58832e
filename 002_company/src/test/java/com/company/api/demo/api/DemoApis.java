/*
 * Declares four Feign interfaces for the gateway tests: demo-java, found through its service name,
 * demo-missing, which has no instances, and GO and PHP clients sent straight to demo.url. Each one
 * names the configuration class that selects its client mode.
 */
package com.company.api.demo.api;

import com.company.api.conf.FeignGoConfiguration;
import com.company.api.conf.FeignJavaConfiguration;
import com.company.api.conf.FeignPhpConfiguration;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The callers' Feign interfaces the gateway registers in the tests, one for each mode.
 */
public interface DemoApis {

    @FeignClient(name = "demo-java", configuration = FeignJavaConfiguration.class)
    interface JavaApi {
        @GetMapping("/java/echo")
        String echo(@RequestParam("name") String name);
    }

    /**
     * No server list is set for demo-missing, so calls find no instance.
     */
    @FeignClient(name = "demo-missing", configuration = FeignJavaConfiguration.class)
    interface MissingApi {
        @GetMapping("/java/echo")
        String echo();
    }

    /**
     * With url set, the client goes straight to that address without a service lookup.
     */
    @FeignClient(name = "demo-go", url = "${demo.url}", configuration = FeignGoConfiguration.class)
    interface GoApi {
        @PostMapping("/go")
        String call(@RequestBody Map<String, Object> body);

        /**
         * The Map return type makes the client convert the unwrapped content into a map.
         */
        @GetMapping("/go/item")
        Map<String, Object> item();
    }

    @FeignClient(name = "demo-php", url = "${demo.url}", configuration = FeignPhpConfiguration.class)
    interface PhpApi {
        @PostMapping("/php")
        String call(@RequestBody Map<String, Object> body);
    }
}
