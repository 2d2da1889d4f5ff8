/*
 * Forwards analytics calls to YandexAppMetricaHelper by name through reflection, so that class is
 * only reached at run time. Any failure, including a class that cannot be found or an exception
 * inside the helper, is printed and swallowed instead of reaching the caller. sendAppMetricaEvents
 * sends the profile and the installed-app list, then repeats the list daily.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import java.lang.reflect.Method;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

public class YandexAppMetrica
{
    public static void sendAppMetricaEvents(final Context ctx)
    {
        if (null == ctx)
            return;

        // Профиль обновляется каждый раз
        sendEventProfileAttributes(ctx.getApplicationContext());

        // Если первая отправка событий об установленных приложениях удалась, повторяем её каждые сутки
        if (sendEventInstalledApps(ctx.getApplicationContext()))
        {
            // Each successful call starts its own Timer, whose first run comes one day later and
            // then every day; the task uses the application context of the ctx captured here.
            new java.util.Timer().schedule(
                    new java.util.TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            sendEventInstalledApps(ctx.getApplicationContext());
                        }
                    },
                    java.util.concurrent.TimeUnit.DAYS.toMillis(1),
                    java.util.concurrent.TimeUnit.DAYS.toMillis(1)
            );
        }
    }

    public static boolean sendEventInstalledApps(final Context ctx)
    {
        if (null == ctx)
            return false;

        // ok is false only when the lookup or the invoke throws; a helper that returns early, as
        // on an empty app list, still counts as sent.
        boolean ok = true;
        try
        {
            Class c = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method m = c.getMethod("sendEventInstalledApps", Context.class);
            // The target is static, so the receiver is null; exceptions thrown by the helper
            // arrive wrapped in InvocationTargetException and are caught below.
            m.invoke(null, ctx);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    public static void sendEventAppSession(
            final Context ctx,
            final InstalledApplication app)
    {
        if (null == ctx)
            return;
        // These checks match the helper's, so no reflection lookup happens for a call that would
        // do nothing.
        if (null == app)
            return;

        try
        {
            Class c = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method m = c.getMethod("sendEventAppSession", Context.class, InstalledApplication.class);
            m.invoke(null, ctx, app);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void sendEventOpenAboutScreen()
    {
        try
        {
            Class c = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method m = c.getMethod("sendEventOpenAboutScreen");
            m.invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void sendEventRemoteControlScreen()
    {
        try
        {
            Class c = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method m = c.getMethod("sendEventRemoteControlScreen");
            m.invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void sendEventProfileAttributes(final Context ctx)
    {
        if (null == ctx)
            return;

        try
        {
            Class c = Class.forName("tv.sybedor.mediaapp_launcher.YandexAppMetricaHelper");
            Method m = c.getMethod("sendEventProfileAttributes", Context.class);
            m.invoke(null, ctx);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
