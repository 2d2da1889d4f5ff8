/*
 * Runs a table-driven state machine over enum states and events, where each row added with
 * addState maps a current state and an event to a next state and an optional handler. Events
 * posted with postEvent or postEventDelayed travel as Android messages to MsgHandler, which hands
 * them back to handleEvent on the looper thread the machine was built on. handleEvent takes the
 * first matching row, runs its handler, calls the stateChanged hook on a real change and then
 * moves to the next state.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;

@SuppressWarnings("unchecked")
public class StateMachine<S extends Enum, E extends Enum> {
    private final String TAG = StateMachine.class.getName();

    protected final ILogCallback logger = str -> ScreenLog.message("Title", str);

    private S currentState;
    private final List<TableRow> stateTable = new ArrayList<>();
    /**
     * Built with Handler's no-argument constructor while the machine is constructed, so events are
     * handled on that thread's looper.
     */
    private final MsgHandler<S, E> handler = new MsgHandler(this);
    private boolean isStarted = false;

    /**
     * Tags the message with the event's ordinal, as postEventDelayed does, so removeEvents drops
     * only events of the constant it is given.
     */
    public void postEvent(E event) {
        final Message msg = Message.obtain();
        msg.obj = event;
        msg.what = event.ordinal();
        handler.sendMessage(msg);
    }

    public void postEventDelayed(E event, long delay) {
        final Message msg = Message.obtain();
        msg.obj = event;
        msg.what = event.ordinal();
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Removes only messages still pending, from either post method, whose what equals this
     * constant's ordinal.
     */
    public void removeEvents(E what) {
        handler.removeMessages(what.ordinal());
    }

    public void start() {
        logger.onLog("start");
        isStarted = true;
    }

    public void stop() {
        logger.onLog("stop");
        isStarted = false;
    }

    /**
     * handler may be null, and a nextState equal to state runs the handler without calling
     * stateChanged.
     */
    public void addState(S state, E event, S nextState, IEventHandler<E> handler) {
        stateTable.add(new TableRow(state, event, nextState, handler));
    }

    /**
     * Does not call stateChanged, and until this is set, no row with a non-null state matches.
     */
    public void setCurrentState(S state) {
        currentState = state;
    }

    /**
     * If no row matches, the event is ignored and the state stays. Identity comparison is enough
     * because enum constants are singletons.
     */
    public void handleEvent(E event) {
        if (event == null)
            return;

        logger.onLog("currentstate: " + currentState + ", event: " + event);

        TableRow currentRow = null;
        for (TableRow row : stateTable) {
            if (row.currentState == currentState && row.event == event) {
                logger.onLog("found row: " + row);
                currentRow = row;
                break;
            }
        }

        if (currentRow != null) {
            // Call event handler
            if (currentRow.handler != null) {
                logger.onLog("start event handler");
                // A throwing handler is only logged, and the transition below still happens.
                try {
                    currentRow.handler.handleEvent(event);
                } catch (Exception e) {
                    logger.onLog("handler error: " + e);
                }
            } else {
                logger.onLog("state does not have event handler");
            }

            // Change state
            S nextState = currentRow.nextState;
            // currentState is assigned only after stateChanged, so the hook still sees the old
            // value there. For example, with a row IDLE+SHOW->VISIBLE, SHOW in IDLE calls
            // stateChanged(IDLE, VISIBLE) and then sets VISIBLE.
            if (!currentState.equals(nextState)) {
                stateChanged(currentState, nextState);
            }
            currentState = nextState;
        }
    }

    /**
     * Empty hook for subclasses, called only when the next state differs.
     */
    public void stateChanged(S from, S to) {
    }


    private static class MsgHandler<S extends Enum, E extends Enum> extends Handler {
        private final StateMachine<S, E> stateMachine;

        public MsgHandler(StateMachine<S, E> stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                try {
                    // The cast is checked only against the erased bound Enum, so a non-enum obj is
                    // dropped in the catch, while an enum of another type passes and matches no
                    // row.
                    E event = (E) msg.obj;
                    stateMachine.handleEvent(event);
                } catch (ClassCastException ignored) {
                }
            }
        }
    }



    public class TableRow {
        final S currentState;
        final E event;
        final S nextState;
        final IEventHandler<E> handler;

        public TableRow(S currentState, E event, S nextState, IEventHandler<E> handler) {
            this.currentState = currentState;
            this.event = event;
            this.nextState = nextState;
            this.handler = handler;
        }

        @Override
        public String toString() {
            return "TableRow{" +
                    "currentState=" + currentState +
                    ", event=" + event +
                    ", nextState=" + nextState +
                    ", handler=" + handler +
                    '}';
        }
    }

    public interface IEventHandler<E> {
        void handleEvent(E event);
    }
}
