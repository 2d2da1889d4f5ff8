/*
 * Turns the ConnectivityManager's view of the active network into the values the diagnostics show.
 * getConnectionType maps the active NetworkInfo to a ConnectionType, and getNetworkParameters
 * builds on it: only when connected does it read the active network's LinkProperties, pick one
 * address and one default-route gateway through preferIpv4, take the first two DNS servers and
 * format each through text.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.common.utils.UIUtils;

/**
 * Reads the active network's kind and addresses from the ConnectivityManager.
 */
public class NetworkManager {

    private final ConnectivityManager connectivityManager;

    public NetworkManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public ConnectionType getConnectionType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A network that is active but not connected counts as NONE, the same as no active
        // network.
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            default:
                return ConnectionType.OTHER;
        }
    }

    /**
     * IPv4 addresses are preferred to IPv6 ones for the IP and the gateway; "-" stands for any
     * address the network does not have.
     */
    NetworkParameters getNetworkParameters() {
        ConnectionType connectionType = getConnectionType();
        boolean connected = connectionType != ConnectionType.NONE;

        InetAddress ip = null;
        InetAddress gateway = null;
        List<InetAddress> dns = new ArrayList<>();

        // When not connected, or when either lookup gives null, ip and gateway stay null and dns
        // stays empty, so every address field gets the no-address text.
        Network network = connected ? connectivityManager.getActiveNetwork() : null;
        LinkProperties properties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (properties != null) {
            List<InetAddress> addresses = new ArrayList<>();
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                addresses.add(linkAddress.getAddress());
            }
            ip = preferIpv4(addresses);

            List<InetAddress> gateways = new ArrayList<>();
            for (RouteInfo route : properties.getRoutes()) {
                InetAddress routeGateway = route.getGateway();
                if (route.isDefaultRoute() && routeGateway != null && !routeGateway.isAnyLocalAddress()) {
                    gateways.add(routeGateway);
                }
            }
            gateway = preferIpv4(gateways);
            dns = properties.getDnsServers();
        }

        // The type follows the chosen ip, so IPV6 means the network had no IPv4 address at all.
        IpAddressType ipAddressType = ip == null ? IpAddressType.NONE
                : ip instanceof Inet4Address ? IpAddressType.IPV4 : IpAddressType.IPV6;

        return new NetworkParameters(connected,
                text(ip),
                text(gateway),
                text(dns.size() > 0 ? dns.get(0) : null),
                text(dns.size() > 1 ? dns.get(1) : null),
                connectionType,
                ipAddressType);
    }

    private static InetAddress preferIpv4(List<InetAddress> addresses) {
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    private static String text(InetAddress address) {
        return UIUtils.formatString(address != null ? address.getHostAddress() : null);
    }
}
