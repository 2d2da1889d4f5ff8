/*
 * Builds, once at construction, the entries to show: installed launchable apps minus this
 * launcher, the given media app and blacklisted packages, then pseudo entries for About and, with
 * a Bluetooth remote, the remote control. One view per entry goes into a five-column GridLayout in
 * list order. show() and hide() attach and detach that same view; processKeyUp moves a selected
 * index with arithmetic on it and turns OK into a launch or a router command.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.YandexAppMetrica;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.utils.ActivityUtils;
import tv.mitevik.hophop_launcher.R;

/**
 * The applications screen: a grid of the launchable applications, then the About item and, on
 * boxes with a Bluetooth remote, the remote-control item. The D-pad moves the selection, OK opens
 * the selected item and Back closes the screen. The grid is built once, at construction.
 */
public class AllApplications implements IFragmentView {
    /**
     * Sets both the grid's column count and the row and column arithmetic in processKeyUp, so the
     * two always agree.
     */
    private static final int COLUMNS = 5;

    private final Activity mActivity;
    private final ViewGroup mRoot;
    private final Router mRouter;
    private final View mMainView;

    /**
     * Index i here, in mHolders and among the grid's children refers to the same entry; mFocus
     * indexes all three.
     */
    private final List<InstalledApplication> mItems;
    private final List<ViewHolder> mHolders = new ArrayList<>();

    /**
     * Kept across hide and show, so reopening the screen reselects the last item.
     */
    private int mFocus = 0;
    private boolean mIsShown = false;

    public AllApplications(Activity activity, String mediaappPackage, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
        LauncherApp app = (LauncherApp) activity.getApplication();
        mRouter = app.getRouter();

        mItems = filter(activity, InstalledApplicationsList.listAll(activity, true), mediaappPackage);
        // Pseudo entries go after the filtered apps, so they always end the grid and the list is
        // never empty.
        mItems.add(item(ApplicationIconStore.ABOUT_ITEM, R.string.applications_about_item));
        if (KnownDevices.hasBluetoothRemote()) {
            mItems.add(item(ApplicationIconStore.REMOTE_CONTROL_ITEM, R.string.applications_remote_control_item));
        }

        // Inflated without attaching; show() adds it to the root.
        mMainView = activity.getLayoutInflater()
                .inflate(R.layout.tv_sybedor_mediaapp_launcher_applications, root, false);
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato_Regular.ttf");
        ((TextView) mMainView.findViewById(R.id.ApplicationsTitle)).setTypeface(font);
        // Keys reach the grid only through processKeyUp, so the scroll view must not take focus.
        mMainView.findViewById(R.id.ApplicationsScroll).setFocusable(false);

        GridLayout grid = mMainView.findViewById(R.id.ApplicationsGrid);
        grid.setColumnCount(COLUMNS);
        for (int i = 0; i < mItems.size(); i++) {
            // Views are added in list order, and the icon store receives each holder with its
            // index and package name to supply the icon.
            ViewHolder holder = createItem(font, mItems.get(i).label());
            app.getIconStore().getIcon(holder, i, mItems.get(i).packageName());
            grid.addView(holder.itemView);
            mHolders.add(holder);
        }
    }

    /**
     * The applications the grid shows and the analytics report: the installed ones without the
     * launcher itself, the media app and the packages the application filter blacklists.
     */
    public static List<InstalledApplication> getApplicationsList(Context context, List<InstalledApplication> installed) {
        // Uses the media app package current at call time, which can differ from the one given to
        // the constructor.
        return filter(context, installed, MediaAppPackage.GetPackageName());
    }

    private static List<InstalledApplication> filter(Context context, List<InstalledApplication> installed,
                                                     String mediaappPackage) {
        LauncherApp app = (LauncherApp) context.getApplicationContext();
        List<String> blackList = app.getAppFilterController().getApplicationFilter().getBlackList();
        // First drops this launcher and the media app, then every blacklisted package.
        List<InstalledApplication> apps =
                InstalledApplicationsList.filter(installed, context.getPackageName(), mediaappPackage);
        return InstalledApplicationsList.filter(apps, blackList.toArray(new String[0]));
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        if (mIsShown) {
            return;
        }
        mIsShown = true;
        mRoot.addView(mMainView);
        // The appear animation plays on every show; hide removes the view without one.
        mMainView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.window_appear));
        // Reapplies the selection to the view; index 0 on first show always exists because the
        // About entry is always present.
        select(mFocus);
    }

    @Override
    public void hide() {
        if (!mIsShown) {
            return;
        }
        mIsShown = false;
        mRoot.removeView(mMainView);
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                mRouter.putCommand(Command.BACK);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                open(mItems.get(mFocus));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left stops at the first column without wrapping: from 5, 5 % 5 is 0 and nothing
                // moves.
                if (mFocus % COLUMNS > 0) {
                    select(mFocus - 1);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right stops at the last column or the last entry: with 12 entries, from 11 the
                // check 12 < 12 fails.
                if (mFocus % COLUMNS < COLUMNS - 1 && mFocus + 1 < mItems.size()) {
                    select(mFocus + 1);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up does nothing in the first row, indexes 0 to 4.
                if (mFocus >= COLUMNS) {
                    select(mFocus - COLUMNS);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From a column the shorter last row lacks, Down goes to that row's last item.
                if (mFocus / COLUMNS < (mItems.size() - 1) / COLUMNS) {
                    // With 12 entries the last row is 11 / 5 = 2; from 8 (row 1) Down selects
                    // min(13, 11) = 11, and from 11 nothing moves.
                    select(Math.min(mFocus + COLUMNS, mItems.size() - 1));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * About and remote control are pseudo package names turned into router commands; a real app is
     * launched, and the analytics session event is sent only if the launch succeeds.
     */
    private void open(InstalledApplication item) {
        if (ApplicationIconStore.ABOUT_ITEM.equals(item.packageName())) {
            mRouter.putCommand(Command.ABOUT);
        } else if (ApplicationIconStore.REMOTE_CONTROL_ITEM.equals(item.packageName())) {
            mRouter.putCommand(Command.REMOTE_CONTROL);
        } else if (ActivityUtils.launch(mActivity, item.packageName())) {
            YandexAppMetrica.sendEventAppSession(mActivity, item);
        }
    }

    /**
     * The selection is the item's selected state, not view focus, so the framework's own D-pad
     * focus moves cannot shift it a second time.
     */
    private void select(int position) {
        // The previous item is cleared first; when position equals mFocus the same view is cleared
        // and then selected again.
        mHolders.get(mFocus).itemView.setSelected(false);
        mFocus = position;
        View itemView = mHolders.get(position).itemView;
        itemView.setSelected(true);
        // Asks the enclosing views to scroll so the whole item, given in its own coordinates, is
        // visible.
        itemView.requestRectangleOnScreen(new Rect(0, 0, itemView.getWidth(), itemView.getHeight()));
    }

    private InstalledApplication item(String id, int labelId) {
        InstalledApplication item = new InstalledApplication();
        item.setPackageName(id);
        item.setLabel(mActivity.getString(labelId));
        return item;
    }

    private ViewHolder createItem(Typeface font, String text) {
        int iconSize = mActivity.getResources().getDimensionPixelSize(R.dimen.applications_icon_size);
        int itemWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.applications_item_width);

        LinearLayout itemView = new LinearLayout(mActivity);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL);
        itemView.setBackgroundResource(R.drawable.applications_item_background);
        // Top and bottom padding is an eighth of the icon size, e.g. 12 px for a 96 px icon.
        itemView.setPadding(0, iconSize / 8, 0, iconSize / 8);

        ViewHolder.IconView icon = new ViewHolder.IconView(mActivity);
        itemView.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView label = new TextView(mActivity);
        label.setText(text);
        label.setTypeface(font);
        // Labels are one ellipsized line of fixed item width, so a long name cannot widen its grid
        // column.
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setTextColor(mActivity.getResources().getColor(R.color.applications_text));
        itemView.addView(label, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(itemView, icon);
    }
}
