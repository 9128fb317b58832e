/*
 * Starts the Spring Boot application and enables Feign client scanning, so annotated client
 * interfaces become injectable beans.
 */
package com.company;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * The ** pattern lets the scan reach api packages nested at any depth below com.company.api.
 */
@EnableFeignClients(basePackages = "com.company.api.**.api")
@SpringBootApplication
public class CompanyGatewayApplication {
    public static void main(String[] args) {
        SpringApplication.run(CompanyGatewayApplication.class, args);
    }
}
