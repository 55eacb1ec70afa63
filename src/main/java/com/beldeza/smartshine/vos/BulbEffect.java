/*
 * Extends Effect with a two-dimensional byte array of RGB data, which is passed through the
 * constructor and exposed by a plain getter and setter.
 */
package com.beldeza.smartshine.vos;

public class BulbEffect extends Effect {

    private byte[][] rgbData;

    public BulbEffect(int type, String name, byte[] data, byte[][] rgbData) {
        super(type, name, data);
        this.rgbData = rgbData;
    }

    public byte[][] getRgbData() {
        return rgbData;
    }

    public void setRgbData(byte[][] rgbData) {
        this.rgbData = rgbData;
    }
}
