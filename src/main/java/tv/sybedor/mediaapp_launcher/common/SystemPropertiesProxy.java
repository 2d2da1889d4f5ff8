/*
 * Reads and writes Android system properties by reflection on android.os.SystemProperties, a class
 * that is not part of the public SDK. Every method looks the class and method up again on each
 * call, then invokes the static method, so the first argument to invoke is ignored. If the class
 * or method cannot be found or invoked, the getters return their default ("" for the one-argument
 * get) and set does nothing. Only IllegalArgumentException reaches the caller. An exception thrown
 * by the platform method itself arrives wrapped in InvocationTargetException and is swallowed like
 * the others.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public class SystemPropertiesProxy {
    private static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";

    private SystemPropertiesProxy() {
    }

    @NonNull
    public static String get(@NonNull final String key)
            throws IllegalArgumentException {
        String ret = "";
        try {
            // On a runtime without this class, Class.forName throws ClassNotFoundException, which
            // the catch below turns into the empty-string result.
            @SuppressLint("PrivateApi") final Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            final Method get = systemProperties.getMethod("get", String.class);
            ret = (String) get.invoke(systemProperties, key);
        } catch (final IllegalArgumentException iAE) {
            throw iAE;
        } catch (final Exception e) {
            ret = "";
            // SystemProperties unavailable: keep the default value
        }

        return ret;
    }

    @NonNull
    public static String get(@NonNull final String key,
                             @Nullable final String def)
            throws IllegalArgumentException {
        // The caller's default is returned whenever reflection fails.
        String ret = def;
        try {
            @SuppressLint("PrivateApi") final Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            final Method get = systemProperties.getMethod("get", String.class, String.class);
            // The platform method applies def itself when the key is unset, so def covers both a
            // missing key and a missing class.
            ret = (String) get.invoke(systemProperties, key, def);
        } catch (final IllegalArgumentException iAE) {
            throw iAE;
        } catch (final Exception e) {
            // SystemProperties unavailable: keep the default value
        }

        return ret;
    }

    @NonNull
    public static Integer getInt(@NonNull final String key,
                                 final int def)
            throws IllegalArgumentException {
        // Boxed so the Object from invoke can be cast directly; def is autoboxed as the fallback.
        Integer ret = def;
        try {
            @SuppressLint("PrivateApi") final Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            final Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
            // invoke boxes the primitive int result, which the cast to Integer unwraps.
            ret = (Integer) getInt.invoke(systemProperties, key, def);
        } catch (final IllegalArgumentException iAE) {
            throw iAE;
        } catch (final Exception e) {
            // SystemProperties unavailable: keep the default value
        }

        return ret;
    }

    @NonNull
    public static Long getLong(@NonNull final String key,
                               final long def)
            throws IllegalArgumentException {
        // Same pattern as getInt: a boxed default that reflection may overwrite.
        Long ret = def;
        try {
            @SuppressLint("PrivateApi") final Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            final Method getLong = systemProperties.getMethod("getLong", String.class, long.class);
            ret = (Long) getLong.invoke(systemProperties, key, def);
        } catch (final IllegalArgumentException iAE) {
            throw iAE;
        } catch (final Exception e) {
            // SystemProperties unavailable: keep the default value
        }

        return ret;
    }

    @NonNull
    public static Boolean getBoolean(@NonNull final String key,
                                     final boolean def)
            throws IllegalArgumentException {
        // Same pattern: the result is def unless the reflected getBoolean succeeds.
        Boolean ret = def;
        try {
            @SuppressLint("PrivateApi") final Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            final Method getBoolean = systemProperties.getMethod("getBoolean", String.class, boolean.class);
            ret = (Boolean) getBoolean.invoke(systemProperties, key, def);
        } catch (final IllegalArgumentException iAE) {
            throw iAE;
        } catch (final Exception e) {
            // SystemProperties unavailable: keep the default value
        }

        return ret;
    }

    /**
     * Callers get no signal when the value is not stored, for example when the platform call
     * throws and its InvocationTargetException is swallowed below.
     */
    public static void set(@NonNull final String key,
                           @Nullable final String val)
            throws IllegalArgumentException {
        try {
            @SuppressLint("PrivateApi") final Class<?> systemProperties = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
            final Method set = systemProperties.getMethod("set", String.class, String.class);
            set.invoke(systemProperties, key, val);
        } catch (final IllegalArgumentException iAE) {
            throw iAE;
        } catch (final Exception ignored) {
            // SystemProperties unavailable: nothing is set
        }
    }
}
