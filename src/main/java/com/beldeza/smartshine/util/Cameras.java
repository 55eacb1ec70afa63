/*
 * Static, stateless helpers for the android.hardware.Camera API. They choose a preview size whose
 * aspect ratio matches a view, scale a size so it fills the view, and rotate the preview to follow
 * the display rotation.
 */
package com.beldeza.smartshine.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Utilities for camera operations.
 */
public class Cameras {
    /**
     * Largest allowed gap between a size's width/height ratio and the target ratio. For a target
     * of 1.778, 5:3 (1.667) passes and 4:3 (1.333) fails.
     */
    private static final double ASPECT_TOLERANCE = 0.15;

    /**
     * Gets the camera size with best picture.
     */
    public static Camera.Size getBestPreviewSize(List<Camera.Size> supportedPreviewSizes, int w, int h, boolean portrait) {
        int width, height;
        // Camera sizes are landscape, so a portrait view's dimensions are swapped. For example,
        // w=1080 and h=1920 give a target of 1920/1080 ≈ 1.778.
        if (portrait) {
            width = h;
            height = w;
        } else {
            width = w;
            height = h;
        }
        double targetRatio = (double) width / height;
        double bestPicture = 0D;
        Camera.Size optimalSize = null;
        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            double picture = (double) size.width * size.height;
            // Among sizes within tolerance, the largest area wins, so 1280x720 (921600 pixels)
            // beats 640x360.
            if (Math.abs(ratio - targetRatio) < ASPECT_TOLERANCE && picture > bestPicture) {
                bestPicture = picture;
                optimalSize = size;
            }
        }
        // When no size is close enough, it falls back to the largest area of any ratio. An empty
        // list still returns null.
        if (optimalSize == null) {
            double largestPicture = 0D;
            for (Camera.Size size : supportedPreviewSizes) {
                double picture = (double) size.width * size.height;
                if (picture > largestPicture) {
                    largestPicture = picture;
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Gets the specific dimension of stretch and space.
     */
    public static int[] getProportionalDimension(Camera.Size size, int w, int h, boolean portrait) {
        int[] dim = new int[2];
        double ratio;
        if (portrait) {
            ratio = (double) size.height / size.width;
        } else {
            ratio = (double) size.width / size.height;
        }
        double screenRatio = (double) w / h;
        // Scales the size so it covers the whole view, overflowing on one side, with truncation.
        // Portrait 1280x720 (ratio 0.5625) in a 1080x1800 view (0.6) pins the width to 1080 and
        // makes the height 1920.
        if (screenRatio > ratio) {
            dim[0] = w;
            dim[1] = (int) (dim[0] / ratio);
        } else {
            dim[1] = h;
            dim[0] = (int) (dim[1] * ratio);
        }
        return dim;
    }

    /**
     * Set the rotation of the camera picture according to the rotation of the screen.
     */
    public static void setCameraDisplayOrientation(Context context, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (winManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // The front camera is mirrored, so the sum is inverted. Orientation 270 at display
        // rotation 90 gives (270+90)%360=0 and then 0. A back camera with orientation 90 at
        // rotation 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    private Cameras() {
    }
}
