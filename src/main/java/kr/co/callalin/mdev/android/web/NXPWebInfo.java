package kr.co.callalin.mdev.android.web;

/**
 * What a web screen shows: the page and whether it covers the whole screen.
 */
public class NXPWebInfo {
    private String url;
    /**
     * Both fields start empty: a null url and false for full screen.
     */
    private boolean fullScreen;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}
