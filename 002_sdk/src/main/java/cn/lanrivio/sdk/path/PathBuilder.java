/*
 * Receives path steps: a move to a point, a quadratic-style curve and a three-point curve.
 */
package cn.lanrivio.sdk.path;

public interface PathBuilder {
    void moveTo(float x, float y);
    void quadTo(float p1x, float p1y, float p2x, float p2y);

    void curveTo(float startX, float startY, float controlX, float controlY, float endX, float endY);
}
