/*
 * ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads a
 * bitmask that chooses which dimension to derive, an optional ancestor id, and width and height
 * ratios; all are final for the view's lifetime. onMeasure starts from the spec sizes minus
 * padding and may shrink those limits to a fraction of the named ancestor's size. It then scales
 * the drawable to fit both limits, derives height from width or width from height, or falls back
 * to ImageView's own measuring.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A custom view that draws a drawable in aspect ratio.
 */

public class AspectRatioImageView extends ImageView {

    /*******
     * Data
     *******/

    private final boolean adjustWidth;
    /**
     * The two booleans are decoded from the adjust bitmask; the ratio view id is View.NO_ID when
     * the attribute is unset, and both ratios default to 1.
     */
    private final boolean adjustHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    /*****************
     * Constructor(s)
     *****************/

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with a default style of 0.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Which direction to adjust
        int flag = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // A flag of 3 sets both booleans; the default 0 sets neither, which leaves measuring
        // entirely to ImageView.
        adjustWidth = (flag & BIT_ADJUST_WIDTH) == BIT_ADJUST_WIDTH;
        adjustHeight = (flag & BIT_ADJUST_HEIGHT) == BIT_ADJUST_HEIGHT;

        // View to calculate ratio from (optional)
        ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);

        // Size ratios
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        // getFloat returns a float that is widened to double here; the TypedArray must be recycled
        // afterwards, which the next step does.
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Release
        typedArray.recycle();
    }

    /***********************
     * ImageView Methods
     ***********************/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // View Padding
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Max sizes passed in from measure spec
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        // Only the spec sizes are used, not their modes; padding is subtracted here and added back
        // when the final exact spec is built.
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Look for view to calculate ratio from
        if (ratioViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {

            // Walk up tree to find view to clamp size to
            View ratioView = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the parents until the id matches or a parent is not a View, such as the
            // view root; if no ancestor has the id, the limits stay unchanged.
            while (ratioView != null) {

                // Found view
                if (ratioView.getId() == ratioViewId) {

                    // Get layout params
                    ViewGroup.LayoutParams params = ratioView.getLayoutParams();
                    if (params != null) {

                        // Determine new maximum size
                        double newMaxWidth = widthRatio * (params.width > 0 ? params.width : ratioView.getMeasuredWidth()) - paddingWidth;
                        double newMaxHeight = heightRatio * (params.height > 0 ? params.height : ratioView.getMeasuredHeight()) - paddingHeight;
                        // Limits are only ever reduced, and non-positive candidates are ignored; a
                        // ratio of 1 on one axis still clamps that axis to the ancestor's full
                        // size.
                        if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
                            // Reduce to parent view size
                            maxWidth = newMaxWidth;
                        }
                        if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
                            // Reduce to parent view size
                            maxHeight = newMaxHeight;
                        }
                    }

                    // Go no further
                    break;
                }

                // Look at next level up
                ratioView = ratioView.getParent() instanceof View ? (View) ratioView.getParent() : null;
            }
        }

        // Get drawable
        Drawable drawable = getDrawable();

        // Valid?
        if (drawable != null) {

            // Bidirectional?
            if (adjustWidth && adjustHeight) {

                // Get size
                double drawableRatioWidth = drawable.getIntrinsicWidth();
                double drawableRatioHeight = drawable.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables without one, such as plain colours, so both
                // must be positive before a scale is computed.
                if (drawableRatioWidth > 0 && drawableRatioHeight > 0) {

                    // Scale to fit
                    double scalePercent = Math.min(Math.abs(maxWidth / drawableRatioWidth), Math.abs(maxHeight / drawableRatioHeight));

                    // Adjust both
                    double adjustedWidth = drawableRatioWidth * scalePercent;
                    double adjustedHeight = drawableRatioHeight * scalePercent;

                    // Add padding back
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(adjustedWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(adjustedHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );

                } else {

                    // Basic adjustment
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (adjustWidth) {

                // Get size
                double drawableRatioWidth = drawable.getIntrinsicWidth();
                // The width spec passes through unchanged and only the height is forced. Example:
                // maxWidth 300 and a 200x100 drawable give a height of 150 plus padding.
                if (drawableRatioWidth > 0) {

                    // Adjust height
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * drawable.getIntrinsicHeight() / drawableRatioWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                } else {

                    // Basic adjustment
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (adjustHeight) {

                // Get ratio
                double drawableRatioHeight = drawable.getIntrinsicHeight();
                // Mirror of the width branch: the height spec is kept and the width is forced to
                // maxHeight times the drawable's width-to-height ratio.
                if (drawableRatioHeight > 0) {

                    // Adjust width
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * drawable.getIntrinsicWidth() / drawableRatioHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

                } else {

                    // Basic adjustment
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else {

                // Basic adjustment
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

        } else {

            // Basic adjustment
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
    }

    /*******
     * Flags
     *******/

    // Adjust height and/or width
    private static final int BIT_ADJUST_WIDTH = 1;
    /**
     * Bit values of the adjust attribute, so 1 is width, 2 is height and 3 is both.
     */
    private static final int BIT_ADJUST_HEIGHT = 2;
}
