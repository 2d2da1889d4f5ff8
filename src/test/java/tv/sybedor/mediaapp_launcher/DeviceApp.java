package tv.sybedor.mediaapp_launcher;

/**
 * LauncherApp as the box starts it: the device's part (Device.boot) is ready before the launcher's
 * own onCreate runs. Used with @Config(application = DeviceApp.class) and @LazyApplication.
 */
public class DeviceApp extends LauncherApp {
    @Override
    public void onCreate() {
        Device.boot(this);
        super.onCreate();
    }
}
