package cn.lanrivio.sdk.style;

public final class AnimationStyle {
    /**
     * 进入动画（打开选择器的窗口动画）
     */
    private int enterAnimation;

    /**
     * 退出动画（关闭选择器的窗口动画）
     */
    private int exitAnimation;

    /**
     * 获取进入动画
     */

    public int getEnterAnimation() {
        return enterAnimation;
    }

    /**
     * 获取退出动画
     */

    public int getExitAnimation() {
        return exitAnimation;
    }

    /**
     * Returns the same field as getEnterAnimation; getExitAnimationValue likewise mirrors getExitAnimation.
     */
    public int getEnterAnimationValue() {
        return enterAnimation;
    }

    public int getExitAnimationValue() {
        return exitAnimation;
    }

    /**
     * 设置进入和退出动画（anim 资源 id，0 表示无动画）
     */
    public void setActivityAnimation(int enterAnimation, int exitAnimation) {
        // Values are stored as given, with no check that they name anim resources.
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
    }
}
