package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;

/**
 * Default-app configuration of the Smotreshka build: the apps the user may choose as the default
 * app, loaded from MediaAppUpdateSettings.CONFIG_SERVER, and a package receiver that applies the
 * choice again whenever a package is added or removed.
 */
public class AppConfiguration {
    private static final String TAG = "AppConfiguration";
    private static final String DEFAULT_APPS_FILE = "/default_apps.json";
    private static final String JSON_PACKAGE_ID = "package_id";
    private static final String JSON_NAME = "name";

    private final BaseLoader loader;
    private final ArrayList<PackageDefaultAppData> defaultApps = new ArrayList<>();
    private MainActivity activity;
    private BroadcastReceiver receiver;

    public AppConfiguration(OkHttpClient httpClient) {
        this.loader = new BaseLoader(httpClient, null);
    }

    public void SetActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void RegisterReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.getDefaultAppUpdater().SetDefaultApp();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        activity.registerReceiver(receiver, filter);
    }

    public void UnregisterReceiver() {
        activity.unregisterReceiver(receiver);
    }

    /**
     * Loads the list off the calling thread. Without a configuration server there is nothing to
     * load and the list stays as it is.
     */
    public void checkUpdate() {
        if (TextUtils.isEmpty(MediaAppUpdateSettings.CONFIG_SERVER)) {
            ScreenLog.message(TAG, "no configuration server, nothing to load");
            return;
        }
        Schedulers.io().scheduleDirect(this::load);
    }

    public synchronized ArrayList<PackageDefaultAppData> GetDefaultAppsList() {
        return new ArrayList<>(defaultApps);
    }

    /**
     * The list is a JSON array of {"package_id", "name"} objects.
     */
    private void load() {
        byte[] data = loader.loadData(MediaAppUpdateSettings.CONFIG_SERVER + DEFAULT_APPS_FILE);
        if (data == null) {
            ScreenLog.message(TAG, "can't load default apps");
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(data));
            ArrayList<PackageDefaultAppData> apps = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                apps.add(new PackageDefaultAppData(item.getString(JSON_PACKAGE_ID), item.getString(JSON_NAME)));
            }
            synchronized (this) {
                defaultApps.clear();
                defaultApps.addAll(apps);
            }
        } catch (JSONException e) {
            ScreenLog.message(TAG, "can't load default apps: " + e);
        }
    }

    /**
     * One app the user may choose as the default app.
     */
    public static class PackageDefaultAppData {
        private final String packageId;
        private final String name;

        public PackageDefaultAppData(String packageId, String name) {
            this.packageId = packageId;
            this.name = name;
        }

        public String GetPackageId() {
            return packageId;
        }

        public String GetName() {
            return name;
        }
    }
}
