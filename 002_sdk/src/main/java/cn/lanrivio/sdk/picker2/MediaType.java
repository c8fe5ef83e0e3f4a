package cn.lanrivio.sdk.picker2;

/**
 * MediaType Enumeration
 * Media types: ALL, IMAGE and VIDEO.
 */
public enum MediaType {
    /**
     * Ordinals follow declaration order (ALL 0, IMAGE 1, VIDEO 2), so reordering changes them.
     */
    ALL,
    IMAGE,
    VIDEO
}
