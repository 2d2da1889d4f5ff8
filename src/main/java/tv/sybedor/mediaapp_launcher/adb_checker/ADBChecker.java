package tv.sybedor.mediaapp_launcher.adb_checker;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.common.SignatureCheckerHelper;
import tv.sybedor.mediaapp_launcher.common.interfaces.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;

/**
 * Switches ADB as the signed file on the server says. The file names the Ethernet and Wi-Fi MAC
 * filter files; ADB stays on only on boxes that pass MacChecker (a file naming no filter passes
 * every box) and is turned off on the others. Without a valid signed file the setting is left as it
 * is.
 */
public class ADBChecker {
    private static final String TAG = "ADBChecker";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";

    private final Context context;
    private final IAssetLoader assetLoader;
    private final IBaseLoader baseLoader;
    private final ADBCheckerSettings settings;
    private final MacFilterLoader macFilterLoader;

    public ADBChecker(Context context, IAssetLoader assetLoader, IBaseLoader baseLoader,
                      ADBCheckerSettings settings, OkHttpClient okHttpClient) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.baseLoader = baseLoader;
        this.settings = settings;
        this.macFilterLoader = new MacFilterLoader(okHttpClient, "vendor:android_stb_launcher");
    }

    /**
     * Runs one check off the calling thread.
     */
    public void check() {
        Schedulers.io().scheduleDirect(this::update);
    }

    private void update() {
        SignatureCheckerHelper helper = new SignatureCheckerHelper(assetLoader, baseLoader, settings, this::log);
        if (!helper.isSignatureValid()) {
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(new String(helper.getDownloadedData()));
        } catch (JSONException e) {
            log("can't parse adb file: " + e);
            return;
        }

        MacChecker macChecker = new MacChecker.Builder()
                .loader(macFilterLoader)
                .baseUrl(settings.getBaseUrl())
                .ethMacFilterFile(json.optString(JSON_ETH_MAC_FILTER_FILE, ""))
                .wifiMacFilterFile(json.optString(JSON_WIFI_MAC_FILTER_FILE, ""))
                .ethMac(MacInfo.getEthMacAddress())
                .wifiMac(MacInfo.getWifiMacAddress())
                .logger(this::log)
                .build();
        int enabled = macChecker.check() ? 1 : 0;

        ContentResolver resolver = context.getContentResolver();
        if (Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != enabled) {
            // Needs WRITE_SECURE_SETTINGS, which only a system build grants.
            try {
                Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, enabled);
                log("adb enabled: " + enabled);
            } catch (SecurityException e) {
                log("can't change adb setting: " + e);
            }
        }
    }

    private void log(String message) {
        ScreenLog.message(TAG, message);
    }
}
