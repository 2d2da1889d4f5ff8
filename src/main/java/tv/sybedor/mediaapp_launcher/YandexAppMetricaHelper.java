/*
 * Builds AppMetrica events and a user profile from installed-application and device data.
 * YandexAppMetrica reaches these methods by name and parameter types through reflection, so a
 * renamed method or changed signature fails only at run time, as a printed exception. The two
 * application events share one per-package map layout.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.domain.update.DeviceInfo;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.network.NetworkManager;

public class YandexAppMetricaHelper
{
    public static void sendEventInstalledApps(Context ctx)
    {
        if (null == ctx)
            return;

        final java.util.List<InstalledApplication> applist =
                AllApplications.getApplicationsList(
                        ctx,
                        InstalledApplicationsList.listAll(ctx, true)
                );

        // An empty list sends no event at all, not an empty one.
        if (applist.isEmpty())
            return;

        final java.util.Map<String, Object> json = new java.util.HashMap<>();
        // Each package becomes one entry keyed by package name, e.g. {"com.example.tv":
        // {"version_code": "12", "version_name": "1.2", "title": "TV"}}; two apps with the same
        // package name leave only the later one.
        for (final InstalledApplication app: applist)
        {
            java.util.Map<String, String> pkg = new java.util.HashMap<>();
            pkg.put(
                    "version_code",
                    Integer.toString(app.versionCode()));
            pkg.put(
                    "version_name",
                    app.versionName());
            pkg.put(
                    "title",
                    app.label());

            json.put(app.packageName(), pkg);
        }

        YandexMetrica.reportEvent(
                "installed_apps",
                json
        );
    }

    public static void sendEventAppSession(
            final Context ctx,
            final InstalledApplication app
    )
    {
        if (null == ctx)
            return;
        if (null == app)
            return;

        final java.util.Map<String, Object> json = new java.util.HashMap<>();

        // Same per-package layout as installed_apps, so both events can be parsed the same way.
        java.util.Map<String, String> pkg = new java.util.HashMap<>();
        pkg.put(
                "version_code",
                Integer.toString(app.versionCode()));
        pkg.put(
                "version_name",
                app.versionName());
        pkg.put(
                "title",
                app.label());

        json.put(app.packageName(), pkg);

        YandexMetrica.reportEvent(
                "app_session",
                json
        );
    }

    public static void sendEventOpenAboutScreen()
    {
        YandexMetrica.reportEvent("open_about_screen");
    }

    public static void sendEventRemoteControlScreen()
    {
        YandexMetrica.reportEvent("open_remote_control_screen");
    }

    public static void sendEventProfileAttributes(final Context ctx)
    {
        if (null == ctx)
            return;

        final DeviceInfo deviceInfo = new DeviceInfo();
        final CurrentVersions currentVersions = new CurrentVersions(ctx);

        final UserProfile.Builder builder = UserProfile.newBuilder();

        // Model, firmware and launcher version are always set; the main_app pair is set only when
        // a media app is found and is otherwise left out of this update.
        builder.apply(Attribute.customString("device_model").withValue(deviceInfo.getModel()));
        builder.apply(Attribute.customString("firmware_version").withValue(deviceInfo.getFirmwareVersion()));

        builder.apply(Attribute.customString("launcher_version").withValue(currentVersions.getLauncherVersion()));

        final InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(ctx);
        if (null != mediaapp)
        {
            builder.apply(Attribute.customString("main_app").withValue(mediaapp.label()));
            builder.apply(Attribute.customString("main_app_version").withValue(currentVersions.getMediaAppVersion()));
        }

        final NetworkManager networkManager = new NetworkManager(ctx.getApplicationContext());
        // The connection type is sent as the toString() text of whatever getConnectionType()
        // returns.
        builder.apply(Attribute.customString("connection_type").withValue(networkManager.getConnectionType().toString()));

        // Nothing is reported until build(); all attributes go out in a single profile update.
        YandexMetrica.reportUserProfile(builder.build());
    }
}
