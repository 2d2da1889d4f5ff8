package tv.sybedor.mediaapp_launcher.about.domain.focus;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves focus between states by a table of (state, key) -> next states. A state may own a view,
 * which is made focusable and focused when the state is set, and a handler, which runs then. A
 * state without a view only runs its handler and leaves the current state as it was. Focus can be
 * handed to another controller (passFocusFrom) and given back (returnFocus).
 */
public abstract class BaseFocusController {

    /**
     * One transition: from state on keyCode to the first usable state of next.
     */
    public static class TableRow {
        final int state;
        final int keyCode;
        final int[] next;

        public TableRow(int state, int keyCode, int[] next) {
            this.state = state;
            this.keyCode = keyCode;
            this.next = next;
        }
    }

    public interface IEventHandler {
        void handle(int keyCode);
    }

    private final Map<Integer, View> viewMap = new HashMap<>();
    private final Map<Integer, IEventHandler> handlers = new HashMap<>();
    private final List<TableRow> stateTable = new ArrayList<>();

    private int currentState = -1;
    private boolean hasFocus;
    // The controller focus was taken from, which gets it back on returnFocus.
    private BaseFocusController previousOwner;

    public BaseFocusController() {
        initViewMap(viewMap);
        initEventHandlers(handlers);
        initStateTable(stateTable);
    }

    public abstract void initViewMap(Map<Integer, View> map);

    public abstract void initEventHandlers(Map<Integer, IEventHandler> map);

    public abstract void initStateTable(List<TableRow> stateTable);

    /** Called on the controller that has just handed its focus to another one. */
    public abstract void focusPassed();

    /** Called when focus comes back from the controller it was handed to. */
    public abstract void focusReturned();

    /** The candidate states focus goes to when it is passed in; the first usable one wins. */
    public abstract int[] getInitialState();

    public void setFocus(int state) {
        setFocus(state, KeyEvent.KEYCODE_UNKNOWN);
    }

    public boolean hasFocus() {
        return hasFocus;
    }

    /**
     * Moves to the first usable next state of the row matching the current state and key.
     * Returns false when no row matches or none of its states is usable.
     */
    public boolean handleEvent(int keyCode) {
        for (TableRow row : stateTable) {
            if (row.state == currentState && row.keyCode == keyCode) {
                int next = firstUsable(row.next);
                if (next == -1) {
                    return false;
                }
                setFocus(next, keyCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes focus from other and sets the first usable initial state. Returns false, leaving other
     * as it was, when no initial state is usable.
     */
    public boolean passFocusFrom(BaseFocusController other) {
        int state = firstUsable(getInitialState());
        if (state == -1) {
            return false;
        }
        other.hasFocus = false;
        other.setViewsFocusable(null);
        other.focusPassed();
        previousOwner = other;
        setFocus(state);
        return true;
    }

    /**
     * Gives focus back to the controller it was passed from. Returns false when there is none.
     */
    protected boolean returnFocus() {
        if (previousOwner == null) {
            return false;
        }
        BaseFocusController owner = previousOwner;
        previousOwner = null;
        hasFocus = false;
        setViewsFocusable(null);
        owner.hasFocus = true;
        owner.focusReturned();
        return true;
    }

    private void setFocus(int state, int keyCode) {
        hasFocus = true;
        View view = viewMap.get(state);
        if (view != null) {
            currentState = state;
            setViewsFocusable(view);
            view.requestFocus();
        }
        IEventHandler handler = handlers.get(state);
        if (handler != null) {
            handler.handle(keyCode);
        }
    }

    /** Leaves only the given view focusable; null leaves none. */
    private void setViewsFocusable(View focused) {
        for (View view : viewMap.values()) {
            if (view != null) {
                view.setFocusable(view == focused);
            }
        }
    }

    /**
     * A state is usable when it has no view or its view is shown; returns -1 when none is.
     */
    private int firstUsable(int[] states) {
        for (int state : states) {
            View view = viewMap.get(state);
            if (view == null || view.getVisibility() == View.VISIBLE) {
                return state;
            }
        }
        return -1;
    }
}
