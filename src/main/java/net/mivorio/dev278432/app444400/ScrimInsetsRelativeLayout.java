/*
 * Relative layout that paints a scrim drawable over the system-window inset areas, on top of its
 * children. initAttributes reads the drawable, fitSystemWindows records the insets and turns on
 * drawing, and draw fills the top, bottom, left and right strips. The drawable's callback is set
 * on attach and cleared on detach.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrimDrawable;

	/**
	 * One Rect that is reset for every strip drawn.
	 */
	private Rect scrimBounds = new Rect();

	/**
	 * Null until fitSystemWindows supplies insets, so draw skips the scrim until then.
	 */
	private Rect insets;

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	/**
	 * Takes index 0 of the ScrimInsetsFrameLayout styleable as the scrim drawable. Drawing begins
	 * disabled and is enabled in fitSystemWindows only when a drawable exists.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
			return;

		scrimDrawable = a.getDrawable(0);
		a.recycle();

		setWillNotDraw(true);
	}

	/**
	 * The strips do not overlap, because the side strips lie between the top and bottom ones. For
	 * a 1080-wide view with right inset 42, the right strip starts at x 1038.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();

			// Translating by scroll pins the strips to the visible edges, and restoreToCount
			// removes the translation.
			canvas.translate(getScrollX(), getScrollY());

			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Returning true consumes the insets, so they are not applied further. The redraw is posted
	 * for the next animation frame.
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers the view as callback so the drawable's redraw requests reach it while it is
		// attached.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the callback, so the drawable no longer holds the detached view.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public interface OnInsetsCallback {
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
