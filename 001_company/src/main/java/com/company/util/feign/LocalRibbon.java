/*
 * A Ribbon load-balancing rule that picks a server whose host matches this machine's address,
 * resolving the local address again on every choice. The balancer starts as an empty
 * BaseLoadBalancer until setLoadBalancer replaces it.
 */
package com.company.util.feign;

import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ribbon 规则：只选择与本机IP相同的服务实例，找不到时返回 null
 */
public class LocalRibbon implements IRule {

    private static final Logger log = LoggerFactory.getLogger(LocalRibbon.class);
    ILoadBalancer balancer = new BaseLoadBalancer();

    @Override
    public Server choose(Object o) {
        List<Server> allServers = balancer.getAllServers();
        String localIp = "";
        try {
            // If the lookup fails, the error is only logged and localIp keeps its initial value,
            // so the loop still runs.
            localIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.info("未找到本机ip：",e);
        }
        for (Server server : allServers) {
            // The host comparison ignores case, and the first match in getAllServers order wins
            // even when several instances share this host.
            if (server.getHost().equalsIgnoreCase(localIp)) {
                log.info("调用服务:host - [{}],Server - [{}]",server.getHost(),server.toString());
                return server;
            }
        }
        return null;
    }

    @Override
    public void setLoadBalancer(ILoadBalancer iLoadBalancer) {
        balancer = iLoadBalancer;
    }

    @Override
    public ILoadBalancer getLoadBalancer() {
        return balancer;
    }
}
