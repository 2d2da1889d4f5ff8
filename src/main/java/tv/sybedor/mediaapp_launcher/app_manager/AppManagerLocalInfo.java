package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

/**
 * This box's firmware version and its installed packages (name and version code), read once when
 * built.
 */
public class AppManagerLocalInfo {
    private final int firmwareVersion;
    private final List<InstalledApplication> installedApplications = new ArrayList<>();

    public AppManagerLocalInfo(Context context) {
        this.firmwareVersion = KnownDevices.getFirmwareVersion();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            InstalledApplication app = new InstalledApplication();
            app.setPackageName(info.packageName);
            app.setVersionCode(info.versionCode);
            installedApplications.add(app);
        }
    }

    /**
     * The list holds at least the launcher itself, so an empty one means the package manager could
     * not be read.
     */
    public boolean isValid() {
        return !installedApplications.isEmpty();
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public List<InstalledApplication> getInstalledApplications() {
        return installedApplications;
    }
}
