/*
 * Callback that receives a thrown error together with its MonitorRequest.
 */
package com.company.util.monitor;

public interface MonitorHandler {

    void advice(Throwable throwable,MonitorRequest monitorRequest);
}
