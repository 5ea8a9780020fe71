/*
 * Tracks the DNS servers of the default network and reports changes to a single listener. A
 * default-network callback is built in the constructor and registered by startMonitoring. It posts
 * every event to the main looper. There, checkDnsChanges reads the current server list, compares
 * it with the stored one and calls onDnsChanged when they differ. Losing the network clears the
 * stored list, and lookup failures reach the listener through onError. stopMonitoring unregisters
 * the same callback instance.
 */
package com.oplus.pcengine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Dns Monitor
 */
public class DnsMonitor {
    private final String TAG = "Pcengine.DnsMonitor";

    public interface DnsChangeListener {
        void onDnsChanged(List<String> oldDns, List<String> newDns);
        void onNetworkConnected();
        void onNetworkDisconnected();
        void onError(String errorMsg);
    }

    private final ConnectivityManager connectivityManager;

    /**
     * The last list seen by checkDnsChanges. It is null until a lookup succeeds, after onLost, and
     * after a lookup returns null.
     */
    private List<String> previousDnsServers;

    private ConnectivityManager.NetworkCallback networkCallback;

    private DnsChangeListener listener;

    private final Context mContext;

    /**
     * ConnectivityManager calls the callback off the main thread by default, so events are posted
     * here. This keeps listener calls and updates to previousDnsServers on the main thread.
     */
    private final Handler mainHandler;

    public DnsMonitor(Context context) {
        this.mContext = context;

        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        this.mainHandler = new Handler(Looper.getMainLooper());

        // Built once here so startMonitoring and stopMonitoring register and unregister the same
        // instance.
        initNetworkCallback();
    }

    public void setDnsChangeListener(DnsChangeListener listener) {
        this.listener = listener;
    }

    // 开始监听网络变化
    public void startMonitoring() {
        if (connectivityManager != null && networkCallback != null) {
            // If a default network already exists, the system promptly delivers onAvailable and
            // its link properties to the new callback, and these drive the first checkDnsChanges.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            // The returned list is not stored here; any problem found reaches the listener through
            // onError.
            getCurrentDnsServers();
        }
    }

    // 停止监听网络变化
    public void stopMonitoring() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                // Unregistering a callback that is not registered throws IllegalArgumentException,
                // which is caught and passed on through onError.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                notifyError("Stop monitoring fail: " + e.getMessage());
            }
        }
    }

    private void initNetworkCallback() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onNetworkConnected();
                    }
                    // The listener sees onNetworkConnected first and then, if the list changed,
                    // onDnsChanged.
                    checkDnsChanges();
                });
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fires on any link change, such as addresses, routes or DNS.
                        // checkDnsChanges ignores changes that leave the DNS list the same.
                        checkDnsChanges();
                    }
                });

            }


            @Override
            public void onLost(Network network) {
                super.onLost(network);
                mainHandler.post(() -> {
                    // After a reconnect, the first non-null list reaches onDnsChanged with oldDns
                    // null, even if the servers are unchanged.
                    previousDnsServers = null;
                    if (listener != null) {
                        listener.onNetworkDisconnected();
                    }
                });
            }
        };
    }

    // 检查DNS变化
    private void checkDnsChanges() {
        List<String> currentDnsServers = getCurrentDnsServers();
        if (currentDnsServers != null) {
            Log.d(TAG,"Current DNS server: " + String.join(", ", currentDnsServers));
        } else {
            Log.d(TAG,"No available DNS server");
        }
        // With nothing stored, any non-null list is reported as new. For example, a first lookup
        // of [A, B] gives onDnsChanged(null, [A, B]). A null result is stored silently.
        if (previousDnsServers == null) {
            if (currentDnsServers != null && listener != null) {
                listener.onDnsChanged(previousDnsServers, currentDnsServers);
            }
            previousDnsServers = currentDnsServers;
            return;
        }

        // Order counts, so [A, B] followed by [B, A] is a change. Going from a list to null
        // reports newDns null and stores null.
        if (!dnsListsEqual(currentDnsServers, previousDnsServers)) {
            if (listener != null) {
                listener.onDnsChanged(previousDnsServers, currentDnsServers);
            }
            previousDnsServers = currentDnsServers;
        }
    }

    // 获取当前DNS服务器列表
    public List<String> getCurrentDnsServers() {
        try {
            // Uses the network that is active when the posted task runs, not the network passed to
            // the callback.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                notifyError("No active network");
                return null;
            }

            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork);
            // A network without NET_CAPABILITY_INTERNET gives null, with the same message as
            // missing capabilities.
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                notifyError("Network capability null");
                return null;
            }

            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            if (linkProperties == null) {
                notifyError("Can't get network link property");
                return null;
            }

            // Keeps the server order that LinkProperties gives; dnsListsEqual compares by
            // position.
            return linkProperties.getDnsServers().stream()
                    .map(InetAddress::getHostAddress)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            notifyError("Get DNS fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Two null lists count as equal and one null list as different. Otherwise the lists are
     * compared element by element in order.
     */
    private boolean dnsListsEqual(List<String> list1, List<String> list2) {
        if (list1 == null && list2 == null) return true;
        if (list1 == null || list2 == null) return false;
        if (list1.size() != list2.size()) return false;

        for (int i = 0; i < list1.size(); i++) {
            if (!list1.get(i).equals(list2.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void notifyError(String error) {
        // Posting keeps onError on the main thread even when startMonitoring is called from
        // another thread. The listener is read when the task runs.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(error);
            }
        });
    }
}
