/*
 * Fills the tab from the app's three updaters when the view is built, then creates an inner focus
 * controller whose table moves D-pad up and down across the shown Update actions and turns Center
 * or Enter into router commands. The controller must be created after the three action views are
 * found, because the base constructor reads them at once through initViewMap. Hidden actions are
 * set INVISIBLE, which the base class's usability check treats as not shown, so navigation skips
 * them.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.focus.BaseFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.focus.IHasFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.mitevik.hophop_launcher.R;

/**
 * The Updating tab: installed and available versions of the media app, the launcher and the
 * firmware, with an Update action for each waiting update. The values are read when the view is
 * built, so About.reloadUpdatingFragment refreshes them.
 */
public class UpdatingFragment extends Fragment implements IHasFocusController {

    /**
     * Assigned in onCreateView; the focus controller keeps these same references in its view map,
     * and their visibility decides which states are reachable.
     */
    private TextView mMediaAppAction;
    private TextView mLauncherAction;
    private TextView mFirmwareAction;

    /**
     * Null until onCreateView has run, so getFocusController returns null before the view exists.
     */
    private UpdatingFocusController mFocusController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_updating, container, false);

        LauncherApp app = (LauncherApp) getActivity().getApplication();
        CurrentVersions versions = new CurrentVersions(getActivity());

        mMediaAppAction = v.findViewById(R.id.UpdatingMediaAppAction);
        mLauncherAction = v.findViewById(R.id.UpdatingLauncherAction);
        mFirmwareAction = v.findViewById(R.id.UpdatingFirmwareAction);

        Updater mediaAppUpdater = app.getMediaappUpdater();
        showVersions(v, R.id.UpdatingMediaAppVersions, versions.getMediaAppVersion(), availableVersion(mediaAppUpdater));
        InstalledApplication mediaApp = InstalledApplicationsList.mediaapp(getActivity());
        // As in About, the media app counts only outside Smotreshka or when the native package is
        // the default app, and a missing app is version -1.
        boolean mediaAppUpdate = (!ApplicationConfig.isSmotreshka() || DefaultAppUpdater.IsNativePackageDefaultApp())
                && isNewer(mediaAppUpdater, mediaApp);
        mMediaAppAction.setVisibility(mediaAppUpdate ? View.VISIBLE : View.INVISIBLE);

        Updater launcherUpdater = app.getLauncherUpdater();
        showVersions(v, R.id.UpdatingLauncherVersions, versions.getLauncherVersion(), availableVersion(launcherUpdater));
        InstalledApplication launcher = InstalledApplicationsList.app(getActivity(), getActivity().getPackageName());
        // The launcher looks itself up by its own package name; if the lookup yields null, isNewer
        // counts it as version -1.
        mLauncherAction.setVisibility(isNewer(launcherUpdater, launcher) ? View.VISIBLE : View.INVISIBLE);

        FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();
        long firmwareVersion = firmwareUpdater.getFirmwareVersion();
        showVersions(v, R.id.UpdatingFirmwareVersions, versions.getFirmwareVersion(),
                firmwareVersion == -1 ? "-" : Long.toString(firmwareVersion));
        // The firmware Update action follows the updater's ready flag, not a version comparison as
        // for the two apps.
        mFirmwareAction.setVisibility(firmwareUpdater.isReadyToUpdate() ? View.VISIBLE : View.INVISIBLE);

        // Must stay after the findViewById calls above: an earlier controller would map null
        // views, which the base class treats as view-less states.
        mFocusController = new UpdatingFocusController();
        return v;
    }

    @Override
    public BaseFocusController getFocusController() {
        return mFocusController;
    }

    private void showVersions(View root, int id, String installed, String available) {
        TextView view = root.findViewById(id);
        view.setText(getString(R.string.updating_versions, installed, available));
    }

    private static String availableVersion(Updater updater) {
        // The available-version argument of updating_versions: the updater's current version name,
        // or "-" when it has none.
        return updater.hasCurrentVersion() ? updater.currentVersionName() : "-";
    }

    /**
     * Example: installed code 41 and offered code 42 give 41 < 42, true; a missing app reads as
     * -1, so any offered code of 0 or more is newer; equal codes give false. Without a current
     * version the result is false whatever is installed.
     */
    private static boolean isNewer(Updater updater, InstalledApplication installed) {
        int installedVersion = installed != null ? installed.versionCode() : -1;
        return updater.hasCurrentVersion() && installedVersion < updater.currentVersionCode();
    }

    /**
     * Uses getActivity(), so it may only run while the fragment is attached.
     */
    private void sendCommand(Command command) {
        ((LauncherApp) getActivity().getApplication()).getRouter().putCommand(command);
    }

    private class UpdatingFocusController extends BaseFocusController {

        /**
         * The three action states own the Update views; hidden ones are skipped. The others have
         * no view: TO_TABS hands focus back to the tabs, the UPDATE_* states send their command.
         */
        private abstract class State {
            static final int MEDIAAPP = 0;
            static final int LAUNCHER = 1;
            static final int FIRMWARE = 2;
            /**
             * States 3 to 6 have no view, so entering them runs a handler but currentState stays
             * on the action the key was pressed on.
             */
            static final int TO_TABS = 3;
            static final int UPDATE_MEDIAAPP = 4;
            static final int UPDATE_LAUNCHER = 5;
            static final int UPDATE_FIRMWARE = 6;
        }

        @Override
        public void initViewMap(Map<Integer, View> map) {
            map.put(State.MEDIAAPP, mMediaAppAction);
            map.put(State.LAUNCHER, mLauncherAction);
            map.put(State.FIRMWARE, mFirmwareAction);
        }

        @Override
        public void initEventHandlers(Map<Integer, IEventHandler> map) {
            // If no controller passed focus in, returnFocus returns false and this controller
            // keeps focus.
            map.put(State.TO_TABS, keyCode -> returnFocus());
            // Because currentState stays on the action, pressing Center again sends the same
            // command again.
            map.put(State.UPDATE_MEDIAAPP, keyCode -> sendCommand(Command.UPDATE_MEDIAAPP));
            map.put(State.UPDATE_LAUNCHER, keyCode -> sendCommand(Command.UPDATE_LAUNCHER));
            map.put(State.UPDATE_FIRMWARE, keyCode -> sendCommand(Command.UPDATE_FIRMWARE));
        }

        @Override
        public void initStateTable(List<TableRow> stateTable) {
            // Up and down move between the shown actions; up from the top one leaves the fragment.
            stateTable.add(new TableRow(State.MEDIAAPP, KeyEvent.KEYCODE_DPAD_DOWN, new int[]{State.LAUNCHER, State.FIRMWARE}));
            stateTable.add(new TableRow(State.MEDIAAPP, KeyEvent.KEYCODE_DPAD_UP, new int[]{State.TO_TABS}));
            // No down row exists for FIRMWARE, so handleEvent returns false there and the key is
            // left to the caller.
            stateTable.add(new TableRow(State.LAUNCHER, KeyEvent.KEYCODE_DPAD_DOWN, new int[]{State.FIRMWARE}));
            stateTable.add(new TableRow(State.LAUNCHER, KeyEvent.KEYCODE_DPAD_UP, new int[]{State.MEDIAAPP, State.TO_TABS}));
            // Example: launcher hidden and media app shown, up from FIRMWARE skips LAUNCHER and
            // lands on MEDIAAPP; with both hidden it reaches TO_TABS.
            stateTable.add(new TableRow(State.FIRMWARE, KeyEvent.KEYCODE_DPAD_UP, new int[]{State.LAUNCHER, State.MEDIAAPP, State.TO_TABS}));

            int[][] actions = {
                    {State.MEDIAAPP, State.UPDATE_MEDIAAPP},
                    {State.LAUNCHER, State.UPDATE_LAUNCHER},
                    {State.FIRMWARE, State.UPDATE_FIRMWARE}};
            for (int[] action : actions) {
                // Both DPAD_CENTER and ENTER are mapped, so either key confirms the action.
                stateTable.add(new TableRow(action[0], KeyEvent.KEYCODE_DPAD_CENTER, new int[]{action[1]}));
                stateTable.add(new TableRow(action[0], KeyEvent.KEYCODE_ENTER, new int[]{action[1]}));
            }
        }

        @Override
        public void focusPassed() {
        }

        @Override
        public void focusReturned() {
        }

        @Override
        public int[] getInitialState() {
            // If all three actions are hidden, passFocusFrom returns false and focus stays with
            // the other controller.
            return new int[]{State.MEDIAAPP, State.LAUNCHER, State.FIRMWARE};
        }
    }
}
