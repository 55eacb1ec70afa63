package com.beldeza.smartshine.util.colorpickerv2;

/**
 * One colour picked from a ColorPickerV2 palette, as an ARGB int.
 */
public class ColorEnvelope {

    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
