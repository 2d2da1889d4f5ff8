package tv.sybedor.mediaapp_launcher.common.interfaces;

/**
 * A screen kept on FragmentViewManager's stack. Only the top one gets the keys.
 */
public interface IFragmentView {
    String getTag();

    void show();

    void hide();

    default void resume() {
    }

    default void pause() {
    }

    /**
     * @return true when the key was handled
     */
    boolean processKeyUp(int keyCode);
}
