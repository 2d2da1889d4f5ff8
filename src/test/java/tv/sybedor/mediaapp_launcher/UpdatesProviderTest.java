/*
 * Reads the updates content provider through a ContentResolver, as another application would. The
 * first test starts MainActivity as home with two installed packages and waits for the launcher
 * updater's first result before reading rows by URI. It then recreates the activity, publishes a
 * launcher update and polls until the launcher row shows it. The second test runs under a plain
 * Application and calls insert, update, delete and query directly to check the URI rules and
 * change notifications. rows() formats each row and row() builds the values to write; stopStandIn
 * resets the static state that the tests share.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The updates provider as another application reads it: one row per component after start, the
 * launcher row showing a downloaded update, and the provider's URI rules.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdatesProviderTest {
    /**
     * Authority that both tests use to build content URIs; the first test also checks that it
     * resolves to an exported provider.
     */
    private static final String AUTHORITY = "tv.mitevik.hophop_launcher.updates_provider";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer standIn;

    @After
    public void stopStandIn() {
        // Only the first test starts a server, so this is null after uriRules.
        if (standIn != null) {
            standIn.stop();
        }
        Device.PACKAGES.clear();
        // The view stack outlives the test; a later test's activity would hide these views
        FragmentViewManager.getInstance().clear();
    }

    @Test
    @Config(application = DeviceApp.class)
    public void rowsShowInstalledVersionsAndThenTheDownloadedLauncher() throws Exception {
        Path root = folder.getRoot().toPath();
        standIn = StandIn.start(root, 0);
        // These installed versions appear as "v100" and "v5" in the mediaapp and settings rows.
        Device.PACKAGES.put(MediaAppPackage.GetPackageName(), 100);
        Device.PACKAGES.put("tv.mitevik.hophop.stb_settings", 5);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        LauncherApp app = (LauncherApp) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        assertTrue(app.getPackageManager().resolveContentProvider(AUTHORITY, 0).exported);

        // The rows are read only after the launcher updater has left UNCHECKED, so the first
        // launcher check has finished before they are compared.
        assertTrue(TitleTest.until(() -> app.getLauncherUpdater().result() != Updater.UpdateResult.UNCHECKED));
        // The selection leaves out the firmware row. An empty new_version and a has_updates of 0
        // give the double space and trailing 0 in each expected row.
        assertEquals("[launcher 2.12.35  0, mediaapp v100  0, settings v5  0]",
                rows(resolver, "content://" + AUTHORITY + "/updates", "name != 'firmware'").toString());
        assertEquals("[mediaapp v100  0]", rows(resolver, "content://" + AUTHORITY + "/updates/mediaapp", null).toString());
        // Only the firmware row's presence is checked, not its values.
        assertEquals(1, rows(resolver, "content://" + AUTHORITY + "/updates/firmware", null).size());

        // The main screen made anew (e.g. a configuration change) keeps the rows up to date.
        activity.destroy();
        // The activity is built again after the first one is destroyed; the rows must still follow
        // later updater results.
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdatePromptTest.publishLauncher(root);
        app.getLauncherUpdater().checkUpdate();
        String url = "content://" + AUTHORITY + "/updates/launcher";
        // Polled because the check runs asynchronously; the row must end up showing 2.13.0 as the
        // new version, with has_updates set to 1.
        assertTrue(TitleTest.until(() -> rows(resolver, url, null).toString().equals("[launcher 2.12.35 2.13.0 1]")));
    }

    @Test
    @Config(application = Application.class)
    public void uriRules() {
        // Under a plain Application the table starts empty, so only the rows inserted below exist.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri all = UpdatesProviderContract.baseUri();
        resolver.insert(all, row("launcher", "1"));
        resolver.insert(all, row("settings", "1"));
        // The name is unique: inserting it again replaces its row
        resolver.insert(all, row("launcher", "2"));
        assertEquals("[launcher 2  0, settings 1  0]", rows(resolver, all.toString(), null).toString());
        // Inserts are accepted only on the base URI; a name URI throws.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(UpdatesProviderContract.launcherUri(), row("launcher", "3")));

        // A name URI reads and writes only its own row, whatever the selection
        assertEquals("[settings 1  0]", rows(resolver, UpdatesProviderContract.settingsUri().toString(),
                "name = 'launcher'").toString());
        // The update on the launcher URI changes one row; the firmware URI has no row in this
        // table, so its update changes nothing.
        assertEquals(1, resolver.update(UpdatesProviderContract.launcherUri(), row("launcher", "4"), null, null));
        assertEquals(0, resolver.update(UpdatesProviderContract.firmwareUri(), row("firmware", "4"), null, null));
        assertEquals("[launcher 4  0, settings 1  0]", rows(resolver, all.toString(), null).toString());

        // Observers hear of changes only; the firmware update above changed nothing
        List<Uri> notified = new ArrayList<>();
        // Notifications come in call order: the three inserts notify the base URI and the launcher
        // update notifies its own URI. The firmware update changed no row and notified nothing;
        // the deletes come after this read.
        shadowOf(resolver).getNotifiedUris().forEach(n -> notified.add(n.uri));
        assertEquals(List.of(all, all, all, UpdatesProviderContract.launcherUri()), notified);

        // The settings URI deletes its one row; the base URI then deletes the launcher row, the
        // only one left.
        assertEquals(1, resolver.delete(UpdatesProviderContract.settingsUri(), null, null));
        assertEquals(1, resolver.delete(all, null, null));
        // A path that is neither the base nor a known name throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(Uri.parse("content://" + AUTHORITY + "/other"), null, null, null, null));
    }

    /**
     * Builds a full row with an empty new_version and has_updates false, which rows() prints as an
     * empty field and 0.
     */
    private static ContentValues row(String name, String curVersion) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("cur_version", curVersion);
        values.put("new_version", "");
        values.put("has_updates", false);
        return values;
    }

    /** Rows as "name cur_version new_version has_updates", by name. */
    private static List<String> rows(ContentResolver resolver, String uri, String selection) {
        List<String> rows = new ArrayList<>();
        // Sorting by name keeps the expected strings stable; try-with-resources closes the cursor.
        try (Cursor c = resolver.query(Uri.parse(uri), null, selection, null, "name")) {
            while (c.moveToNext()) {
                // has_updates is read as an int, so a stored boolean prints as 0 or 1.
                rows.add(c.getString(c.getColumnIndexOrThrow("name")) + " " + c.getString(c.getColumnIndexOrThrow("cur_version"))
                        + " " + c.getString(c.getColumnIndexOrThrow("new_version")) + " " + c.getInt(c.getColumnIndexOrThrow("has_updates")));
            }
        }
        return rows;
    }
}
