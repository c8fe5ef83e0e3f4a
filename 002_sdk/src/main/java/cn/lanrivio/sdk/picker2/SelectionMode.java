package cn.lanrivio.sdk.picker2;

/**
 * SelectionMode Enumeration
 * Selection modes: SINGLE, ONLY_SINGLE and MULTIPLE.
 */
public enum SelectionMode {
    /**
     * Ordinals follow declaration order (SINGLE 0, ONLY_SINGLE 1, MULTIPLE 2), so reordering
     * changes them.
     */
    SINGLE,
    ONLY_SINGLE,
    MULTIPLE
}
