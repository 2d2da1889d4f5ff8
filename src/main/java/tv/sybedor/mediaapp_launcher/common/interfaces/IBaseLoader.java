package tv.sybedor.mediaapp_launcher.common.interfaces;

public interface IBaseLoader {
    /** @return the body of a successful GET of url, or null */
    byte[] loadData(String url);

    void setLogger(ILogCallback logger);
}
