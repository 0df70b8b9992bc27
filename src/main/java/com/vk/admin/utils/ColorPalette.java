/*
 * Holds 19 opaque ARGB color constants in a fixed order, each with alpha 0xFF; valid indices are 0
 * to 18.
 */
package com.vk.admin.utils;

public class ColorPalette {

  /**
   * The array reference is final but its elements are not, so any caller can overwrite an entry
   * for every other user.
   */
  public static final int[] colors = {
                                   0xFFF44336,
                                   0xFFE91E63,
                                   0xFF9C27B0,
                                   0xFF673AB7,
                                   0xFF3F51B5,
                                   0xFF5181B8,
                                   0xFF2196F3,
                                   0xFF03A9F4,
                                   0xFF00BCD4,
                                   0xFF009688,
                                   0xFF5DC1A7,
                                   0xFF4CAF50,
                                   0xFF689F39,
                                   0xFF8BC24A,
                                   0xFFFF9700,
                                   0xFFEF6C00,
                                   0xFFFE5722,
                                   0xFF795547,
                                   0xFF616161};
}
