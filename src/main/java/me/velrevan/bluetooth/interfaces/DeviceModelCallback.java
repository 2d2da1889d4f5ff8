/*
 * Exposes one yes-or-no query per box model, each answered by the implementer.
 */
package me.velrevan.bluetooth.interfaces;

public interface DeviceModelCallback {
    boolean isOranthBox();
    boolean isHisenseBox();
    boolean isDuneBox();
    boolean isMegafonVideostrongBox();
    boolean isMegafonQ5Box();
}
