/*
 * Shares the largest drawable bitmap size through static fields that other code reads and
 * overwrites.
 */
package fr.norvivan.sihrg;

/**
 * The largest bitmap the device can draw, as MaxTextureSizeLinearLayout reads it from a hardware
 * canvas. Until then it holds 2048, the size every device supports.
 */
public class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
