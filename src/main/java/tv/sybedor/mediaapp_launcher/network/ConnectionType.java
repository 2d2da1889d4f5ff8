package tv.sybedor.mediaapp_launcher.network;

/**
 * Kind of the active network connection; NONE when there is none.
 */
public enum ConnectionType {
    ETHERNET,
    WIFI,
    OTHER,
    NONE
}
