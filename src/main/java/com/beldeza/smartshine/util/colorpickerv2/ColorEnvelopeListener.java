package com.beldeza.smartshine.util.colorpickerv2;

/**
 * Told each time a ColorPickerV2 picks a colour. fromUser is true only for touches; a selector
 * moved by code (AdjustSelector) reports false.
 */
public interface ColorEnvelopeListener {
    void onColorSelected(ColorEnvelope envelope, boolean fromUser);
}
