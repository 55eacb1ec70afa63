/*
 * Shows a live back-camera preview, tracks the color under a pointer ring, and on tap sends that
 * color to one connected bulb or to each connected bulb of a group. onResume starts a
 * CameraAsyncTask that opens and sizes the camera off the UI thread and then adds a
 * CameraColorPickerPreview. onPause cancels the task and releases the camera so the next resume
 * can reopen it. Colors arrive through onColorSelected, and taps reach animatePickedColor, which
 * animates a swatch and dispatches the color. For groups, updateGroupColor runs only when the
 * activity is destroyed.
 */
package com.beldeza.smartshine.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.background.SendColor;
import com.beldeza.smartshine.background.updateGroupColor;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.util.Cameras;
import com.beldeza.smartshine.util.ColorItems;
import com.beldeza.smartshine.views.CameraColorPickerPreview;

import java.util.ArrayList;

public class CameraActivity extends AppCompatActivity implements CameraColorPickerPreview.OnColorSelectedListener, View.OnClickListener {

    public static final String OI_COLOR_PICKER = "org.openintents.action.PICK_COLOR";
    public static final String OI_COLOR_DATA = "org.openintents.extra.COLOR";
    /**
     * ObjectAnimator resolves these property names to setPickedColorProgress and
     * setSaveCompletedProgress, so renaming either setter breaks its animation.
     */
    protected static final String PICKED_COLOR_PROGRESS_PROPERTY_NAME = "pickedColorProgress";
    protected static final String SAVE_COMPLETED_PROGRESS_PROPERTY_NAME = "saveCompletedProgress";
    private static final String TAG = "Palette Activity";

    /**
     * Values are in milliseconds; DURATION_CONFIRM_SAVE_MESSAGE sets the length of the
     * picked-color animation.
     */
    protected static final long DURATION_CONFIRM_SAVE_MESSAGE = 400L;
    protected static final long DELAY_HIDE_CONFIRM_SAVE_MESSAGE = 1400L;
    @BindView(R.id.activity_camera_picker_preview_container) protected FrameLayout mPreviewContainer;
    @BindView(R.id.activity_camera_picker_pointer_ring) protected View mPointerRing;
    @BindView(R.id.activity_camera_picker_color_preview) protected View mPickedColorPreview;
    @BindView(R.id.activity_camera_picker_animated_preview) protected View mPickedColorPreviewAnimated;
    @BindView(R.id.camera_blue) protected TextView blue;
    @BindView(R.id.camera_red) protected TextView red;
    @BindView(R.id.camera_green) protected TextView green;
    @BindView(R.id.pallete_toolbar) Toolbar toolbar;
    @BindView(R.id.toolbar_tv_title) TextView tv_title;

    protected CameraAsyncTask mCameraAsyncTask;
    protected boolean mIsPortrait;
    protected Camera mCamera;
    protected CameraColorPickerPreview mCameraPreview;
    protected TextView mColorPreviewText;
    protected TextView mConfirmSaveMessage;
    protected Runnable mHideConfirmSaveMessage;
    protected Interpolator mConfirmSaveMessageInterpolator;
    protected boolean mIsFlashOn;
    protected ObjectAnimator mPickedColorProgressAnimator;
    /**
     * mSelectedColor follows the color currently under the pointer, while mLastPickedColor is
     * frozen at the last tap and is saved and shown when the animation ends.
     */
    protected int mSelectedColor;
    protected int mLastPickedColor;
    /**
     * Offset from the animated swatch to the fixed preview swatch, measured once after the first
     * layout.
     */
    protected float mTranslationDeltaX;
    protected float mTranslationDeltaY;
    protected View mSaveButton;
    protected View mSaveCompletedIcon;
    protected float mSaveCompletedProgress;
    protected ObjectAnimator mSaveCompletedProgressAnimator;
    protected String action = null;
    /**
     * A value of 1234 routes colors to the single bulb at address, and 4321 routes them to every
     * bulb in listAddress. initParams uses 1234 as the default when the extra is absent.
     */
    private int itemType;
    /**
     * Stays -1 when no GroupID extra is supplied.
     */
    private long groupId = -1;
    private ArrayList<String> listAddress;
    private String address;
    private BeldezaBulbDevice mBulb;
    private updateGroupColor updateGroupColor;
    private SendColor sendColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ButterKnife.bind(this);
        initParams();
        initPickedColorProgressAnimator();
        initSaveCompletedProgressAnimator();
        initViews();
        initTranslationDeltas();


    }

    void initViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tv_title.setText("Live Color");
        // Both Cameras sizing helpers receive this flag, so the preview is sized as portrait.
        mIsPortrait = true;
    }

    void initParams() {
        itemType = getIntent().getIntExtra("ItemType", 1234);
        // Any value other than these two leaves both address and listAddress unset, so
        // animatePickedColor sends nothing.
        if (itemType == 1234) {
            address = getIntent().getStringExtra("Address");
            // The bulb comes from the app-wide connected map. It may be null here and is fetched
            // again on every tap.
            mBulb = BeldezaApp.mapConnectedBulbs.get(address);
        } else if (itemType == 4321 ) {
            listAddress = getIntent().getStringArrayListExtra("Addresses");
            groupId = getIntent().getLongExtra("GroupID", -1);
            Log.i(TAG, " objs :" + listAddress + ", " + groupId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mConfirmSaveMessage != null) {
            mConfirmSaveMessage.removeCallbacks(mHideConfirmSaveMessage);
        }

        // The group color is persisted here once, with the color from the last group tap, rather
        // than on every tap.
        if (updateGroupColor != null) {
            updateGroupColor.execute();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh task is needed on each resume because an AsyncTask instance can be executed only
        // once.
        mCameraAsyncTask = new CameraAsyncTask();
        mCameraAsyncTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling first routes a camera that the task is still opening to onCancelled. The
        // camera already handed over is stopped, detached from its preview callback and released,
        // so the next onResume can open it.
        mCameraAsyncTask.cancel(true);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        if (mCameraPreview != null) {
            // Removing the old preview stops the container from holding two previews after the
            // next resume adds a new one.
            mPreviewContainer.removeView(mCameraPreview);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private static Camera getCameraInstance() {
        // Returns null instead of throwing when the back camera cannot be opened, and the caller
        // finishes the activity on null.
        Camera c = null;
        try {
            c = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return c;
    }

    @Override
    public void onColorSelected(int color) {
        // Stored so a later tap can pick the color under the pointer. The ring is tinted with it
        // and its channels are shown as 0–255 values; for example, 0xFF3366 gives Red 255, Green
        // 51 and Blue 102.
        mSelectedColor = color;
        mPointerRing.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        red.setText("Red " + Color.red(color));
        blue.setText("Blue " + Color.blue(color));
        green.setText("Green " + Color.green(color));
    }

    protected void positionConfirmSaveMessage() {
        // Just before the first draw, this shifts the message up by its own measured height so it
        // sits above its top edge. The listener removes itself so this happens once.
        final ViewTreeObserver viewTreeObserver = mConfirmSaveMessage.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mConfirmSaveMessage.getViewTreeObserver().removeOnPreDrawListener(this);
                    mConfirmSaveMessage.setTranslationY(-mConfirmSaveMessage.getMeasuredHeight());
                    return true;
                }
            });

        }
    }

    protected void initTranslationDeltas() {
        final ViewTreeObserver observer = mPointerRing.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself after the first layout so the deltas are
                    // measured once; the older method name is used up to JELLY_BEAN.
                    final ViewTreeObserver viewTreeObserver = mPointerRing.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                    } else {
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    }

                    Rect src = new Rect();
                    Rect dst = new Rect();
                    mPickedColorPreviewAnimated.getGlobalVisibleRect(src);
                    mPickedColorPreview.getGlobalVisibleRect(dst);

                    // Screen-space distance from the animated swatch to the fixed one; for
                    // example, src.left 300 and dst.left 40 give a deltaX of -260.
                    mTranslationDeltaX = dst.left - src.left;
                    mTranslationDeltaY = dst.top - src.top;
                }
            });
        }
    }

    protected void initPickedColorProgressAnimator() {
        // Animates this activity's pickedColorProgress from 0 to 1, which ObjectAnimator applies
        // by calling setPickedColorProgress on each frame.
        mPickedColorProgressAnimator = ObjectAnimator.ofFloat(this, PICKED_COLOR_PROGRESS_PROPERTY_NAME, 0.0f, 1.0f);
        mPickedColorProgressAnimator.setDuration(DURATION_CONFIRM_SAVE_MESSAGE);
        mPickedColorProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mPickedColorPreviewAnimated.setVisibility(View.VISIBLE);
                mPickedColorPreviewAnimated.getBackground().setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Saves mLastPickedColor rather than mSelectedColor, so the stored value is the
                // color frozen at the tap even if the pointer has moved since.
                ColorItems.saveLastPickedColor(CameraActivity.this, mLastPickedColor);
                applyPreviewColor(mLastPickedColor);

                mPickedColorPreviewAnimated.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mPickedColorPreviewAnimated.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    protected void initSaveCompletedProgressAnimator() {
        // Runs from 1 to 0 by default; setSaveCompleted replaces the start and end values before
        // each start.
        mSaveCompletedProgressAnimator = ObjectAnimator.ofFloat(this, SAVE_COMPLETED_PROGRESS_PROPERTY_NAME, 1.0f, 0.0f);
    }

    protected void applyPreviewColor(int color) {
        mPickedColorPreview.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    //---------------------------------------------------------- Animation ---------------------------------------------------------
    protected void animatePickedColor(int color) {
        // The color is frozen before the animation runs, because onAnimationEnd reads
        // mLastPickedColor. A running animation is cancelled so that each tap starts again from
        // progress 0.
        mLastPickedColor = color;
        if (mPickedColorProgressAnimator.isRunning()) {
            mPickedColorProgressAnimator.cancel();
        }
        mPickedColorProgressAnimator.start();

        if (itemType == 1234) {
            // The bulb is fetched again on each tap, so a bulb that connected or dropped since
            // onCreate is picked up.
            mBulb = BeldezaApp.mapConnectedBulbs.get(address);
            if (mBulb != null)
                SendColorbulb(color, mBulb);
        } else if (itemType == 4321) {
            SendGroupcolor(color);
        }


    }

    protected void setPickedColorProgress(float progress) {
        // Scale rises quickly at first (exponent 0.3), X moves linearly and Y quadratically, so
        // the swatch grows while travelling along a curve. At progress 0.5 the scale is about
        // 0.81, X has covered half of mTranslationDeltaX and Y a quarter of mTranslationDeltaY.
        float scaleProgress = (float) Math.pow(progress, 0.3f);
        float deltaX = progress * mTranslationDeltaX;
        float deltaY = (float) (mTranslationDeltaY * Math.pow(progress, 2.0));

        mPickedColorPreviewAnimated.setTranslationX(deltaX);
        mPickedColorPreviewAnimated.setTranslationY(deltaY);
        mPickedColorPreviewAnimated.setScaleX(scaleProgress);
        mPickedColorPreviewAnimated.setScaleY(scaleProgress);
    }

    /**
     * Animates from the current progress toward 0 when completed and toward 1 otherwise, so an
     * interrupted transition continues from where the button stands.
     */
    protected void setSaveCompleted(boolean completed) {
        mSaveButton.setEnabled(!completed);
        mSaveCompletedProgressAnimator.cancel();
        mSaveCompletedProgressAnimator.setFloatValues(mSaveCompletedProgress, completed ? 0.0f : 1.0f);
        mSaveCompletedProgressAnimator.start();
    }

    @SuppressWarnings("unused")
    protected void setSaveCompletedProgress(float progress) {
        // Reached through the saveCompletedProgress property. For example, 0.5 gives the button
        // half its width and a 22.5° turn, and gives the completed icon half its width.
        mSaveButton.setScaleX(progress);
        mSaveButton.setRotation((1.0f - progress) * 45.0f);
        mSaveCompletedIcon.setScaleX(1.0f - progress);
        mSaveCompletedProgress = progress;
    }

    @Override
    public void onClick(View view) {
        // Only taps on the camera preview pick a color, and the color picked is whatever the
        // preview last reported.
        if (view == mCameraPreview) {
            animatePickedColor(mSelectedColor);
        }
    }


    private class CameraAsyncTask extends AsyncTask<Void, Void, Camera> {

        /**
         * The task's own copy of the opened camera, returned so it reaches onPostExecute, or
         * onCancelled if the task was cancelled.
         */
        private Camera camera;

        /**
         * Computed in the background and read in onPostExecute to size the preview.
         */
        protected FrameLayout.LayoutParams mPreviewParams;

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Camera doInBackground(Void... params) {
            camera = getCameraInstance();
            if (camera == null) {
                finish();
            } else {


                // Set camera parameters
                Camera.Parameters parameters = camera.getParameters();
                // Picks a supported preview size for the container's current width and height,
                // then derives a view size proportional to it, centred in the container.
                Camera.Size cameraSize = Cameras.getBestPreviewSize(parameters.getSupportedPreviewSizes(),
                        mPreviewContainer.getWidth(), mPreviewContainer.getHeight(),
                        mIsPortrait);

                parameters.setPreviewSize(cameraSize.width, cameraSize.height);

                camera.setParameters(parameters);

                Cameras.setCameraDisplayOrientation(CameraActivity.this, camera);

                int[] previewSize = Cameras.getProportionalDimension(cameraSize,
                        mPreviewContainer.getWidth(), mPreviewContainer.getHeight(),
                        mIsPortrait);

                mPreviewParams = new FrameLayout.LayoutParams(previewSize[0], previewSize[1]);
                mPreviewParams.gravity = Gravity.CENTER;

            }
            return camera;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param camera The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Camera camera) {
            super.onPostExecute(camera);
            if (!isCancelled()) {
                mCamera = camera;

                if (mCamera == null) {
                    finish();
                } else {
                    // Create our Preview view and set it as the content of our activity.
                    mCameraPreview = new CameraColorPickerPreview(CameraActivity.this, mCamera);
                    mCameraPreview.setOnColorSelectedListener(CameraActivity.this);
                    mCameraPreview.setOnClickListener(CameraActivity.this);
                    // Index 0 places the preview behind any views already in the container.
                    mPreviewContainer.addView(mCameraPreview, 0, mPreviewParams);
                }
            }
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @param camera The result, if any, computed in
         *               {@link #doInBackground(Object[])}, can be null
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled(Camera camera) {
            super.onCancelled(camera);
            // A camera opened by a cancelled task never reaches onPostExecute, so it is released
            // here to free the device.
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * Each call creates and runs a new SendColor for one bulb.
     */
    void SendColorbulb(int color, BeldezaBulbDevice bulb) {
        sendColor = new SendColor(bulb, color);
        sendColor.execute();
    }

    void SendGroupcolor(int color) {
        // Sends the color to each group address found in the connected map and skips the rest. It
        // then replaces the pending updateGroupColor, so only the latest color is saved on
        // destroy. An empty list sends and records nothing.
        if (!listAddress.isEmpty()) {
            for (String btAddress : listAddress) {
                BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(btAddress);
                if (bulb != null) {
                    SendColorbulb(color, bulb);

                }
            }
            updateGroupColor = new updateGroupColor(color, this, groupId);

        } else {
            Log.i(TAG, "list address null");
        }
    }
}
