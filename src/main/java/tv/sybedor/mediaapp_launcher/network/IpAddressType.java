package tv.sybedor.mediaapp_launcher.network;

/**
 * Version of the IP address the device has on the active network; NONE without one.
 */
public enum IpAddressType {
    IPV4,
    IPV6,
    NONE
}
