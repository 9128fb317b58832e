package com.company.api.conf;

/**
 * The language of the service a FeignClient calls.
 */
public enum Language {
    JAVA, GO, PHP
}
