/*
 * Spins an ImageView half a turn with a 250 ms linear ObjectAnimator. Each call starts a new
 * animator.
 */
package cn.lanrivio.sdk.io;

import android.animation.ObjectAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * 图标旋转动画
 */
public final class ImageRotator {
    public static final ImageRotator INSTANCE = new ImageRotator();

    private ImageRotator() {}

    /**
     * 执行180度旋转动画
     * @param imageView 目标图标
     * @param isClockwise true为顺时针(0°->180°)，false为逆时针(180°->0°)
     */
    public void animateRotation(ImageView imageView, boolean isClockwise) {
        // Start and end are absolute angles, so the view snaps to the start angle first. Two true
        // calls in a row both run from 0° to 180°.
        float startDegree = isClockwise ? 0f : 180f;
        float endDegree = isClockwise ? 180f : 0f;

        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "rotation", startDegree, endDegree);
        animator.setDuration(250); // 动画时长250ms
        animator.setInterpolator(new LinearInterpolator()); // 匀速旋转
        animator.start();
    }
}
