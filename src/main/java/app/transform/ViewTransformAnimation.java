/*
 * Applies rotation, scale, translation and alpha to a View through a zero-length Animation with
 * fill-after set, so the transform stays in effect while the View is drawn. getInstance keeps one
 * instance per View in a weak map, and makes a new one if the View's current animation has been
 * replaced. applyTransformation rebuilds the matrix from the stored fields whenever the framework
 * asks. Setters such as setTranslationX record the old bounds, change the field, then invalidate
 * the parent over the old and new areas together, so both get redrawn.
 */
package app.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * View变换动画
 */
public final class ViewTransformAnimation extends Animation {

    /**
     * Parses the API level from the string Build.VERSION.SDK and compares it with Honeycomb.
     */
    public static final boolean preHoneycomb = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Weak keys, so the cache does not keep a detached View alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> cache = new WeakHashMap<View, ViewTransformAnimation>();

    private final WeakReference<View> viewRef;


    private final Camera camera = new Camera();

    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float translationX;
    private float translationY;

    private float alpha = 1.0f;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    /**
     * bounds holds the area before the last change; tempBounds is scratch space for the area after
     * it.
     */
    private final RectF bounds = new RectF();
    private final RectF tempBounds = new RectF();
    private final Matrix matrix = new Matrix();
    /**
     * When false, the pivot is the centre of the View.
     */
    private boolean hasPivot;
    private float pivotX;
    private float pivotY;

    /**
     * Zero duration with fill-after keeps the transformation applied indefinitely instead of
     * playing out over time.
     */
    private ViewTransformAnimation(View view) {
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * Maps the View's local rectangle through the current transform, then offsets it into parent
     * coordinates using the View's left and top.
     */
    private void computeBounds(RectF bounds, View view) {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = view.getWidth();
        bounds.bottom = view.getHeight();

        Matrix transformationMatrix = this.matrix;
        transformationMatrix.reset();

        applyMatrix(transformationMatrix, view);

        transformationMatrix.mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());

        // Reorders the edges so that left ≤ right and top ≤ bottom before the rectangle is used
        // for union and invalidation.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }

        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    // Invalidates the parent over the union of the stored and the current bounds
    private void invalidateParent() {
        View view = viewRef.get();
        if (view != null && view.getParent() != null) {
            RectF bounds = this.tempBounds;
            computeBounds(bounds, view);
            // The union covers both where the View was drawn and where it will be drawn.
            bounds.union(this.bounds);
            ((View) view.getParent()).invalidate(
                    (int) Math.floor(bounds.left),
                    (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right),
                    (int) Math.ceil(bounds.bottom));
        }
    }

    // Stores the bounds before a property changes
    private void updateBounds() {
        View view = viewRef.get();
        if (view != null)
            computeBounds(this.bounds, view);
    }

    /**
     * Order: rotation about the pivot, then scale about the pivot, then translation.
     */
    private void applyMatrix(Matrix transformationMatrix, View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        final float pivotX = hasPivot ? this.pivotX : width / 2.0f;
        final float pivotY = hasPivot ? this.pivotY : height / 2.0f;
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;

        if ((rotationX != 0) || (rotationY != 0) || (rotationZ != 0)) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(transformationMatrix);
            camera.restore();

            // Moving the pivot to the origin before the rotation and back after it makes the
            // rotation turn about the pivot.
            transformationMatrix.preTranslate(-pivotX, -pivotY);
            transformationMatrix.postTranslate(pivotX, pivotY);
        }

        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        final boolean scale = (scaleX != 1.0f) || (scaleY != 1.0f);
        if (scale) {
            transformationMatrix.postScale(scaleX, scaleY);
            // Keeps the pivot fixed: with width 100, pivotX 50 and scaleX 2, the shift is -(0.5 ×
            // 100) = -50, so x = 50 maps to 100 − 50 = 50.
            transformationMatrix.postTranslate(-(pivotX / width) * ((width * scaleX) - width),
                    -(pivotY / height) * ((height * scaleY) - height));
        }

        transformationMatrix.postTranslate(this.translationX, this.translationY);
    }

    public static ViewTransformAnimation getInstance(View view) {
        ViewTransformAnimation animation = cache.get(view);
        // A new instance is made when the View's animation is no longer this one, for example
        // after another animation replaced it.
        if (animation == null || animation != view.getAnimation()) {
            animation = new ViewTransformAnimation(view);
            cache.put(view, animation);
        }
        return animation;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View view = viewRef.get();
        if (view != null) {
            t.setAlpha(this.alpha);
            // Writes into the Transformation's own matrix, which the framework uses when drawing
            // the View.
            applyMatrix(t.getMatrix(), view);
        }
    }

    /**
     * The order matters: bounds are stored before the change and the parent is invalidated after
     * it, so both the old and new areas are redrawn.
     */
    public void setTranslationX(float value) {
        if (this.translationX != value) {
            updateBounds();
            this.translationX = value;
            invalidateParent();
        }
    }
}
