/*
 * An ImageView that sets its own measured size from its drawable's aspect ratio. The constructor
 * reads from XML a bitmask of which side to adjust, an optional ancestor id and two ratios.
 * onMeasure first works out the content space from the measure specs, may shrink it to a fraction
 * of that ancestor's size, then fixes one or both sides from the drawable's intrinsic size.
 * Without a drawable or a usable intrinsic size it falls back to ImageView's normal measuring.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeightToWidth;
    private final boolean adjustWidthToHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int flags = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // Bit 1 adjusts height from width and bit 2 adjusts width from height, so a value of 3
        // sets both and the image is fitted inside the available box.
        adjustHeightToWidth = (flags & 1) == 1;
        adjustWidthToHeight = (flags & 2) == 2;
        // -1 means no ancestor limit, and onMeasure checks for that value.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // Only the size of each spec is used, not its mode, and padding is taken off so the math
        // works on content space.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // The ancestor search runs only when a ratio differs from 1, so with both ratios at 1 the
        // parentId has no effect.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parentView = (View) getParent();
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    final ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if (parentLayoutParams != null) {
                        final double newParentWidth;
                        final double newParentHeight;
                        // A fixed layout size (above 0) wins; match_parent and wrap_content are
                        // negative, so the ancestor's last measured size is used instead, which is
                        // 0 before its first pass.
                        if (parentLayoutParams.width > 0) {
                            // Example: ancestor width 400 with widthRatio 0.5 and 20 padding gives
                            // 180.
                            newParentWidth = parentLayoutParams.width * widthRatio - paddingHorizontal;
                        } else {
                            newParentWidth = parentView.getMeasuredWidth() * widthRatio - paddingHorizontal;
                        }
                        if (parentLayoutParams.height > 0) {
                            newParentHeight = parentLayoutParams.height * heightRatio - paddingVertical;
                        } else {
                            newParentHeight = parentView.getMeasuredHeight() * heightRatio - paddingVertical;
                        }

                        // The ancestor limit can only narrow the spec size, never widen it, and a
                        // result of 0 or less is ignored.
                        if (newParentWidth > 0 && parentWidth > newParentWidth) {
                            parentWidth = newParentWidth;
                        }
                        if (newParentHeight > 0 && parentHeight > newParentHeight) {
                            parentHeight = newParentHeight;
                        }
                    }
                    // The search stops at the nearest ancestor with the id, whether or not it had
                    // layout params.
                    break;
                }
                // The root's parent is the window's, which is no View: the search ends there.
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (adjustHeightToWidth && adjustWidthToHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps both sides inside the box: 300x300 available with a
                    // 200x100 drawable gives scales 1.5 and 3, so 1.5 is used and the result is
                    // 300x150 plus padding; the +0.5 rounds to nearest.
                    double ratio = Math.min(Math.abs(parentWidth / intrinsicWidth), Math.abs(parentHeight / intrinsicHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                }
                else {
                    // Drawables with no intrinsic size, such as plain colors, report -1 and are
                    // measured normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeightToWidth) {
                // Set the height based on the view's size
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    // Width stays as given; height is width times intrinsic height over intrinsic
                    // width, e.g. 300 * 100 / 200 = 150, plus padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * parentWidth / intrinsicWidth + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidthToHeight) {
                // Set the width based on the view's size
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
                    // Height stays as given; width is height times intrinsic width over intrinsic
                    // height, plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * parentHeight / intrinsicHeight + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
