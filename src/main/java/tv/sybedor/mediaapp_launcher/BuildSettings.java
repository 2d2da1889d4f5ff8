package tv.sybedor.mediaapp_launcher;

/**
 * Важные настройки сборки
 */
public class BuildSettings {
    /**
     * Включение\Выключение пульта
     */
    public static final boolean BUILD_WITH_REMOTE_CONTROL = false;

    /**
     * Настройка может быть либо RELEASE либо DEBUG
     */
    public static final int CONFIGURATION_RELEASE = 1;
    /**
     * Configuration and build ids share the values 1 and 2. Compare each field only with constants
     * from its own group.
     */
    public static final int CONFIGURATION_DEBUG = 2;
    /**
     * Тип сборки: RC, DISTR или DEV
     */
    public static final int BUILD_RC = 1;
    public static final int BUILD_DISTR = 2;
    public static final int BUILD_DEV = 3;
    /**
     * Compile-time constants, so any branch on them is fixed for the whole build.
     */
    public static final int configuration = CONFIGURATION_RELEASE;
    public static final int build = BUILD_DISTR;
    public static final String buildFile = "EXAMPLE_Launcher_DISTR_1732788410_2.12.35.apk";

    /**
     * Yandex.AppMetrica key
     */
    public static final String YANDEX_APP_METRICA_KEY = "YOUR_APPMETRICA_API_KEY";

    public static final String SYBEDOR_MIGRATION = "no";
}
