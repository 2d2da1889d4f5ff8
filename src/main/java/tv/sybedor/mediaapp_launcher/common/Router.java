/*
 * Forwards navigation commands to whichever INavigator is attached. Before attach a no-op
 * navigator swallows commands, and after detach they are dropped, so callers never need to check
 * for a navigator.
 */
package tv.sybedor.mediaapp_launcher.common;

import tv.sybedor.mediaapp_launcher.common.interfaces.INavigator;

public class Router {
    private INavigator navigator;

    public Router() {
        // no-op navigator until one is attached
        this.navigator = (command) -> {
        };
    }

    public void attach(INavigator navigator) {
        this.navigator = navigator;
    }

    public void detach() {
        this.navigator = null;
    }

    public void putCommand(Command command) {
        if (command == null) {
            return;
        }

        // The field is read once so the null check and the call use the same reference.
        INavigator navigator = this.navigator;
        if (navigator == null) {
            return;
        }

        navigator.handleCommand(command);
    }
}
