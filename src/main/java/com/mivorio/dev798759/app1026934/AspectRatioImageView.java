/*
 * Sizes an ImageView so its content keeps the drawable's proportions inside a maximum box. The box
 * starts as the incoming spec sizes minus padding. An ancestor's size, scaled by widthRatio and
 * heightRatio, can shrink it further. The constraints flags then choose whether width, height or
 * both are derived from the drawable. All settings are read once from XML into final fields.
 * Without a drawable, a positive intrinsic size or a flag, measuring falls back to ImageView's
 * own.
 */
package com.mivorio.dev798759.app1026934;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of ImageView that auto-adjusts its width or its height to
 * maintain the aspect ratio of its drawable. Keep the dimension you do not 
 * want to adjust constant. Can also be set so the view's size is constrained 
 * by the size of its parent.
 */
public class AspectRatioImageView extends ImageView 
{
	/**
	 * Set from bit 1 of the constraints attribute; with only this flag, height is derived from the
	 * max width.
	 */
	private final boolean constrainWidth;
	/**
	 * Set from bit 2 of the constraints attribute; with only this flag, width is derived from the
	 * max height.
	 */
	private final boolean constrainHeight;
	/**
	 * Id of the ancestor whose size caps this view; View.NO_ID, the default, turns the ancestor
	 * search off.
	 */
	private final int targetParentId;
	/**
	 * Share of the ancestor's width used as a cap, default 1; for example 0.5 with a 400 px
	 * ancestor gives 200 px before padding.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// A constraints value of 3 sets both flags, 1 only width, 2 only height, and 0 (the
		// default) neither.
		constrainWidth = (a.getInt(R.styleable.AspectRatioImageView_constraints, 0) & 1) == 1;
		constrainHeight = (a.getInt(R.styleable.AspectRatioImageView_constraints, 0) & 2) == 2;
		targetParentId = a.getResourceId(R.styleable.AspectRatioImageView_targetParentId, View.NO_ID);
		widthRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must be recycled once read; every value is already copied into the
		// fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		//noinspection UnusedDeclaration
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		//noinspection UnusedDeclaration
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		//noinspection UnusedDeclaration
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		//noinspection UnusedDeclaration
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		double tempW, tempH;
		ViewParent p;
		View v;
		ViewGroup.LayoutParams l;

		// Walks up the parents until the first one whose id matches; the loop ends when getParent
		// yields null.
		if (targetParentId != View.NO_ID)
		{
			p = getParent();

			while ((v = (View)p) != null)
			{
				if (v.getId() == targetParentId)
				{
					l = v.getLayoutParams();

					if (l != null)
					{
						// A fixed positive layout width is used as is; match_parent or
						// wrap_content (negative) fall back to the ancestor's last measured width.
						tempW = ((l.width > 0) ? (double)(l.width) : (double)(v.getMeasuredWidth()));
						tempW = tempW * widthRatio - (double)hPadding;

						tempH = ((l.height > 0) ? (double)(l.height) : (double)(v.getMeasuredHeight()));
						tempH = tempH * heightRatio - (double)vPadding;

						// The cap only shrinks, and only when positive; for example spec 500,
						// ancestor 400, ratio 0.5 and padding 20 give tempW 180, so maxWidth
						// becomes 180.
						if (tempW > 0)
						{
							if (maxWidth > tempW)
							{
								maxWidth = tempW;
							}
						}

						if (tempH > 0)
						{
							if (maxHeight > tempH)
							{
								maxHeight = tempH;
							}
						}
					}
					break;
				}
				else
				{
					p = v.getParent();
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null)
		{
			double w, h;

			if (constrainWidth && constrainHeight)
			{
				w = (double)d.getIntrinsicWidth();
				h = (double)d.getIntrinsicHeight();

				if (w > 0 && h > 0)
				{
					// Both dimensions scale by the smaller factor; for a 200x100 drawable in a
					// 300x300 box, wf is 1.5 and hf is 3, so the content is 300x150.
					double wf = maxWidth / w;
					double hf = maxHeight / h;
					double ratio = Math.min(Math.abs(wf), Math.abs(hf));

					w *= ratio;
					h *= ratio;

					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back and EXACTLY forces the size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hPadding, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (constrainWidth)
			{
				w = (double)d.getIntrinsicWidth();

				if (w > 0)
				{
					// For a 200x100 drawable and maxWidth 300, h is 300*100/200 = 150; the width
					// spec is passed through unchanged.
					h = maxWidth * (double)d.getIntrinsicHeight() / w;

					super.onMeasure(widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (constrainHeight)
			{
				h = (double)d.getIntrinsicHeight();

				if (h > 0)
				{
					// Mirrors the width case: the height spec stays and the width follows the
					// drawable's proportions.
					w = maxHeight * (double)d.getIntrinsicWidth() / h;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hPadding, MeasureSpec.EXACTLY), 
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
