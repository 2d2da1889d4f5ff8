/*
 * Single-method contract: implementers receive each Command through handleCommand and decide how
 * to act on it.
 */
package tv.sybedor.mediaapp_launcher.common.interfaces;

import tv.sybedor.mediaapp_launcher.common.Command;

public interface INavigator {
    void handleCommand(Command command);
}
