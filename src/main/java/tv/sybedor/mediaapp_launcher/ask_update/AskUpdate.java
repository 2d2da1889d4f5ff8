/*
 * Builds and drives one update prompt from its numeric type. The constructor inflates the layout,
 * sets the font, and picks the title, version and message; show and hide add the view to the given
 * root or remove it. Remote keys arrive through processKeyUp, which moves focus between the two
 * buttons and presses the focused one, while clicks reach the same update and later actions. Both
 * actions end by queueing router commands rather than removing the view directly.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.mitevik.hophop_launcher.R;

/**
 * Prompt to install a downloaded update. Types: 1/2 media app, 3/4 launcher, 5/6 firmware, 7/8
 * Google services; the even type of each pair is forced. An optional prompt (delay mode) has a
 * "later" button that puts the update off; a forced one has only "update" and stays up.
 */
public class AskUpdate implements IFragmentView {
    /**
     * These positions are tracked in focus and decide which action a center or enter key runs.
     */
    private static final int FOCUS_UPDATE = 0;
    private static final int FOCUS_LATER = 1;

    /**
     * Indexed by (type - 1) / 2, so this order must match UPDATE_COMMANDS and the type pairs:
     * types 1 and 2 use index 0, and types 7 and 8 use index 3.
     */
    private static final int[] TITLES = {
            R.string.ask_update_title_mediaapp,
            R.string.ask_update_title_launcher,
            R.string.ask_update_title_firmware,
            R.string.ask_update_title_google_services};
    private static final Command[] UPDATE_COMMANDS = {
            Command.UPDATE_MEDIAAPP,
            Command.UPDATE_LAUNCHER,
            Command.UPDATE_FIRMWARE_FROM_ASK_UPDATE_VIEW,
            Command.UPDATE_GOOGLE_SERVICES};

    private final int type;
    private final ViewGroup root;
    private final AskUpdateHelper helper;
    private final Router router;
    private final View mainView;
    private final Button updateButton;
    private final Button laterButton;
    /**
     * Reset to the update button on every show, so a reopened prompt never starts on later.
     */
    private int focus = FOCUS_UPDATE;
    /**
     * Guards show and hide, so the view is added to the root at most once and is only removed
     * while it is there.
     */
    private boolean isShown = false;

    public AskUpdate(MainActivity activity, int type, ViewGroup root, AskUpdateHelper helper) {
        this.type = type;
        this.root = root;
        this.helper = helper;
        this.router = ((LauncherApp) activity.getApplicationContext()).getRouter();

        mainView = activity.getLayoutInflater()
                .inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, root, false);
        TextView title = mainView.findViewById(R.id.AskUpdateTitle);
        TextView version = mainView.findViewById(R.id.AskUpdateVersion);
        TextView message = mainView.findViewById(R.id.AskUpdateMessage);
        updateButton = mainView.findViewById(R.id.AskUpdateUpdateButton);
        laterButton = mainView.findViewById(R.id.AskUpdateLaterButton);

        Typeface font = ((LauncherApp) activity.getApplicationContext()).getFontsProvider().getRegular();
        for (TextView view : new TextView[] {title, version, message, updateButton, laterButton}) {
            view.setTypeface(font);
        }

        // Example: type 6 gives (6 - 1) / 2 = 2, the firmware title.
        int kind = (type - 1) / 2;
        title.setText(TITLES[kind]);
        version.setText(activity.getString(R.string.ask_update_version, helper.getVersionName(type)));
        message.setText(isDelayMode() ? R.string.ask_update_message : R.string.ask_update_message_forced);
        // A forced prompt hides the later button entirely, so it can be neither focused nor
        // clicked.
        laterButton.setVisibility(isDelayMode() ? View.VISIBLE : View.GONE);

        updateButton.setOnClickListener(v -> update());
        laterButton.setOnClickListener(v -> later());
    }

    /**
     * True for an optional prompt, which the user may put off.
     */
    public boolean isDelayMode() {
        // Odd types are optional: type 3 gives 3 % 2 = 1, which is true, and type 4 gives 0, the
        // forced launcher prompt.
        return type % 2 == 1;
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        if (isShown) {
            return;
        }
        root.addView(mainView);
        isShown = true;
        switchFocus(FOCUS_UPDATE);
    }

    @Override
    public void hide() {
        if (!isShown) {
            return;
        }
        root.removeView(mainView);
        isShown = false;
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switchFocus(FOCUS_UPDATE);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In forced mode the right key is still reported as handled, but focus stays on
                // update.
                if (isDelayMode()) {
                    switchFocus(FOCUS_LATER);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // Reads the tracked focus, not the view's actual focus, so the press follows the
                // last switchFocus.
                if (focus == FOCUS_LATER) {
                    later();
                } else {
                    update();
                }
                return true;
            default:
                return false;
        }
    }

    private void switchFocus(int position) {
        focus = position;
        (position == FOCUS_LATER ? laterButton : updateButton).requestFocus();
    }

    /**
     * The firmware updater closes the prompt itself when its update view comes up; for the other
     * updates the prompt is closed before the install view is added.
     */
    private void update() {
        // Example: type 5 gives index 2, the firmware command, so no close command is queued here;
        // type 3 queues CLOSE_ASK_UPDATE first and then UPDATE_LAUNCHER.
        Command command = UPDATE_COMMANDS[(type - 1) / 2];
        if (command != Command.UPDATE_FIRMWARE_FROM_ASK_UPDATE_VIEW) {
            router.putCommand(Command.CLOSE_ASK_UPDATE);
        }
        router.putCommand(command);
    }

    private void later() {
        // Records the downloaded version as put off before closing, so the helper's next check for
        // this kind does not prompt again.
        helper.putOff(type);
        router.putCommand(Command.CLOSE_ASK_UPDATE);
    }
}
