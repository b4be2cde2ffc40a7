// Stand-in for the photo-zoom library's attacher: attaches to an ImageView, fits its drawable to
// the view with a matrix, and lets the user zoom (double-tap cycles 1x, 2x, 3x around the tap;
// pinch scales between 1x and 3x) and drag the zoomed image within its bounds.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener {

    public static final float DEFAULT_MIN_SCALE = 1.0f;
    /**
     * In this stub the middle zoom step is 2, unlike the library, whose default middle scale is
     * 1.75.
     */
    public static final float DEFAULT_MID_SCALE = 2.0f;
    public static final float DEFAULT_MAX_SCALE = 3.0f;

    private final WeakReference<ImageView> mImageView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    /** What the base matrix was computed for, so a new drawable or size triggers a refit. */
    private Drawable mFittedDrawable;
    private int mFittedDrawableWidth = -1;
    private int mFittedDrawableHeight = -1;
    private int mFittedViewWidth = -1;
    private int mFittedViewHeight = -1;

    private ViewTreeObserver mObserver;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = new WeakReference<ImageView>(imageView);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnAttachStateChangeListener(this);
        mObserver = imageView.getViewTreeObserver();
        mObserver.addOnPreDrawListener(this);

        mGestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        if (mScaleDetector.isInProgress() || getScale() <= DEFAULT_MIN_SCALE) {
                            return false;
                        }
                        mSuppMatrix.postTranslate(-dx, -dy);
                        checkAndApply();
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Unlike the library, which reports single taps only to its own photo-tap
                        // and view-tap listeners, this stub passes them to the view's ordinary
                        // click handling.
                        ImageView view = getImageView();
                        return view != null && view.performClick();
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float scale = getScale();
                        float target;
                        if (scale < DEFAULT_MID_SCALE - 0.01f) {
                            target = DEFAULT_MID_SCALE;
                        } else if (scale < DEFAULT_MAX_SCALE - 0.01f) {
                            target = DEFAULT_MAX_SCALE;
                        } else {
                            target = DEFAULT_MIN_SCALE;
                        }
                        // This stub jumps straight to the new scale, whereas the library animates
                        // a double-tap zoom.
                        setScale(target, e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        ImageView view = getImageView();
                        if (view != null) {
                            view.performLongClick();
                        }
                    }
                });
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        float scale = getScale();
                        float target = Math.max(DEFAULT_MIN_SCALE,
                                Math.min(DEFAULT_MAX_SCALE, scale * factor));
                        mSuppMatrix.postScale(target / scale, target / scale,
                                detector.getFocusX(), detector.getFocusY());
                        checkAndApply();
                        return true;
                    }
                });
        update();
    }

    public ImageView getImageView() {
        return mImageView.get();
    }

    /** Refits the current drawable to the view and resets any zoom. */
    public void update() {
        ImageView view = getImageView();
        if (view == null) {
            return;
        }
        view.setScaleType(ImageView.ScaleType.MATRIX);
        fitBaseMatrix(view);
        mSuppMatrix.reset();
        apply(view);
    }

    /** The zoom factor relative to the fitted image (1 when not zoomed). */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float skewY = values[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    /** Zooms to the given factor (clamped to 1..3) keeping the point (focalX, focalY) in place. */
    public void setScale(float scale, float focalX, float focalY) {
        float target = Math.max(DEFAULT_MIN_SCALE, Math.min(DEFAULT_MAX_SCALE, scale));
        float current = getScale();
        mSuppMatrix.postScale(target / current, target / current, focalX, focalY);
        checkAndApply();
    }

    /** Detaches from the view: restores its touch handling and stops watching it. */
    public void cleanup() {
        ImageView view = getImageView();
        if (mObserver != null && mObserver.isAlive()) {
            mObserver.removeOnPreDrawListener(this);
        }
        mObserver = null;
        if (view != null) {
            view.setOnTouchListener(null);
            view.removeOnAttachStateChangeListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = getImageView();
        if (view == null || view.getDrawable() == null) {
            return false;
        }
        // Unlike this stub, the library blocks parent interception on every touch-down and gives
        // the gesture back to the parent only when a drag reaches the image's edge.
        if (v.getParent() != null) {
            // While zoomed, keep the parent (e.g. a pager) from stealing horizontal drags.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > DEFAULT_MIN_SCALE);
        }
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled |= mGestureDetector.onTouchEvent(event);
        return handled;
    }

    @Override
    public boolean onPreDraw() {
        ImageView view = getImageView();
        if (view != null && needsRefit(view)) {
            update();
        }
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        ViewTreeObserver observer = v.getViewTreeObserver();
        if (observer != mObserver) {
            if (mObserver != null && mObserver.isAlive()) {
                mObserver.removeOnPreDrawListener(this);
            }
            mObserver = observer;
            mObserver.addOnPreDrawListener(this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }

    private boolean needsRefit(ImageView view) {
        Drawable d = view.getDrawable();
        int dw = d == null ? -1 : d.getIntrinsicWidth();
        int dh = d == null ? -1 : d.getIntrinsicHeight();
        return d != mFittedDrawable || dw != mFittedDrawableWidth || dh != mFittedDrawableHeight
                || viewWidth(view) != mFittedViewWidth || viewHeight(view) != mFittedViewHeight;
    }

    private void fitBaseMatrix(ImageView view) {
        Drawable d = view.getDrawable();
        mFittedDrawable = d;
        mFittedDrawableWidth = d == null ? -1 : d.getIntrinsicWidth();
        mFittedDrawableHeight = d == null ? -1 : d.getIntrinsicHeight();
        mFittedViewWidth = viewWidth(view);
        mFittedViewHeight = viewHeight(view);
        mBaseMatrix.reset();
        if (d == null || mFittedDrawableWidth <= 0 || mFittedDrawableHeight <= 0
                || mFittedViewWidth <= 0 || mFittedViewHeight <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, mFittedDrawableWidth, mFittedDrawableHeight);
        RectF dst = new RectF(0, 0, mFittedViewWidth, mFittedViewHeight);
        mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    private void checkAndApply() {
        ImageView view = getImageView();
        if (view == null) {
            return;
        }
        checkBounds(view);
        apply(view);
    }

    /** Keeps the zoomed image covering the view, or centred where it is smaller than the view. */
    private void checkBounds(ImageView view) {
        Drawable d = view.getDrawable();
        if (d == null) {
            return;
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mRect);
        int vw = viewWidth(view);
        int vh = viewHeight(view);
        float dx = 0;
        float dy = 0;
        if (mRect.width() <= vw) {
            dx = (vw - mRect.width()) / 2 - mRect.left;
        } else if (mRect.left > 0) {
            dx = -mRect.left;
        } else if (mRect.right < vw) {
            dx = vw - mRect.right;
        }
        if (mRect.height() <= vh) {
            dy = (vh - mRect.height()) / 2 - mRect.top;
        } else if (mRect.top > 0) {
            dy = -mRect.top;
        } else if (mRect.bottom < vh) {
            dy = vh - mRect.bottom;
        }
        mSuppMatrix.postTranslate(dx, dy);
    }

    private void apply(ImageView view) {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        view.setImageMatrix(mDrawMatrix);
    }

    private static int viewWidth(ImageView view) {
        return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    private static int viewHeight(ImageView view) {
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }
}
