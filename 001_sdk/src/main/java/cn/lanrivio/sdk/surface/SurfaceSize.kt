/*
 * The pixel size SurfaceSizeCalculator gives a surface screen: its width and the most height its
 * content may take.
 */
package cn.lanrivio.sdk.surface

data class SurfaceSize(val width: Int, val maxHeight: Int)
