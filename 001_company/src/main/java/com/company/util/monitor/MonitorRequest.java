package com.company.util.monitor;

/**
 * The request a MonitorHandler is advised of.
 */
public class MonitorRequest {
}
