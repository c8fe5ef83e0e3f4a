package cn.lanrivio.sdk.style;

public final class TitleBarStyle {
    private boolean hideTitleBar;
    private int backgroundColor;
    private int statusBarColor;

    public boolean isHideTitleBar() {
        return hideTitleBar;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    /**
     * All three values change in one call. There are no per-field setters; a colour of 0 leaves
     * the picker's own colour.
     */
    public void setTitleBarStyle(boolean hideTitleBar, int backgroundColor, int statusBarColor) {
        this.hideTitleBar = hideTitleBar;
        this.backgroundColor = backgroundColor;
        this.statusBarColor = statusBarColor;
    }
}
