/*
 * Builds the launcher's title header inside a given root ViewGroup: a title line, a right-hand
 * text, a subtitle, an applications button and a Clock. The layout is inflated and its children
 * are looked up once in the constructor, so later methods can assume the views exist. show()
 * attaches the view, plays the appear animation, starts the TitleController and subscribes to its
 * view-state stream. Each emitted state goes through showCurrentState to a state method that sets
 * texts, focus, visibility and the clock. processKeyUp and the click listeners turn input into
 * controller calls or focus moves. hide() reverses show(): it stops the controller, disposes both
 * subscriptions and detaches the view, after the hide animation if there is one.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Locale;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.Clock;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;
import tv.mitevik.hophop_launcher.R;

public class Title implements IFragmentView, Animation.AnimationListener, View.OnTouchListener {
    /**
     * The three focus positions switchFocus understands: nothing focusable, the subtitle focused,
     * or the applications button focused.
     */
    private static final int FOCUS_NO = 0;
    private static final int FOCUS_MAIN = 1;
    private static final int FOCUS_APPLICATIONS = 2;

    // region Поля

    private boolean mIsShown = false;
    /**
     * Kept apart from mIsShown because detaching after the hide animation is deferred, so the view
     * can still be attached while mIsShown is already false.
     */
    private boolean mIsAdded = false;

    private MainActivity mActivity;
    private ViewGroup mRoot;
    /**
     * Inflated without a parent; the root supplies its layout params when the view is added in
     * show().
     */
    private View mMainView = null;

    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;

    private Typeface mFont = null;
    private Typeface mFontThin = null;

    private Typeface mTitleFont = null;
    private Typeface mSubTitleFont = null;
    private Typeface mApplicationsButtonFont = null;

    private TextView mTitle = null;
    private TextView mTitleTextRight = null;

    private TextView mSubTitle = null;
    private Animation mSubTitleAnimation = null;
    private Animation mSubTitleAnimationLong = null;
    /**
     * Stops update() from restarting the subtitle animation on every call; it is reset whenever
     * the animation is cleared or its kind changes.
     */
    private boolean mIsSubtitleanimationStarted = false;

    private Runnable mLoadingAnimation = null;
    /**
     * Incremented before each frame is chosen, so after a start at 0 the first frame shown is
     * index 1.
     */
    private int mLoadingAnimationIndex = 0;

    private boolean mIsVisibleApplicationsButton = false;
    private Button mApplicationsButton = null;
    private Animation mApplicationsButtonUnfocusAnimation = null;
    private Animation mApplicationsButtonUnfocusStayAnimation = null;

    private Clock mClock;
    private boolean mIsClockVisible = false;
    private boolean mIsVisibleSubTitle = false;

    /**
     * Starts at FOCUS_MAIN, so a resume() before any state has been rendered focuses the subtitle.
     */
    private int mFocus = FOCUS_MAIN;

    private String mSubTitleString = "";
    private boolean mSubTitleHasAnimation = false;
    private boolean mSubTitleIsAnimationLong = false;

    /**
     * Starts as an empty disposable, so the dispose in hide() never meets null.
     */
    private Disposable mViewStateDisp = Disposables.empty();

    /**
     * Null means no state has been rendered yet; hide() sets it back to null so the first state
     * after the next show() is always rendered.
     */
    private TitleController.ViewState mCurrentState = null;
    private TitleController mTitleController;

    private boolean mEnableLoadingAnimation = false;
    private boolean mIsLongClick = false;
    /**
     * One-shot flag: switchFocus skips the subtitle animation once while it is false, then sets it
     * back to true.
     */
    private boolean mIsNeedShowSubtitleAnimation = true;

    /**
     * Null until the first loading state subscribes; unsubscribe() accepts null.
     */
    private Disposable mLoadingDisp;
    /**
     * These three ids are read only when a state method runs, so changing one takes effect the
     * next time that state is rendered.
     */
    private int mSubtitleLoadingId = R.string.subtitle_loading;
    private int mSubtitleInstallId = R.string.subtitle_install;
    private int mSubtitleInternetErrorId = R.string.subtitle_internet_error;

    /**
     * Lets showCurrentState redraw a state equal to the current one; it is cleared after one use.
     */
    private boolean mIsNeedUpdateCurrentState = false;

    // endregion

    // region Общее

    public Title(MainActivity activity, ViewGroup root, TitleController titleController) {
        mActivity = activity;
        mRoot = root;
        // Touches on the root reach onTouch, which acts only when the touched view's id equals the
        // applications button's id.
        mRoot.setOnTouchListener(this);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_title, null);
        }

        // Must run after inflation, because it looks children up with findViewById on mMainView.
        loadViewsStateless();

        // The clock is attached to the same root as the title and is shown or hidden independently
        // of it.
        mClock = new Clock(mActivity, root);
        mTitleController = titleController;
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        // Calling show() twice has no effect until hide() has run.
        if (mIsShown) {
            return;
        }

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_title, null);
        }

        // Prevents a second addView of a view that already has a parent, which the framework
        // rejects with an exception.
        if (!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        if (mAppearAnimation != null) {
            // The listener is set again on every show so onAnimationEnd can report viewDidShow to
            // the controller.
            mAppearAnimation.setAnimationListener(this);
            mMainView.startAnimation(mAppearAnimation);
        }

        // Set before the subscription, because update(), called by the state methods, does nothing
        // while mIsShown is false.
        mIsShown = true;

        if (mIsClockVisible) {
            mClock.show();
        }

        // The controller is started before subscribing. Emitted states go to showCurrentState,
        // errors are logged to the screen log and stack trace, and completion is ignored.
        mTitleController.start();
        mViewStateDisp = mTitleController.getViewState()
                .subscribe(this::showCurrentState,
                        throwable -> {
                            ScreenLog.message("Title", "mViewStateDisp throwable: " + throwable.getMessage());
                            throwable.printStackTrace();
                        },
                        () -> {
                        });
    }

    @Override
    public void resume() {
        // Reapplies the current focus without animation, restoring the focusable flags that
        // pause() removed.
        switchFocus(mFocus, false);
    }

    @Override
    public void pause() {
        // Neither the subtitle nor the button can take focus while paused; resume() restores them.
        mSubTitle.setFocusable(false);
        mApplicationsButton.setFocusable(false);
    }

    @Override
    public void hide() {
        if (!mIsShown) {
            return;
        }

        mIsShown = false;

        // With a hide animation, detaching waits for onAnimationEnd; without one, the view is
        // detached at once.
        if (mHideAnimation != null) {
            mHideAnimation.setAnimationListener(this);
            mMainView.startAnimation(mHideAnimation);
        } else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }

        mClock.hide();
        // Clearing the state makes the next show() render its first state even if it equals the
        // last one.
        mCurrentState = null;
        mTitleController.stop();
        mViewStateDisp.dispose();
        unsubscribe(mLoadingDisp);
    }

    public boolean isCurrentStateLauncherStart() {
        // ViewState is compared by equals, which for an enum means the same constant; null gives
        // false.
        return mCurrentState != null && mCurrentState.equals(TitleController.ViewState.LAUNCHER_START);
    }
    public void showCurrentState(TitleController.ViewState currentState) {
        // A repeated state is skipped unless mIsNeedUpdateCurrentState was set; e.g. READY then
        // READY renders once, but READY, setIsNeedUpdateCurrentState(true), READY renders twice.
        if (mCurrentState == currentState && !mIsNeedUpdateCurrentState) {
            return;
        }
        mIsNeedUpdateCurrentState = false;

        // A null state throws NullPointerException here, since Java cannot switch on a null enum.
        switch (currentState) {
            case LOADING:
                loadingMediaapp();
                break;
            case INSTALL:
                installMediaapp();
                break;
            case NO_INTERNET:
                noInternet();
                break;
            case WRONG_TIME:
                wrongTime();
                break;
            case NO_SERVICE:
                noService();
                break;
            case READY:
                ready();
                break;
            case LOADING_ERROR:
                loadingError();
                break;
            case LAUNCHER_START:
                launcherStart();
                break;
        }

        // Recorded after rendering; processKeyUp reads it to allow a back-key focus change only in
        // READY.
        mCurrentState = currentState;
    }

    public void setIsNeedUpdateCurrentState(boolean isNeedUpdateCurrentState) {
        mIsNeedUpdateCurrentState = isNeedUpdateCurrentState;
    }

    public void setSubtitleLoadingId(int subtitleLoadingId) {
        mSubtitleLoadingId = subtitleLoadingId;
    }

    public void setSubtitleInstallId(int subtitleInstallId) {
        mSubtitleInstallId = subtitleInstallId;
    }

    public void setSubtitleInternetErrorId(int subtitleInternetErrorId) { mSubtitleInternetErrorId = subtitleInternetErrorId;}

    public void forceFocusMain() {
        // Skips the switch when the subtitle already has focus, so its animations are not
        // replayed.
        if (mFocus != FOCUS_MAIN) {
            switchFocus(FOCUS_MAIN);
        }
    }

    public void setIsVisibleTitle(boolean value) {
        // INVISIBLE keeps the space of both texts in the layout, so the rest of the header does
        // not move.
        if (value) {
            mTitle.setVisibility(View.VISIBLE);
            mTitleTextRight.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.INVISIBLE);
            mTitleTextRight.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(String title) {
        // Returns silently when the title view is missing.
        if (mTitle == null) {
            return;
        }
        mTitle.setText(title);
    }

    public void setTitle(int titleId) {
        // An id that getString cannot resolve is caught and printed, and the title keeps its old
        // text.
        try {
            mTitle.setText(mActivity.getString(titleId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitleRightText(String text) {
        if (mTitleTextRight == null) {
            return;
        }
        mTitleTextRight.setText(text);
    }

    public void setIsVisibleSubTitle(boolean value) {
        mIsVisibleSubTitle = value;
        // update() applies the flag, and only while the header is shown.
        update();
    }

    public void setIsVisibleApplicationsButton(boolean value) {
        mIsVisibleApplicationsButton = value;

        // Unlike the texts, the button uses GONE, so it takes no layout space when hidden.
        if (mIsVisibleApplicationsButton) {
            mApplicationsButton.setVisibility(View.VISIBLE);
        } else {
            mApplicationsButton.setVisibility(View.GONE);
        }

        // Hiding the button while it has focus moves focus back to the subtitle, so focus is not
        // left on a view that is gone.
        if (!mIsVisibleApplicationsButton && mFocus == FOCUS_APPLICATIONS) {
            switchFocus(FOCUS_MAIN);
        }
    }

    public String getTitle() {
        if (mTitle != null) {
            return mTitle.getText().toString();
        } else {
            return "";
        }
    }

    public String getSubTitle() {
        // Returns the stored string, which can differ from the view's text when update() has not
        // applied it, e.g. while hidden.
        return mSubTitleString;
    }

    public void setSubTitle(String text) {
        if (mSubTitle == null) {
            return;
        }

        mSubTitle.setText(text);
    }

    public void switchSubTitle(int subTitleId, boolean withAnimation, boolean isAnimationLong) {
        try {
            // Resolution failures are caught and printed, and the subtitle stays unchanged.
            switchSubTitle(mActivity.getString(subTitleId), withAnimation, isAnimationLong);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void switchSubTitle(String subTitle, boolean withAnimation, boolean isAnimationLong) {
        // Compared before the fields are overwritten. Only a change between long and short resets
        // the started flag, so update() restarts the subtitle with the other animation; e.g.
        // (true, true) then (true, false) restarts with the short one, while (true, true) twice
        // leaves the running animation alone.
        boolean isNeedDifferentAnimation = mSubTitleIsAnimationLong != isAnimationLong;

        mSubTitleString = subTitle;
        mSubTitleHasAnimation = withAnimation;
        mSubTitleIsAnimationLong = isAnimationLong;

        if (isNeedDifferentAnimation) {
            mIsSubtitleanimationStarted = false;
        }

        // While hidden, update() returns early; the stored text and animation settings are applied
        // by the next update() after show().
        update();
    }

    public void update() {
        if (!mIsShown) {
            return;
        }

        // The subtitle is hidden whenever the applications button has focus, even if it is marked
        // visible.
        if (mIsVisibleSubTitle && mFocus != FOCUS_APPLICATIONS) {
            mSubTitle.setVisibility(View.VISIBLE);

            if (mSubTitleHasAnimation) {
                if (!mIsSubtitleanimationStarted) {
                    setupTitleAnimation(mSubTitleIsAnimationLong);
                    mIsSubtitleanimationStarted = true;
                }
            } else {
                mSubTitle.clearAnimation();
                mIsSubtitleanimationStarted = false;
            }

            // The text is set on every visible update, whether or not the animation was restarted.
            setSubTitle(mSubTitleString);
        } else {
            mSubTitle.clearAnimation();
            mIsSubtitleanimationStarted = false;
            mSubTitle.setVisibility(View.INVISIBLE);
        }
    }

    // endregion

    // region **** Event Listeners

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the appear animation reports to the controller; other animations passing through
        // this listener are ignored.
        if (animation == mAppearAnimation) {
            mTitleController.viewDidShow();
        }
        if (animation == mHideAnimation) {
            // Posted to the root's queue so the view is detached after this animation callback
            // returns, not while it is still running.
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the release of a touch is handled; every other action returns false.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (v.getId() == mApplicationsButton.getId()) {
            mTitleController.pressAllApplications();
            return true;
        }

        return false;
    }

    // endregion

    // region **** Input

    @Override
    public boolean processKeyUp(int keyCode) {
        // On the device flagged by KnownDevices, MENU toggles the all-applications screen: it
        // closes it when it is on top and opens it otherwise. The key is consumed before the
        // long-click check.
        if (KnownDevices.isMegafonQ5Box()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (mActivity.isViewInTop(AllApplications.class)) {
                    mActivity.removeView();
                } else {
                    mActivity.handleCommand(Command.ALL_APPLICATIONS);
                }
                return true;
            }
        }

        // A long click on the subtitle sets this flag, so the next key release opens the
        // default-app chooser instead of doing its normal job. The flag is then cleared and false
        // is returned, e.g. the release that ends a long centre press never calls pressSubTitle.
        if (mIsLongClick) {
            if(mActivity != null)
                mActivity.openDefaultAppChoice();

            mIsLongClick = false;
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                // Back-type keys move focus back to the subtitle only in READY, and always return
                // false so the activity also sees the key.
                if (mFocus != FOCUS_MAIN && mCurrentState == TitleController.ViewState.READY) {
                    switchFocus(FOCUS_MAIN);
                }
                return false;
            case KeyEvent.KEYCODE_MENU:
                // Falls through to the final return true.
                mTitleController.pressAllApplications();
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                // With FOCUS_NO, confirm keys are not consumed.
                if (mFocus == FOCUS_MAIN) {
                    mTitleController.pressSubTitle();
                } else if (mFocus == FOCUS_APPLICATIONS) {
                    mTitleController.pressAllApplications();
                } else {
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down moves to the button only when it is visible and the subtitle has focus.
                if (mFocus == FOCUS_MAIN && mIsVisibleApplicationsButton) {
                    switchFocus(FOCUS_APPLICATIONS);
                    return true;
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mFocus == FOCUS_APPLICATIONS) {
                    switchFocus(FOCUS_MAIN);
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }

        // Reached only by MENU and by confirm keys that called the controller.
        return true;
    }

    // endregion

    // region **** Common

    /**
     * Включить/отключить анимацию подзаголовка при следующем переключении фокуса
     */
    public void setIsNeedShowSubtitleAnimation(boolean value) {
        mIsNeedShowSubtitleAnimation = value;
    }


    /**
     * Включить анимацию надписи
     */
    public void setupTitleAnimation(boolean useLongAnimation) {
        // Does nothing when the subtitle view is missing.
        if (mSubTitle != null) {
            if (useLongAnimation) {
                mSubTitle.startAnimation(mSubTitleAnimationLong);
            } else {
                mSubTitle.startAnimation(mSubTitleAnimation);
            }
        }
    }

    private void switchFocus(int position) {
        switchFocus(position, true);
    }

    private void switchFocus(int position, boolean animate) {
        // Logs the move as names, e.g. "FOCUS_MAIN -> FOCUS_APPLICATIONS".
        ScreenLog.message("Title", String.format("Title switching focus %s -> %s", focusToString(mFocus), focusToString(position)));
        mFocus = position;

        if (position == FOCUS_MAIN) {
            // Button focus is cleared before the subtitle requests focus, so only one of them is
            // focusable at a time.
            mApplicationsButton.setFocusable(false);
            mApplicationsButton.setFocusableInTouchMode(false);
            mApplicationsButton.clearFocus();

            mSubTitle.setFocusable(true);
            mSubTitle.setFocusableInTouchMode(true);
            mSubTitle.requestFocus();
            mSubTitle.setVisibility(View.VISIBLE);

            // resume() passes false here, so restoring focus replays no animations.
            if (animate) {
                mApplicationsButton.startAnimation(mApplicationsButtonUnfocusAnimation);

                // When the one-shot flag is off, the subtitle animation is cleared instead of
                // played, and the flag is turned back on for the next switch.
                if (mIsNeedShowSubtitleAnimation) {
                    mSubTitle.startAnimation(mSubTitleAnimation);
                } else {
                    mSubTitle.clearAnimation();
                    mIsNeedShowSubtitleAnimation = true;
                }
            }
        } else if (position == FOCUS_APPLICATIONS) {
            // The subtitle is hidden and its animation stopped; the button's unfocus animation is
            // cleared so the button appears at rest.
            mSubTitle.setFocusable(false);
            mSubTitle.setFocusableInTouchMode(false);
            mSubTitle.clearFocus();
            mSubTitle.clearAnimation();
            mSubTitle.setVisibility(View.INVISIBLE);

            mApplicationsButton.setFocusable(true);
            mApplicationsButton.setFocusableInTouchMode(true);
            mApplicationsButton.requestFocus();
            mApplicationsButton.clearAnimation();
            mApplicationsButton.setVisibility(View.VISIBLE);
        } else if (position == FOCUS_NO) {
            // Used by launcherStart: both controls are hidden and neither can take focus.
            mSubTitle.setFocusable(false);
            mSubTitle.setFocusableInTouchMode(false);
            mSubTitle.clearFocus();
            mSubTitle.clearAnimation();
            mSubTitle.setVisibility(View.INVISIBLE);

            mApplicationsButton.setFocusable(false);
            mApplicationsButton.setFocusableInTouchMode(false);
            mApplicationsButton.clearFocus();
            mApplicationsButton.clearAnimation();
            mApplicationsButton.setVisibility(View.INVISIBLE);
        }
    }

    private void loadViewsStateless() {
        // Fonts are loaded first because the typefaces are applied to the views below.
        loadFonts();

        // Each null check lets this method run more than once without reloading or rebinding.
        if (mAppearAnimation == null) {
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        }

        if (mHideAnimation == null) {
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide_);
        }

        if (mTitle == null) {
            mTitle = mMainView.findViewById(R.id.TitleText);
            // A variant font is used when loadFonts found one; otherwise the regular font.
            if (mTitleFont != null) {
                mTitle.setTypeface(mTitleFont);
            } else {
                mTitle.setTypeface(mFont);
            }
        }

        if (mTitleTextRight == null) {
            mTitleTextRight = mMainView.findViewById(R.id.TitleTextRight);
            // The right-hand text may be absent from the layout; the check lets the rest of the
            // setup go on.
            if (mTitleTextRight != null) {
                if (mTitleFont != null) {
                    mTitleTextRight.setTypeface(mTitleFont);
                } else {
                    mTitleTextRight.setTypeface(mFont);
                }
            }
        }

        if (mSubTitle == null) {
            mSubTitle = mMainView.findViewById(R.id.SubtitleText);
            if (mSubTitleFont != null) {
                mSubTitle.setTypeface(mSubTitleFont);
            } else {
                mSubTitle.setTypeface(mFont);
            }
        }

        if (mSubTitleAnimation == null) {
            mSubTitleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle);
        }

        if (mSubTitleAnimationLong == null) {
            mSubTitleAnimationLong = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle_long);
        }

        // The short subtitle animation starts at once, but the started flag stays false, so the
        // first animated update() restarts it.
        mSubTitleIsAnimationLong = false;
        setupTitleAnimation(mSubTitleIsAnimationLong);

        if (mApplicationsButton == null) {
            mApplicationsButton = mMainView.findViewById(R.id.ApplicationsButton);
            if (mApplicationsButtonFont != null) {
                mApplicationsButton.setTypeface(mApplicationsButtonFont);
            } else {
                mApplicationsButton.setTypeface(mFont);
            }
            // The button background is tinted by MULTIPLY with the button_focus colour.
            mApplicationsButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        if (mApplicationsButtonUnfocusAnimation == null) {
            mApplicationsButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }

        if (mApplicationsButtonUnfocusStayAnimation == null) {
            mApplicationsButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }

        if (mSubTitle != null) {
            // Clicking the subtitle does the same thing as a confirm key while it has focus.
            mSubTitle.setOnClickListener(view -> mTitleController.pressSubTitle());
        }


        // Returning true consumes the long click, so no click follows; processKeyUp reads the flag
        // on the next key release.
        mSubTitle.setOnLongClickListener(view -> {
            mIsLongClick = true;
            return true;
        });

        if (mApplicationsButton != null) {
            mApplicationsButton.setOnClickListener(view -> mTitleController.pressAllApplications());
        }

        if (mLoadingAnimation == null) {
            // Each run draws one frame and schedules the next after 500 ms while enabled. Frames
            // follow index % 4: runs 1 to 4 give frames 1, 2, 3, 0, and then the cycle repeats.
            mLoadingAnimation = () -> {
                if (mTitleTextRight == null) {
                    return;
                }

                if (mEnableLoadingAnimation) {
                    int stringId = loadingAnimationTextIndexToStringId(++mLoadingAnimationIndex);
                    mTitleTextRight.setText(stringId);
                } else {
                    mTitleTextRight.setText("");
                }

                // Once disabled, a run that is already queued clears the text once and schedules
                // nothing more.
                if (mEnableLoadingAnimation && mLoadingAnimation != null) {
                    mTitleTextRight.postDelayed(mLoadingAnimation, 500);
                }
            };
        }
    }

    private void loadFonts() {
        if (mFont == null) {
            // The regular and thin fonts are not wrapped in try, so a missing asset makes
            // createFromAsset throw out of the constructor.
            mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Regular.ttf");
        }
        if (mFontThin == null) {
            mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");
        }

        // Variant fonts are picked by the ApplicationConfig checks in order, and the first match
        // wins. With no match, or if loading throws, the field stays null and the regular font is
        // used.
        if (mTitleFont == null) {
            try {
                if (ApplicationConfig.isAlmaTV()) {
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
                } else if (ApplicationConfig.isMTSTV()) {
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/truth_light.ttf");
                } else if (ApplicationConfig.isChannelOne()) {
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
                }
            } catch (Exception e) {

            }
        }

        if (mSubTitleFont == null) {
            try {
                if (ApplicationConfig.isAlmaTV()) {
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
                } else if (ApplicationConfig.isMTSTV()) {
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Light.ttf");
                } else if (ApplicationConfig.isChannelOne()) {
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
                }
            } catch (Exception e) {

            }
        }

        // Only one build variant has its own button font; all others use the regular font.
        if (mApplicationsButtonFont == null) {
            try {
                if (ApplicationConfig.isMTSTV()) {
                    mApplicationsButtonFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Light.ttf");
                }
            } catch (Exception e) {

            }
        }
    }

    private int loadingAnimationTextIndexToStringId(int index) {
        // Remainders 0 to 3 map to the four frames; the final return covers negative remainders,
        // which appear only if the index overflows.
        int frame = index % 4;
        if (frame == 0) {
            return R.string.pm_install_animated_0;
        } else if (frame == 1) {
            return R.string.pm_install_animated_1;
        } else if (frame == 2) {
            return R.string.pm_install_animated_2;
        } else if (frame == 3) {
            return R.string.pm_install_animated_3;
        }

        return R.string.pm_install_animated_1;
    }

    private void startLoadingAnimation() {
        // Prevents a second self-posting chain, which would advance the frames twice as fast.
        if (mEnableLoadingAnimation) {
            return;
        }

        mEnableLoadingAnimation = true;
        mLoadingAnimationIndex = 0;

        if (mTitleTextRight != null) {
            // The first frame is posted to run at once on the UI thread; it then schedules itself.
            mTitleTextRight.post(mLoadingAnimation);
        }
    }

    private void stopLoadingAnimation() {
        // Clearing the flag ends the chain on its next run.
        mEnableLoadingAnimation = false;

        if (mTitleTextRight != null) {
            mTitleTextRight.setText("");
        }
    }

    // endregion

    // region **** States

    public void launcherStart() {
        // The start state shows a loading title, hides both controls and animates the right-hand
        // text.
        setTitle(R.string.title_loading);

        switchFocus(FOCUS_NO);
        startLoadingAnimation();
    }

    public void ready() {
        // Focus is set first, so the subtitle and the button are already in their focused and
        // unfocused states when the texts and visibility are applied.
        switchFocus(FOCUS_MAIN);
        setTitle(R.string.title);
        switchSubTitle(R.string.subtitle, true, true);

        stopLoadingAnimation();
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
        // Remembered so a later show() shows the clock again.
        mIsClockVisible = true;
        mClock.show();
    }

    private void loadingMediaapp() {
        // Shows "0%" until the first progress value arrives.
        setTitle(loadingProgress(0));
        // The loading subtitle is not animated, unlike the other states.
        switchSubTitle(mSubtitleLoadingId, false, true);

        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);

        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(false);
        mIsClockVisible = true;
        mClock.show();

        // Each loading state replaces this subscription. loadingError(), installMediaapp() and
        // hide() dispose it, so progress stops overwriting their titles. Progress errors are
        // ignored.
        unsubscribe(mLoadingDisp);
        // Each progress value replaces the title, e.g. 42 becomes "42%".
        mLoadingDisp = mTitleController
                .getLoadingProgress()
                .subscribe(progress -> setTitle(loadingProgress(progress)),
                        t -> {
                        }, () -> {});
    }

    private void loadingError() {
        // Progress is stopped first so a late value cannot overwrite the title set below.
        unsubscribe(mLoadingDisp);
        setTitle(R.string.title);
        switchSubTitle(mSubtitleInternetErrorId, true, true);

        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
        mIsClockVisible = true;
        mClock.show();
    }

    private void installMediaapp() {
        unsubscribe(mLoadingDisp);
        // Shows "100%" while installing.
        setTitle(loadingProgress(100));
        switchSubTitle(mSubtitleInstallId, true, true);

        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
        mIsClockVisible = true;
        mClock.show();
    }

    private void noInternet() {
        // The clock is left as it was; only wrongTime shows it among the error states.
        errorState(R.string.title_error_internet, R.string.subtitle_error_internet);
    }

    private void wrongTime() {
        errorState(R.string.title_error_time, R.string.subtitle_error_time);
        // Unlike the other error states, this one also shows the clock.
        mIsClockVisible = true;
        mClock.show();
    }

    private void noService() {
        errorState(R.string.title_error_service, R.string.subtitle_error_service);
    }

    private void errorState(int titleId, int subtitleTextId) {
        setTitle(titleId);

        if (KnownDevices.isMegafonQ5Box()) {
            if (mTitle != null) {
                // On the flagged device the title is set to 70 sp; nothing in this class resets
                // the size, so later states keep it.
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
            }
        }

        switchSubTitle(subtitleTextId, true, true);
        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
    }

    private String loadingProgress(int progress) {
        // "%%" prints a literal percent sign; e.g. 100 becomes "100%", with digits formatted for
        // the default locale.
        return String.format(Locale.getDefault(), "%d%%", progress);
    }

    private void unsubscribe(Disposable disposable) {
        // Accepts null and already-disposed subscriptions, so it can be called at any time.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    // endregion

    // region **** Log

    private String focusToString(int focus) {
        // Values other than the three focus constants give an empty string.
        String result = "";
        switch (focus) {
            case FOCUS_NO:
                result = "FOCUS_NO";
                break;
            case FOCUS_MAIN:
                result = "FOCUS_MAIN";
                break;
            case FOCUS_APPLICATIONS:
                result = "FOCUS_APPLICATIONS";
                break;
        }

        return result;
    }

    // endregion
}
