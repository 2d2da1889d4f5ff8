package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

/**
 * Staged roll-out: each device draws once a random fraction in [0, 1) and keeps it; an entry
 * with fractionOfUsers f reaches the devices whose fraction is below f.
 */
public class FirmwareUserFractionChecker {
    private static final String PREFERENCES = "firmware_user_fraction";
    private static final String KEY_FRACTION = "fraction_of_users";

    private final SharedPreferences preferences;

    public FirmwareUserFractionChecker(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Draws the device's fraction if none is stored yet; a stored one is kept.
     */
    public void generateFractionOfUsers() {
        if (!preferences.contains(KEY_FRACTION)) {
            preferences.edit().putFloat(KEY_FRACTION, new Random().nextFloat()).apply();
        }
    }

    /**
     * @return whether the entry matching current (see FirmwareUpdateItem.equals) is rolled out to
     * this device; false when there is no such entry
     */
    public boolean isUpdateAvailable(List<FirmwareUpdateItem> updates, FirmwareUpdateItem current) {
        generateFractionOfUsers();
        float fraction = preferences.getFloat(KEY_FRACTION, 0f);
        for (FirmwareUpdateItem update : updates) {
            if (update.equals(current)) {
                return fraction < update.getFractionOfUsers();
            }
        }
        return false;
    }
}
