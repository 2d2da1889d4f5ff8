/*
 * Supplies the version strings for the about screen: the media app and launcher version names,
 * looked up in the installed-applications list on every call and shown as "-" when the package
 * isn't found, and a firmware version read once from a new DeviceInfo at construction.
 * mediaAppNotInstalled is built on getMediaAppVersion.
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class CurrentVersions
{
    private final Context context;
    private final String firmwareVersion;

    public CurrentVersions(Context context) {
        this.context = context;
        firmwareVersion = new DeviceInfo().getFirmwareVersion();
    }

    public String getMediaAppVersion() {
        InstalledApplication mediaAppDescription = InstalledApplicationsList.mediaapp(context);
        return mediaAppDescription != null ? mediaAppDescription.versionName() : "-";
    }

    public String getLauncherVersion() {
        InstalledApplication launcherAppDescription =
                InstalledApplicationsList.app(context, context.getPackageName());
        return launcherAppDescription != null ? launcherAppDescription.versionName() : "-";
    }


    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean mediaAppNotInstalled() {

        String version = getMediaAppVersion();
        // Only the returned string is checked, so an installed media app whose versionName is null
        // or empty also counts as not installed, the same as the "-" placeholder.
        return version == null || version.isEmpty() || version.equals("-");
    }
}
