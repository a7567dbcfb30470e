package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a view page: its raw page(s) side by side, fitted into the view, from PdfTileManager's fit-page tiles.
 * A single tap opens the rich media under it (PdfMediaItem.getRect(), fractions of the page), else shows or hides the
 * reader's overlay. In cut mode a drag chooses a rectangle (or draws a shape) of one page, which is bookmarked as a
 * cut-out when the finger is lifted.
 */
public class PdfView extends View implements PdfTileListener
{
	/** a smaller cut-out (pixels a side) is not taken */
	protected static final int MIN_CUT_SIZE = 16;

	protected final PdfRawPage[] mRawPages;
	protected final RectF[] mPageRects;
	protected final GestureDetector mGestureDetector;
	protected final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected final Paint mCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected boolean mCutMode;
	protected boolean mCutFreeShape;
	protected float mCutStartX;
	protected float mCutStartY;
	protected Path mCutPath;
	protected RectF mCutRect;

	public PdfView(Context context, PdfViewPage viewPage)
	{
		super(context);
		if (viewPage == null)
			mRawPages = new PdfRawPage[0];
		else if (viewPage.getPage2() == null)
			mRawPages = new PdfRawPage[] { viewPage.getPage1() };
		else
			mRawPages = new PdfRawPage[] { viewPage.getPage1(), viewPage.getPage2() };

		mPageRects = new RectF[mRawPages.length];
		for (int i = 0; i < mPageRects.length; ++i)
			mPageRects[i] = new RectF();

		mCutPaint.setStyle(Paint.Style.STROKE);
		mCutPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		mCutPaint.setColor(Color.RED);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				onSingleTap(e.getX(), e.getY());
				return true;
			}
		});
	}

	/** called when a new issue is shown; a PdfView keeps no state across issues */
	public static void resetStatics()
	{
	}

	/** lays the raw pages out side by side at one height, fitted into the view and centred */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		float height = 0;
		for (PdfRawPage page : mRawPages)
			height = Math.max(height, page.getHeight());

		float width = 0;
		for (PdfRawPage page : mRawPages)
			width += page.getWidth() * height / page.getHeight();

		float scale = Math.min(w / width, h / height);
		float left = (w - width * scale) / 2;
		float top = (h - height * scale) / 2;
		for (int i = 0; i < mRawPages.length; ++i)
		{
			float pageWidth = mRawPages[i].getWidth() * height / mRawPages[i].getHeight() * scale;
			mPageRects[i].set(left, top, left + pageWidth, top + height * scale);
			left += pageWidth;
		}
	}

	protected PdfTileManager.Tile requestTile(int i)
	{
		return PdfReaderActivity.get().getTileManager().requestFitPageTile(mRawPages[i].getIdx(), true, true,
				Math.round(mPageRects[i].width()), Math.round(mPageRects[i].height()), this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getWidth() == 0 || getHeight() == 0)
			return;

		for (int i = 0; i < mRawPages.length; ++i)
		{
			PdfTileManager.Tile tile = requestTile(i);
			if (tile != null)
				canvas.drawBitmap(tile.getBitmap(), null, mPageRects[i], mBitmapPaint);
		}

		if (mCutRect != null)
		{
			if (mCutFreeShape)
				canvas.drawPath(mCutPath, mCutPaint);
			else
				canvas.drawRect(mCutRect, mCutPaint);
		}
	}

	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean exactTile)
	{
		if (tile.getBitmap() != null)
			postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (!mCutMode)
		{
			mGestureDetector.onTouchEvent(e);
			return true;
		}

		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				mCutStartX = x;
				mCutStartY = y;
				mCutPath = new Path();
				mCutPath.moveTo(x, y);
				mCutRect = new RectF(x, y, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				mCutPath.lineTo(x, y);
				if (mCutFreeShape)
					mCutPath.computeBounds(mCutRect, true);
				else
					mCutRect.set(Math.min(mCutStartX, x), Math.min(mCutStartY, y), Math.max(mCutStartX, x), Math.max(mCutStartY, y));
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (mCutRect.width() >= MIN_CUT_SIZE && mCutRect.height() >= MIN_CUT_SIZE)
				{
					finishCutMode(PdfReaderActivity.CUT_MODE_BTN_BOOKMARK);
				}
				else
				{
					mCutRect = null;
					invalidate();
				}
				break;
		}
		return true;
	}

	/** the index in mRawPages of the page at x, y; -1 if none */
	protected int pageAt(float x, float y)
	{
		for (int i = 0; i < mRawPages.length; ++i)
		{
			if (mPageRects[i].contains(x, y))
				return i;
		}
		return -1;
	}

	protected void onSingleTap(float x, float y)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		int i = pageAt(x, y);
		if (i >= 0)
		{
			RectF page = mPageRects[i];
			List<PdfMedia.PdfMediaItem> media = getMediaAt(mRawPages[i].getIdx(), (x - page.left) / page.width(), (y - page.top) / page.height());
			if (!media.isEmpty() && reader.onPdfMediaClick(media))
				return;
		}

		if (reader.isOverlayShown())
			reader.hideOverlayFromClick();
		else
			reader.showOverlayFromClick();
	}

	/** the media of the page whose rect holds the point (fractions of the page) */
	protected List<PdfMedia.PdfMediaItem> getMediaAt(int rawPageIdx, float x, float y)
	{
		List<PdfMedia.PdfMediaItem> result = new ArrayList<>();
		List<PdfMedia.PdfMediaItem> media = PdfReaderActivity.get().getPdfMediaForPage(rawPageIdx);
		for (int i = 0; media != null && i < media.size(); ++i)
		{
			if (media.get(i).getRect().contains(x, y))
				result.add(media.get(i));
		}
		return result;
	}

	public boolean isCutModeActive()
	{
		return mCutMode;
	}

	public void startCutMode(boolean freeShape)
	{
		mCutMode = true;
		mCutFreeShape = freeShape;
		mCutRect = null;
		invalidate();
	}

	/** ends cut mode; CUT_MODE_BTN_BOOKMARK bookmarks the chosen part of the page unless the reader takes the button */
	public void finishCutMode(int button)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		if (!reader.pdfViewCutModeBtnOverride(button) && button == PdfReaderActivity.CUT_MODE_BTN_BOOKMARK)
		{
			int i = pageAt(mCutRect.centerX(), mCutRect.centerY());
			Bitmap cutOut = i < 0 ? null : cutOut(i);
			if (cutOut != null)
				reader.setBookmark(mRawPages[i], cutOut);
		}

		mCutMode = false;
		mCutRect = null;
		mCutPath = null;
		invalidate();
		reader.onPdfViewCutModeFinished();
	}

	/** the chosen part of page i as shown (outside a free shape transparent); null if the page is not drawn yet */
	protected Bitmap cutOut(int i)
	{
		RectF part = new RectF(mCutRect);
		PdfTileManager.Tile tile = requestTile(i);
		if (tile == null || !part.intersect(mPageRects[i]))
			return null;

		Bitmap cutOut = Bitmap.createBitmap(Math.max(1, Math.round(part.width())), Math.max(1, Math.round(part.height())), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cutOut);
		canvas.translate(-part.left, -part.top);
		if (mCutFreeShape)
			canvas.clipPath(mCutPath);
		canvas.drawBitmap(tile.getBitmap(), null, mPageRects[i], mBitmapPaint);
		return cutOut;
	}
}
