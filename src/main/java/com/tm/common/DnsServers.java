package com.tm.common;

import android.net.LinkProperties;

import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkInfoProvider;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DNS servers of the active network and their report field dns{a#b}.
 */
public class DnsServers {

    /** Empty when there is no active network or its link properties are unknown. */
    public static List<InetAddress> getDnsServers() {
        NetworkInfoProvider networkInfo = ServiceRegistry.getConnectivityProvider();
        LinkProperties properties = networkInfo.getLinkProperties2(networkInfo.getActiveNetwork2());
        // When there is no network or no link properties, a fresh empty list is returned instead
        // of null.
        return properties != null ? properties.getDnsServers() : new ArrayList<InetAddress>();
    }

    public static void appendDns(StringBuilder builder) {
        appendDnsList(builder, getDnsServers());
    }

    public static void appendDnsList(StringBuilder builder, Collection<InetAddress> servers) {
        builder.append("dns{");
        String separator = "";
        for (InetAddress server : servers) {
            builder.append(separator).append(server.getHostAddress());
            separator = "#";
        }
        builder.append("}");
    }
}
