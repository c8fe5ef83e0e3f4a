package cn.lanrivio.sdk.state;

public final class AnimationStyle {
    /**
     * 宽度
     */
    private int width;

    /**
     * 高度
     */
    private int height;

    /**
     * 获取宽度
     */

    public int getWidth() {
        return width;
    }

    /**
     * 获取高度
     */

    public int getHeight() {
        return height;
    }

    /**
     * Returns the same field as getWidth; getHeightValue likewise mirrors getHeight.
     */
    public int getWidthValue() {
        return width;
    }

    public int getHeightValue() {
        return height;
    }

    /**
     * 设置宽高
     */
    public void setSize(int width, int height) {
        // Values are stored as given, with no check for zero or negative sizes.
        this.width = width;
        this.height = height;
    }
}
