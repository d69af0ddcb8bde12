/*
 * These are the two colors used for bitmap fills and text overlays.
 */
package nornelin.graphics;

public enum Color {
    BLACK,
    WHITE
}
