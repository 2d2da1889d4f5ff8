/*
 * Immutable snapshot filled once by the constructor, whose getters return each field unchanged. As
 * NetworkManager builds it, connected is true exactly when connectionType is not NONE, and
 * ipAddressType describes the same address whose text is in ip.
 */
package tv.sybedor.mediaapp_launcher.network;

/**
 * The active network's state as shown on the Diagnostic tab. Missing addresses are "-".
 */
public class NetworkParameters {

    private final boolean connected;
    private final String ip;
    private final String gateway;
    private final String dns1;
    private final String dns2;
    private final ConnectionType connectionType;
    private final IpAddressType ipAddressType;

    /**
     * Arguments are stored as given with no checks; dns1 and dns2 are the first and second DNS
     * servers in the order the network lists them.
     */
    public NetworkParameters(boolean connected, String ip, String gateway, String dns1, String dns2,
                             ConnectionType connectionType, IpAddressType ipAddressType) {
        this.connected = connected;
        this.ip = ip;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.connectionType = connectionType;
        this.ipAddressType = ipAddressType;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getIp() {
        return ip;
    }

    public String getGateway() {
        return gateway;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public IpAddressType getIpAddressType() {
        return ipAddressType;
    }
}
