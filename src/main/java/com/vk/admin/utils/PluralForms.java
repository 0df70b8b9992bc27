package com.vk.admin.utils;

public class PluralForms {
    public static int pluralIndex(long number) {
        // Math.abs(Long.MIN_VALUE) stays negative, so the index would be negative and throw.
        number = Math.abs(number);
        number %= 10;
        // The form is picked by the last digit of the number
        return ColorPalette.colors[(int) number];
    }
}
