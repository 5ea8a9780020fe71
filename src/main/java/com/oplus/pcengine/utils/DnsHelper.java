/*
 * Reads the DNS server addresses of the active network through ConnectivityManager and joins them
 * into one space-separated string, or returns an empty string when the service, the link
 * properties or the lookup fails.
 */
package com.oplus.pcengine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.List;

/**
 * Dns Fetcher
 */
public class DnsHelper {
    // 获取设备DNS
    public static String getDeviceDns(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
                if (linkProperties != null && linkProperties.getDnsServers() != null) {
                    StringBuffer allDns = new StringBuffer();
                    List<InetAddress> dnsServers = linkProperties.getDnsServers();
                    for (InetAddress server : dnsServers) {
                        // Each address is followed by a space, so two servers give "A B " with a
                        // trailing space.
                        allDns.append(server.getHostAddress() + " ");
                    }
                    return allDns.toString();
                }
            }
        } catch (Exception e){
        }
        // Reached on a null service, null link properties or any exception, which the empty catch
        // block swallows.
        return "";
    }
}
