/*
 * Builds the about overlay: a layout with three titles (service, updating, diagnostic) and a
 * ContentView area where the matching fragment is swapped in, added to and removed from a root
 * ViewGroup by show and hide. processKeyUp turns back keys into a router BACK command. Other keys
 * go to the inner AboutFocusController while it holds focus, or else to the current fragment's own
 * focus controller. AboutFocusController is a table-driven state machine over the titles whose
 * handlers swap fragments, and its TO_UPDATE_TAB state hands focus into the updating fragment.
 * show opens the updating tab when a media app, launcher or firmware update is pending, and the
 * service tab otherwise.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.focus.BaseFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.focus.IHasFocusController;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.mitevik.hophop_launcher.R;

public class About implements IFragmentView, IHasFocusController
{
    private static final String SERVICE_FRAGMENT = "service";
    private static final String UPDATING_FRAGMENT = "updating";
    private static final String DIAGNOSTIC_FRAGMENT = "diagnostic";

    private View mMainView = null;
    private Activity mActivity;
    private ViewGroup mRoot;
    private final Router mRouter;

    private Animation mHideAnimation;
    private Animation mAppearAnimation;

    private TextView mServiceTitleView;
    private TextView mUpdatingTitleView;
    private TextView mDiagnosticTitleView;

    /**
     * mIsShown changes at once in hide, while mIsAdded only clears when the view really leaves
     * mRoot, which after a hide animation happens later in the animation listener.
     */
    private boolean mIsShown;
    private boolean mIsAdded;

    private AboutFocusController mFocusController;

    public About(Activity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
        mRouter = ((LauncherApp) mActivity.getApplication()).getRouter();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
        }

        // loadViews also creates mFocusController, which show and processKeyUp use without a null
        // check.
        loadViews();
    }

    public void show() {
        if (mIsShown) {
            return;
        }

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
        }

        // The view can still be attached if show runs before a pending hide removal, so it is
        // added only when mIsAdded is false.
        if (!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        if (mAppearAnimation != null) {
            mMainView.startAnimation(mAppearAnimation);
        }

        mIsShown = true;

        // UPDATE is set before TO_UPDATE_TAB, the state the table reaches from UPDATE with
        // DPAD_DOWN. Both calls are posted to the root's queue, so they run after this method
        // returns and after the fragment commit queued just before them.
        if (hasAnyUpdate()) {
            showFragment(UPDATING_FRAGMENT, false);

            mRoot.post(() -> {
                mFocusController.setFocus(AboutFocusController.State.UPDATE);
                mFocusController.setFocus(AboutFocusController.State.TO_UPDATE_TAB);
            });

        } else {
            showFragment(SERVICE_FRAGMENT, false);
            mFocusController.setFocus(AboutFocusController.State.SERVICE);
        }
    }

    /**
     * With a hide animation, the view and all fragments are removed only when the animation ends,
     * in the listener set up in loadViews; without one, the view is removed here at once.
     */
    public void hide() {
        if (!mIsShown) {
            return;
        }
        mIsShown = false;

        if (mHideAnimation != null) {
            mMainView.startAnimation(mHideAnimation);
        } else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }
    }

    @Override
    public String getTag() {
        return this.getClass().getName();
    }

    /**
     * Returns true for back keys, or when this controller holds focus and handles the key. Keys
     * passed to the fragment's controller return false whatever that controller does with them.
     */
    public boolean processKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                mRouter.putCommand(Command.BACK);
                return true;

            default:
                if (mFocusController.hasFocus()) {
                    return mFocusController.handleEvent(keyCode);
                } else {
                    FragmentManager fragmentManager = mActivity.getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.ContentView);
                    if(fragment instanceof IHasFocusController){
                        ((IHasFocusController)fragment)
                                .getFocusController()
                                .handleEvent(keyCode);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Detaching and re-attaching the fragment rebuilds its view. commitNow runs each step
     * synchronously, so the new view exists before the posted focus change hands focus into it.
     */
    public void reloadUpdatingFragment() {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        Fragment updatingFragment = fragmentManager.findFragmentByTag(UPDATING_FRAGMENT);
        if(updatingFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.detach(updatingFragment).commitNow();
            // a committed transaction can't be reused, so the attach gets its own
            fragmentManager.beginTransaction().attach(updatingFragment).commitNow();
        }
        mRoot.post(() -> {
            mFocusController.setFocus(AboutFocusController.State.UPDATE);
            mFocusController.setFocus(AboutFocusController.State.TO_UPDATE_TAB);
        });
    }

    /**
     * The media app is checked only when the ApplicationConfig branding check is false or the
     * native package is the default app. The launcher and firmware checks always run if earlier
     * checks found nothing.
     */
    private boolean hasAnyUpdate() {
        LauncherApp app = (LauncherApp) mActivity.getApplication();
        if (!ApplicationConfig.isSmotreshka() || DefaultAppUpdater.IsNativePackageDefaultApp()) {
            InstalledApplication mediaappApp = InstalledApplicationsList.mediaapp(mActivity);
            // A missing app gets version code -1, so any published version counts as newer: with a
            // published code of 5 and no install, -1 < 5 reports an update.
            int mediaappCurrentVersion = mediaappApp != null ? mediaappApp.versionCode() : -1;

            Updater mediaappUpdater = app.getMediaappUpdater();
            if (mediaappUpdater.hasCurrentVersion()
                    && mediaappCurrentVersion < mediaappUpdater.currentVersionCode()) {
                return true;
            }
        }

        InstalledApplication myselfApp = InstalledApplicationsList.app(mActivity, mActivity.getPackageName());

        Updater launcherUpdater = app.getLauncherUpdater();
        int launcherCurrentVersion = myselfApp != null ? myselfApp.versionCode() : -1;

        if (launcherUpdater.hasCurrentVersion()
                && launcherCurrentVersion < launcherUpdater.currentVersionCode()) {
            return true;
        }

        FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();
        return firmwareUpdater.isReadyToUpdate();
    }

    /**
     * With no inflated view this returns before creating the animations and mFocusController,
     * which leaves them null.
     */
    private void loadViews() {

        if (mMainView == null) {
            return;
        }
        mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide_);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mRoot != null) {
                    // Removal is posted to a later pass of the main loop rather than done inside
                    // the animation's own end callback, and it also drops every tab fragment.
                    mRoot.post(() -> {
                        removeAllFragments();
                        mRoot.removeView(mMainView);
                        mIsAdded = false;
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mServiceTitleView = mMainView.findViewById(R.id.AboutServiceTitle);
        mUpdatingTitleView = mMainView.findViewById(R.id.UpdatingTitle);
        mDiagnosticTitleView = mMainView.findViewById(R.id.DiagnosticTitle);

        mFocusController = new AboutFocusController();
    }

    /**
     * Makes all three titles non-focusable and then re-enables and focuses only the chosen one; a
     * null argument leaves all three disabled.
     */
    private void disableAndChangeFocus(TextView titleToFocus) {
        mServiceTitleView.setFocusable(false);
        mUpdatingTitleView.setFocusable(false);
        mDiagnosticTitleView.setFocusable(false);

        if (titleToFocus == null) {
            return;
        }

        titleToFocus.setFocusable(true);
        titleToFocus.requestFocus();
    }

    /**
     * Reuses a fragment the FragmentManager still holds under this tag, or otherwise creates one
     * by tag; an unknown tag matches no case and nothing is shown. commit is asynchronous, so the
     * swap takes effect on a later main-loop pass.
     */
    private void showFragment(String fragmentTag, boolean useAnimation) {

        FragmentManager fragmentManager = this.mActivity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        if(fragment == null) {
            switch (fragmentTag) {

                case SERVICE_FRAGMENT:
                    fragment = new AboutServiceFragment();
                    break;
                case UPDATING_FRAGMENT:
                    fragment = new UpdatingFragment();
                    break;
                case DIAGNOSTIC_FRAGMENT:
                    fragment = new DiagnosticFragment();
                    break;
            }
        }

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.ContentView, fragment, fragmentTag);
            if(useAnimation) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            transaction.commit();
        }
    }

    private void removeAllFragments() {
        FragmentManager fm = mActivity.getFragmentManager();

        // Each fragment found under one of the three tags is removed in its own transaction; tags
        // with no fragment are skipped.
        String[] tags = {SERVICE_FRAGMENT, UPDATING_FRAGMENT, DIAGNOSTIC_FRAGMENT};

        for (String fragmentTag : tags) {
            Fragment fragmentToRemove = fm.findFragmentByTag(fragmentTag);

            if (fragmentToRemove == null) {
                continue;
            }

            fm.beginTransaction().remove(fragmentToRemove).commit();
        }
    }

    @Override
    public BaseFocusController getFocusController() {
        return mFocusController;
    }

     /**
      * Maps focus states to the title views. TO_UPDATE_TAB has no view of its own and only hands
      * focus on to the updating fragment.
      */
     public class AboutFocusController extends BaseFocusController
    {
        private abstract class State {
            static final int SERVICE = 0;
            static final int UPDATE = 1;
            static final int DIAGNOSTIC = 2;
            static final int TO_UPDATE_TAB = 3;
        }

        @Override
        public void initViewMap(Map<Integer, View> map) {
            map.put(State.SERVICE, About.this.mServiceTitleView);
            map.put(State.UPDATE, About.this.mUpdatingTitleView);
            map.put(State.DIAGNOSTIC, About.this.mDiagnosticTitleView);
        }

        @Override
        public void initEventHandlers(Map<Integer, IEventHandler> map) {
            // Each title handler ignores the key code and shows its tab with a fade transition.
            IEventHandler serviceEventHandler = (keyCode) -> showFragment(SERVICE_FRAGMENT, true);
            IEventHandler updateHandler = (keyCode) -> showFragment(UPDATING_FRAGMENT, true);
            IEventHandler diagnosticHandler = (keyCode) -> showFragment(DIAGNOSTIC_FRAGMENT, true);
            // Asks the updating fragment's controller to take focus from this one. If that
            // fragment is absent, has no controller, or refuses, focus falls back to the updating
            // title.
            IEventHandler toUpdateTabHandler = (keyCode) -> {
                Fragment updatingFragment = About.this.mActivity.getFragmentManager().findFragmentByTag(UPDATING_FRAGMENT);
                boolean refocused = false;

                if(updatingFragment instanceof IHasFocusController) {
                    refocused = ((IHasFocusController) updatingFragment).getFocusController()
                                              .passFocusFrom(this);
                }

                if(!refocused) {
                    setFocus(State.UPDATE);
                }
            };

            map.put(State.SERVICE, serviceEventHandler);
            map.put(State.UPDATE, updateHandler);
            map.put(State.DIAGNOSTIC, diagnosticHandler);
            map.put(State.TO_UPDATE_TAB, toUpdateTabHandler);
        }

        @Override
        public void initStateTable(List<TableRow> stateTable) {
            // Right moves SERVICE to UPDATE to DIAGNOSTIC and back to SERVICE, and left goes the
            // other way: from DIAGNOSTIC, right gives SERVICE. Only UPDATE has a DOWN row, into
            // TO_UPDATE_TAB.
            stateTable.add(new TableRow(State.SERVICE, KeyEvent.KEYCODE_DPAD_RIGHT, new int[]{State.UPDATE}));
            stateTable.add(new TableRow(State.SERVICE, KeyEvent.KEYCODE_DPAD_LEFT, new int[]{State.DIAGNOSTIC}));
            stateTable.add(new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_RIGHT, new int[]{State.DIAGNOSTIC}));
            stateTable.add(new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_LEFT, new int[]{State.SERVICE}));
            stateTable.add(new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_DOWN, new int[]{State.TO_UPDATE_TAB}));
            stateTable.add(new TableRow(State.DIAGNOSTIC, KeyEvent.KEYCODE_DPAD_RIGHT, new int[]{State.SERVICE}));
            stateTable.add(new TableRow(State.DIAGNOSTIC, KeyEvent.KEYCODE_DPAD_LEFT, new int[]{State.UPDATE}));
        }

        @Override
        public void focusPassed() {
        }

        @Override
        public void focusReturned() {
            // Focus coming back from a fragment always lands on the updating title, the only tab
            // whose fragment receives focus through TO_UPDATE_TAB.
            About.this.disableAndChangeFocus(About.this.mUpdatingTitleView);
        }

        @Override
        public int[] getInitialState() {
            return new int[]{State.SERVICE};
        }
    }

}
