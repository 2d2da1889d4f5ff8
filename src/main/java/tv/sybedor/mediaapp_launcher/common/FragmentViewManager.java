package tv.sybedor.mediaapp_launcher.common;

import java.util.ArrayDeque;
import java.util.Deque;

import tv.sybedor.mediaapp_launcher.common.interfaces.IFragmentView;

/**
 * The process-wide stack of screens. The top one has the focus and gets the keys; the ones below
 * stay shown (paused) unless hideAndAdd hid them. Used on the main thread.
 */
public class FragmentViewManager {
    private static final FragmentViewManager INSTANCE = new FragmentViewManager();

    private final Deque<IFragmentView> views = new ArrayDeque<>();

    public static FragmentViewManager getInstance() {
        return INSTANCE;
    }

    /** Hides and drops every view. */
    public void clear() {
        while (!views.isEmpty()) {
            IFragmentView view = views.pop();
            view.pause();
            view.hide();
        }
    }

    /** Puts view on top of the current one, which stays shown but paused. */
    public void add(IFragmentView view) {
        IFragmentView top = views.peek();
        if (top != null) {
            top.pause();
        }
        push(view);
    }

    /** Hides the current top view, then puts view on top. */
    public void hideAndAdd(IFragmentView view) {
        IFragmentView top = views.peek();
        if (top != null) {
            top.pause();
            top.hide();
        }
        push(view);
    }

    /**
     * Hides and drops the top view; the one below is shown again and resumed. The bottom view (the
     * title) stays, as in toRoot, so a screen that replaces the top one can be opened over it.
     */
    public void remove() {
        if (views.size() <= 1) {
            return;
        }
        IFragmentView top = views.pop();
        top.pause();
        top.hide();
        showTop();
    }

    /** Removes every view above the bottom one. */
    public void toRoot() {
        if (views.size() <= 1) {
            return;
        }
        while (views.size() > 1) {
            IFragmentView view = views.pop();
            view.pause();
            view.hide();
        }
        showTop();
    }

    public <T> boolean isItTop(Class<T> viewClass) {
        return viewClass.isInstance(views.peek());
    }

    /** Passes the key to the top view. */
    public void onKeyUp(int keyCode) {
        IFragmentView top = views.peek();
        if (top != null) {
            top.processKeyUp(keyCode);
        }
    }

    private void push(IFragmentView view) {
        views.push(view);
        view.show();
        view.resume();
    }

    private void showTop() {
        IFragmentView top = views.peek();
        if (top != null) {
            top.show();
            top.resume();
        }
    }
}
