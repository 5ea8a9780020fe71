package com.oplus.pcengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;

/** J17: the default network's DNS servers reach the container's property. */
public class DnsTest extends ServiceTestBase {
    private static final String DNS = "persist.vendor.oplus.pcengine.a2lrootfs.dns";
    private ConnectivityManager cm;
    private Network network;

    @Before
    public void internet() {
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
    }

    private void dnsChangesTo(String... servers) throws Exception {
        LinkProperties link = new LinkProperties();
        for (String server : servers) {
            link.addDnsServer(InetAddress.getByName(server));
        }
        shadowOf(cm).setLinkProperties(network, link);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLinkPropertiesChanged(network, link));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dnsChangeIsWrittenJoinedBySpaces() throws Exception {
        dnsChangesTo("8.8.8.8", "1.1.1.1");

        assertEquals("8.8.8.8 1.1.1.1", SystemProperties.get(DNS));
    }

    @Test
    public void onlyAChangedListIsWrittenAndALostNetworkForgetsIt() throws Exception {
        dnsChangesTo("8.8.8.8", "1.1.1.1");
        SystemProperties.set(DNS, "unchanged");
        dnsChangesTo("8.8.8.8", "1.1.1.1");
        assertEquals("unchanged", SystemProperties.get(DNS));

        dnsChangesTo("1.1.1.1", "8.8.8.8");
        assertEquals("1.1.1.1 8.8.8.8", SystemProperties.get(DNS));

        SystemProperties.set(DNS, "unchanged");
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1.1.1 8.8.8.8", SystemProperties.get(DNS));
    }
}
