/*
 * Checks that LocalRibbon, as a load balancer rule, picks the server whose host is this machine's
 * address, and returns null when no server runs locally.
 */
package com.company.util.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class LocalRibbonTest {

    @Test
    void choosesTheServerOnThisMachineOrNone() throws Exception {
        String localAddress = InetAddress.getLocalHost().getHostAddress();
        Server local = new Server(localAddress, 8081);
        BaseLoadBalancer balancer = new BaseLoadBalancer();
        // The unresolvable host comes first, so taking the first server would fail the assertion.
        balancer.addServers(Arrays.asList(new Server("other-host.invalid", 8081), local));
        LocalRibbon rule = new LocalRibbon();
        rule.setLoadBalancer(balancer);
        assertEquals(local, rule.choose(null));

        BaseLoadBalancer elsewhere = new BaseLoadBalancer();
        // With only the remote host in the list, nothing matches this machine.
        elsewhere.addServers(Collections.singletonList(new Server("other-host.invalid", 8081)));
        rule.setLoadBalancer(elsewhere);
        assertNull(rule.choose(null));
    }
}
