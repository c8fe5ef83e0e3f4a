package cn.lanrivio.sdk.state;

public final class TitleBarStyle {
    private boolean enabled;
    private int position;
    private int total;

    public boolean isEnabled() {
        return enabled;
    }

    public int getPosition() {
        return position;
    }

    public int getTotal() {
        return total;
    }

    /**
     * All three values change in one call. There are no per-field setters and no check that
     * position lies within total.
     */
    public void setState(boolean enabled, int position, int total) {
        this.enabled = enabled;
        this.position = position;
        this.total = total;
    }
}
