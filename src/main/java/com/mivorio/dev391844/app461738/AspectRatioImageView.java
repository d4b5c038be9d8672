/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, using XML
 * attributes read once in the constructor. onMeasure starts from the spec sizes minus padding. It
 * can then cap them by a fraction of a named ancestor's size. Finally it derives the adjusted
 * dimension or dimensions from the drawable and passes EXACTLY specs to ImageView's own measuring.
 * With no drawable, no usable intrinsic size or no adjust bit, measuring goes straight to
 * ImageView.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean	adjustWidth;
	private final boolean	adjustHeight;
	private final int		parentId;
	private final double	widthRatio;
	private final double	heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit set: 0x1 enables width adjustment and 0x2 enables height adjustment.
		// With both bits set, the image is fitted inside both limits. The default of 0 leaves
		// measuring to ImageView.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x0001) == 0x0001;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x0002) == 0x0002;
		// View.NO_ID means no ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int	paddingV = getPaddingTop() + getPaddingBottom();
		
		double w = widthSize - paddingH;
		double h = heightSize - paddingV;

		// The ancestor cap runs only when a parentId is set and at least one ratio differs from 1.
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Work out the parent component dimensions from LayoutParams
			View parent = (View)getParent();
			// Walks up the view tree until the id matches or a parent that is not a View ends the
			// search, so at most one ancestor caps the size.
			while (parent != null) {
				if (parent.getId() == parentId) {
					// We have the parent... now get its layout parameters
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					double widthLimit = 0;
					double heightLimit = 0;
					if (params != null) {
						// A fixed positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's measured size is used instead, which is 0
						// before its first measure pass.
						if (params.width > 0) {
							widthLimit = params.width;
						} else {
							widthLimit = parent.getMeasuredWidth();
						}
						// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
						// horizontal padding gives a content limit of 480. A limit of 0 or less is
						// ignored below.
						widthLimit = widthLimit * widthRatio - paddingH;
	
						if (params.height > 0) {
							heightLimit = params.height;
						} else {
							heightLimit = parent.getMeasuredHeight();
						}
						heightLimit = heightLimit * heightRatio - paddingV;

						if (widthLimit > 0 && w > widthLimit) {
							w = widthLimit;
						}
						if (heightLimit > 0 && h > heightLimit) {
							h = heightLimit;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double iW = d.getIntrinsicWidth();
				double iH = d.getIntrinsicHeight();
				if (iW > 0 && iH > 0) {
					// Fits inside both limits. Content of 400x300 with a 200x200 drawable gives sW
					// 2 and sH 1.5, so the scale is 1.5 and the content is 300x300.
					double sW = Math.abs(w / iW);
					double sH = Math.abs(h / iH);

					double scale = Math.min(sW, sH);
					
					w = iW * scale;
					h = iH * scale;

					// Adding .5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the specs cover the whole view.
					super.onMeasure(	MeasureSpec.makeMeasureSpec((int)(w + .5) + paddingH, MeasureSpec.EXACTLY), 
										MeasureSpec.makeMeasureSpec((int)(h + .5) + paddingV, MeasureSpec.EXACTLY)
									); 
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double iW = d.getIntrinsicWidth();
				if (iW > 0) {
					double iH = d.getIntrinsicHeight();
					// Width keeps its spec and height follows the drawable's ratio. For example, a
					// content width of 300 with a 600x400 drawable gives a height of 200.
					double scale = w / iW;
					h = iH * scale;

					super.onMeasure(widthMeasureSpec, 
								MeasureSpec.makeMeasureSpec((int)(h + .5) + paddingV, MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double iH = d.getIntrinsicHeight();
				if (iH > 0) {
					double iW = d.getIntrinsicWidth();
					// The mirror case: height keeps its spec and the width is derived from it.
					double scale = h / iH;
					w = iW * scale;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + .5) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
