/*
 * Sizes an ImageView so its drawable keeps its proportions. The constructor reads scaling flags,
 * two ratios and an ancestor view id from styled attributes once. onMeasure first may shrink the
 * space on offer to a fraction of that ancestor's size. It then turns the drawable's intrinsic
 * size into exact measure specs, as the flags select, and hands them to ImageView's own measuring.
 * With no drawable, no flags set, or a non-positive intrinsic dimension, the incoming specs pass
 * through unchanged.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
        extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Fraction of the ancestor's width that the content may use; 1 means no limit from this side.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size caps the available space; -1 means no ancestor is consulted.
     */
    private final int parentViewId;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by index into the styleable array, and then the array is recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Scale flags: bit 1 fits the height to the width, bit 2 the width to the height
        adjustWidth = (a.getInt(0, 0x00000000) & 0x00000001) == 1;
        adjustHeight = (a.getInt(0, 0x00000000) & 0x00000002) == 2;
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double max_width, max_height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxw = MeasureSpec.getSize(widthMeasureSpec);
        int maxh = MeasureSpec.getSize(heightMeasureSpec);
        int padding_horz = getPaddingLeft() + getPaddingRight();
        int padding_vert = getPaddingTop() + getPaddingBottom();
        // Available content size excludes padding; padding is added back once the content size has
        // been computed.
        max_width = MeasureSpec.getSize(widthMeasureSpec) - padding_horz;
        max_height = MeasureSpec.getSize(heightMeasureSpec) - padding_vert;

        if (parentViewId != -1) {
            // The ancestor is looked up only when at least one ratio differs from 1.
            if (widthRatio != 1.0f || heightRatio != 1) {

                // Limit the available size by a fraction of the given ancestor's size
                View view = getParent() instanceof View ? (View) getParent() : null;
                // Walks up the parent chain until the id matches or the chain leaves the View
                // hierarchy.
                while(view != null) {
                    if (view.getId() == parentViewId) {
                        ViewGroup.LayoutParams par = view.getLayoutParams();
                        if (par != null) {
                            double maxpar_width, maxpar_height;

                            // A fixed layout width is positive, while MATCH_PARENT and
                            // WRAP_CONTENT are negative, so those fall back to the measured width.
                            // For example, a width of 400 with ratio 0.5 and padding 20 gives 180.
                            if (par.width > 0) {
                                maxpar_width = (par.width * widthRatio) - padding_horz;
                            } else {
                                maxpar_width = view.getMeasuredWidth() * widthRatio - padding_horz;
                            }

                            if (par.height > 0) {
                                maxpar_height = (par.height * heightRatio) - padding_vert;
                            } else {
                                maxpar_height = view.getMeasuredHeight() * heightRatio - padding_vert;
                            }

                            // A zero or negative cap, for example from an ancestor not yet
                            // measured, is ignored rather than collapsing the view.
                            if (maxpar_width > 0) {
                                if (max_width > maxpar_width) {
                                    max_width = maxpar_width;
                                }
                            }

                            if (maxpar_height > 0) {
                                if (max_height > maxpar_height) {
                                    max_height = maxpar_height;
                                }
                            }
                        }
                        // Only the nearest matching ancestor is used.
                        break;
                    }

                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                int w, h;

                double mu = 1.0f;
                double pw, ph;

                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // An unspecified dimension without a usable size does not limit the scale.
                    pw = (widthMode == MeasureSpec.UNSPECIFIED && max_width <= 0)
                            ? Double.POSITIVE_INFINITY : Math.abs(max_width / intrinsicWidth);
                    ph = (heightMode == MeasureSpec.UNSPECIFIED && max_height <= 0)
                            ? Double.POSITIVE_INFINITY : Math.abs(max_height / intrinsicHeight);

                    mu = Math.min(pw, ph);
                    // With neither side limited, the drawable keeps its natural size.
                    if (Double.isInfinite(mu)) {
                        mu = 1.0f;
                    }

                    // Adding 0.5 before truncating rounds to the nearest pixel. In the example
                    // above this gives 300 plus padding by 150 plus padding.
                    w = (int)(intrinsicWidth * mu + 0.5) + padding_horz;
                    h = (int)(intrinsicHeight * mu + 0.5) + padding_vert;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (adjustWidth) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0) {
                        double intrinsicHeight = d.getIntrinsicHeight();
                        // The height follows the available width. For example, a width of 300 and
                        // an intrinsic size of 200x100 give 150 plus vertical padding, while the
                        // width spec is passed on unchanged.
                        int h = (int)(max_width * intrinsicHeight / intrinsicWidth
                                + 0.5) + padding_vert;
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (adjustHeight) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    if (intrinsicHeight > 0) {
                        double intrinsicWidth = d.getIntrinsicWidth();
                        // Mirror of the width case: the width follows the available height, and
                        // the height spec stays as given.
                        int w = (int)(max_height * intrinsicWidth / intrinsicHeight
                                + 0.5) + padding_horz;
                        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
