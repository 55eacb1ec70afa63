package com.beldeza.smartshine.util.colorpickerv2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.beldeza.smartshine.R;

/**
 * Shows a palette drawable (the colour space or the warm/white palette) in a square with a ring
 * selector on it. A touch moves the selector and picks the palette's pixel under it; the listener
 * hears every pick. The first palette comes from the layout's app:palette.
 */
public class ColorPickerV2 extends View {

    private static final String TAG = "ColorPickerV2";

    private Drawable palette;
    /**
     * The palette drawn at its on-screen size; picked pixels are read from it. Null until needed
     * and again after the palette or the size changes.
     */
    private Bitmap paletteBitmap;
    private final Rect paletteBounds = new Rect();
    /**
     * Selector position as fractions of the palette square, so it survives size changes. 0.5/0.5
     * is the centre.
     */
    private float selectorX = 0.5f;
    private float selectorY = 0.5f;
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float selectorRadius;
    private int selectedColor = Color.WHITE;
    private ColorEnvelopeListener colorListener;

    public ColorPickerV2(Context context) {
        this(context, null);
    }

    public ColorPickerV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        selectorRadius = 12 * density;
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(3 * density);
        selectorPaint.setColor(ContextCompat.getColor(context, R.color.color_picker_selector_light));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerV2);
        try {
            Drawable d = a.getDrawable(R.styleable.ColorPickerV2_palette);
            if (d != null) {
                setPaletteDrawable(d);
            }
        } finally {
            a.recycle();
        }
    }

    public void setColorListener(ColorEnvelopeListener listener) {
        colorListener = listener;
    }

    /**
     * The colour under the selector now. Before any touch it is the palette's centre.
     */
    public ColorEnvelope getColorEnvelope() {
        return new ColorEnvelope(selectedColor);
    }

    /**
     * Swaps the palette; the selector stays where it is and the colour under it becomes the
     * selected one without telling the listener.
     */
    public void setPaletteDrawable(Drawable drawable) {
        palette = drawable;
        paletteBitmap = null;
        int picked = colorAt(selectorX, selectorY);
        if (Color.alpha(picked) != 0) {
            selectedColor = picked;
        }
        invalidate();
    }

    /**
     * Sets the selector for the palette shown: "white" draws a dark ring (a light one would vanish
     * on the warm/white palette), anything else a light ring. The selector goes back to the centre
     * and the listener hears the colour there with fromUser false, so nothing is sent for it.
     */
    public void AdjustSelector(String mode) {
        int ring = "white".equals(mode) ? R.color.color_picker_selector_dark : R.color.color_picker_selector_light;
        selectorPaint.setColor(ContextCompat.getColor(getContext(), ring));
        Log.i(TAG, "AdjustSelector: " + mode);
        selectAt(0.5f, 0.5f, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The largest square that fits inside the padding, inset so the ring is never clipped.
        int inset = (int) Math.ceil(selectorRadius + selectorPaint.getStrokeWidth());
        int availW = w - getPaddingLeft() - getPaddingRight() - 2 * inset;
        int availH = h - getPaddingTop() - getPaddingBottom() - 2 * inset;
        int side = Math.max(0, Math.min(availW, availH));
        int left = getPaddingLeft() + inset + (availW - side) / 2;
        int top = getPaddingTop() + inset + (availH - side) / 2;
        paletteBounds.set(left, top, left + side, top + side);
        paletteBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (palette == null || paletteBounds.isEmpty()) {
            return;
        }
        palette.setBounds(paletteBounds);
        palette.draw(canvas);
        float cx = paletteBounds.left + selectorX * paletteBounds.width();
        float cy = paletteBounds.top + selectorY * paletteBounds.height();
        canvas.drawCircle(cx, cy, selectorRadius, selectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || palette == null || paletteBounds.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag on the wheel must not be taken by a scrolling or paging parent.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the touched point is picked at once
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float fx = clamp((event.getX() - paletteBounds.left) / paletteBounds.width());
                float fy = clamp((event.getY() - paletteBounds.top) / paletteBounds.height());
                selectAt(fx, fy, true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Moves the selector and tells the listener, unless the point is transparent (outside a
     * round palette), where the selector stays put.
     */
    private void selectAt(float fx, float fy, boolean fromUser) {
        int picked = colorAt(fx, fy);
        if (Color.alpha(picked) == 0) {
            return;
        }
        selectorX = fx;
        selectorY = fy;
        selectedColor = picked;
        invalidate();
        if (colorListener != null) {
            colorListener.onColorSelected(new ColorEnvelope(picked), fromUser);
        }
    }

    /**
     * The palette's pixel at the given fractions; 0 (transparent) when there is no palette.
     */
    private int colorAt(float fx, float fy) {
        Bitmap bitmap = getPaletteBitmap();
        if (bitmap == null) {
            return 0;
        }
        int x = Math.round(fx * (bitmap.getWidth() - 1));
        int y = Math.round(fy * (bitmap.getHeight() - 1));
        return bitmap.getPixel(x, y);
    }

    /**
     * Draws the palette off screen at the size it is shown; before layout, at its own size.
     */
    private Bitmap getPaletteBitmap() {
        if (palette == null) {
            return null;
        }
        if (paletteBitmap == null) {
            int w = !paletteBounds.isEmpty() ? paletteBounds.width() : Math.max(1, palette.getIntrinsicWidth());
            int h = !paletteBounds.isEmpty() ? paletteBounds.height() : Math.max(1, palette.getIntrinsicHeight());
            paletteBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paletteBitmap);
            palette.setBounds(0, 0, w, h);
            palette.draw(canvas);
            palette.setBounds(paletteBounds);
        }
        return paletteBitmap;
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
