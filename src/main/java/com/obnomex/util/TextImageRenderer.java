package com.obnomex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Renders a text into a Bitmap with a layout whose root is a TextView (e.g. a photo's description on a PDF page).
 */
public class TextImageRenderer
{
	public static class Builder
	{
		protected final int mLayoutRes;

		protected Builder(int layoutRes)
		{
			mLayoutRes = layoutRes;
		}

		public TextImageRenderer create()
		{
			return new TextImageRenderer(mLayoutRes);
		}
	}

	protected final int mLayoutRes;

	protected TextImageRenderer(int layoutRes)
	{
		mLayoutRes = layoutRes;
	}

	public static Builder withLayout(int layoutRes)
	{
		return new Builder(layoutRes);
	}

	/** the text in the layout at that width, as high as the layout makes it */
	public Bitmap render(Context context, CharSequence text, int width)
	{
		TextView view = (TextView) LayoutInflater.from(context).inflate(mLayoutRes, null);
		view.setText(text);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
