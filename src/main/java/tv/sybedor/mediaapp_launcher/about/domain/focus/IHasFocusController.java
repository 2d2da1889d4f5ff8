package tv.sybedor.mediaapp_launcher.about.domain.focus;

/**
 * A screen part whose keys and focus are run by a BaseFocusController.
 */
public interface IHasFocusController {
    BaseFocusController getFocusController();
}
