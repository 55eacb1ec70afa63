package com.beldeza.smartshine.views;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and reports the colour at the centre of each preview frame. Frames
 * come as NV21 (the camera's default preview format); the colour is the mean of a small square
 * around the centre, so one noisy pixel does not decide it. The owner opens and releases the
 * camera.
 */
public class CameraColorPickerPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CameraColorPickerPrev";

    /**
     * Half the side of the square averaged at the centre, in frame pixels.
     */
    private static final int POINTER_RADIUS = 5;

    private final Camera mCamera;
    private final int mPreviewWidth;
    private final int mPreviewHeight;
    private OnColorSelectedListener mOnColorSelectedListener;

    /**
     * The camera's preview size must already be set: it is read once here to decode the frames.
     */
    public CameraColorPickerPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        getHolder().addCallback(this);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mOnColorSelectedListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview must be stopped before the surface it draws on is handed over again.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            Log.w(TAG, "stopPreview: " + e.getMessage());
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing to free here: the activity stops and releases the camera in onPause.
        Log.i(TAG, "surfaceDestroyed");
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A camera released meanwhile (activity paused) throws RuntimeException.
            Log.e(TAG, "startPreview: " + e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int frameSize = mPreviewWidth * mPreviewHeight;
        // A frame shorter than an NV21 frame of the preview size is not decoded.
        if (mOnColorSelectedListener == null || data == null || data.length < frameSize * 3 / 2) {
            return;
        }
        int centerX = mPreviewWidth / 2;
        int centerY = mPreviewHeight / 2;
        int sumR = 0, sumG = 0, sumB = 0, count = 0;
        for (int y = Math.max(0, centerY - POINTER_RADIUS); y <= Math.min(mPreviewHeight - 1, centerY + POINTER_RADIUS); y++) {
            for (int x = Math.max(0, centerX - POINTER_RADIUS); x <= Math.min(mPreviewWidth - 1, centerX + POINTER_RADIUS); x++) {
                int color = nv21ToColor(data, x, y);
                sumR += Color.red(color);
                sumG += Color.green(color);
                sumB += Color.blue(color);
                count++;
            }
        }
        mOnColorSelectedListener.onColorSelected(Color.rgb(sumR / count, sumG / count, sumB / count));
    }

    /**
     * One pixel of an NV21 frame: the Y plane, then V/U pairs for each 2x2 block (BT.601).
     */
    private int nv21ToColor(byte[] data, int x, int y) {
        int luma = data[y * mPreviewWidth + x] & 0xFF;
        int uvIndex = mPreviewWidth * mPreviewHeight + (y >> 1) * mPreviewWidth + (x & ~1);
        int v = (data[uvIndex] & 0xFF) - 128;
        int u = (data[uvIndex + 1] & 0xFF) - 128;
        int r = clamp(Math.round(luma + 1.402f * v));
        int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
        int b = clamp(Math.round(luma + 1.772f * u));
        return Color.rgb(r, g, b);
    }

    private static int clamp(int channel) {
        return channel < 0 ? 0 : (channel > 255 ? 255 : channel);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
