/*
 * Draws a scrollable stack of item views that recede from a front slot toward a smaller, fainter
 * back slot, all driven by one float position, mZOffs, which advances Z_OFFS_PER_ITEM per item. A
 * QueCoverController subclass supplies the item count, the views and optional attribute overrides,
 * and receives selection, move and click callbacks posted to the UI thread. A drag changes mZOffs
 * directly; fling, smoothScrollTo and stabilize hand it to a Scroller that onDraw reads on each
 * frame. Each onDraw derives the selected index and paints cached view bitmaps from the farthest
 * to the nearest. recalc builds the cache and geometry only once a controller is set, and it
 * relies on onMeasure having already set mMode, mWidth and mHeight.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class MOLQueCoverFlow extends View implements OnGestureListener {

	public QueCoverController getController() {
		return mCtrl;
	}

	
	/**
	 * Rezim zobrazenia podla orientacie zariadenia
	 */
	public enum MODE {
		PORTRAIT,
		LANDSCAPE,
    }
	
	
	/**
	 * Keys passed to the controller's getFloatAttr and getIntAttr in recalc; the FLOAT_ or INT_
	 * prefix tells which getter reads the key. Padding values are fractions of the view size,
	 * front sizes are fractions of the padded box, and back scale multiplies the front item size.
	 */
	public enum ATTR {
		FLOAT_PADDING_PORT_LEFT,
		FLOAT_PADDING_PORT_TOP,
		FLOAT_PADDING_PORT_RIGHT,
		FLOAT_PADDING_PORT_BOTTOM,
		FLOAT_PADDING_LAND_LEFT,
		FLOAT_PADDING_LAND_TOP,
		FLOAT_PADDING_LAND_RIGHT,
		FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT,
		FLOAT_FRONT_SIZE_H_PORT,
		FLOAT_FRONT_SIZE_W_LAND,
		FLOAT_FRONT_SIZE_H_LAND,
		FLOAT_BACK_SCALE_PORT,
		FLOAT_BACK_SCALE_LAND,
		FLOAT_BACK_ALPHA,
		INT_MAX_VISIBLE_ITEMS_COUNT,
		INT_MAX_VISIBLE_NAV_ITEMS_COUNT,
		FLOAT_SCROLL_SPEED_MULT,
    }
	
	/**
	 * Kontroler Coverflowy. Vsetky udaje
	 * sa nacitavaju odtialto.
	 */
	public static abstract class QueCoverController {
		
		/**
		 * Back reference set by setController; the helper methods below dereference it, so they
		 * work only after the controller has been attached.
		 */
		protected MOLQueCoverFlow mQueCoverFlow;
		
		/**
		 * Toto by malo vratit pocet itemov v adaptery.
		 */
		public abstract int getItemCount();
		
		/**
		 * @param view - predtym vytvoreny view, ktory sa recykluje, inak je view null.
		 */
		public abstract View getView(int pos, MODE mode, boolean isSelected ,View view, ViewGroup parent);
		
		
		
		/**
		 * Vrati hodnotu atributu. Pre zoznam atributov, vid. enum {@link ATTR}
		 * Tato metoda dovoluje prepisat defaultne hodnoty.
		 */
		public float getFloatAttr(ATTR attrIdx, float defVal) {
			return defVal;
		}
		
		
		/**
		 * Vrati hodnotu atributu. Pre zoznam atributov, vid. enum {@link ATTR}
		 * Tato metoda dovoluje prepisat defaultne hodnoty.
		 */
		public  int getIntAttr(ATTR attrIdx, int defVal) {
			return defVal;
		}
		
		
		
		/**
		 * Called from onSingleTapUp when a tap lands in the front rectangle and no clickable child
		 * of the selected view took it.
		 */
		protected void onClickSelected() {
			
		}


		/**
		 * Oznamenie zaciatku pohybu.
		 * @param delta znamienko a velkost pohybu.
		 */
		public void onMoveStarted(float delta) {
			
		}



		/**
		 * Oznamenie zmeny selection
		 * @param selected index selected itemu
		 * @param isStable pokial selected sa rovna poziciam xalign v priestore, tak true, inak false.
		 */
		public void onSelectionChanged(int selected, boolean isStable) {
			
		}


		/**
		 * 
		 * @return pozicia indexu selected...
		 */
		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}
		
		
		/**
		 * Poziadavka na prekreslenie viewu.
		 */
		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}


		/**
		 * Posted to the UI thread: the view cached at pos loses its drawing cache, so the next
		 * onDraw rebuilds the bitmap from the same view. Nothing happens if pos is not cached.
		 */
		public void invalidateView(int pos) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(pos));
		}
		

		/**
		 * Same as invalidateView, but getView is also called with the cached view so the
		 * controller can rebind it before it is measured and laid out again.
		 */
		public void invalidateViewWithRegain(int pos) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(pos,true));
		}

		/**
		 * Jumps without animation by setting the position to index times Z_OFFS_PER_ITEM.
		 */
		public void setSelected(int index) {
			mQueCoverFlow.setSelected(index);
		}
		
		
		/**
		 * Plynule odskroluje na dany index
		 */
		public boolean smoothScrollTo(int idx) {
			// Returns false while an animation is running, for an index outside the item range, or
			// when the position already equals the target.
			return mQueCoverFlow.smoothScrollTo(idx);
		}
	}


	/**
	 * Distance in position units between two adjacent items; mZOffs divided by this and rounded at
	 * the half gives the selected index.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100f;

	/**
	 * Delay in milliseconds between animation frames while the Scroller is running.
	 */
	protected static final int MIN_FRAME_INTERVAL = 20;

	protected static final String TAG = "QueCover";

	protected static final boolean DBG = false;
	
	/**
	 * Set in onMeasure from the device orientation; it picks the gesture axis and the layout
	 * branch used in recalc and onDraw.
	 */
	protected MODE mMode;

	protected GestureDetector mGest;
	
	protected QueCoverController mCtrl;
	
	protected Scroller mScroll;
	
	/**
	 * True while mScroll owns the position: onDraw copies the Scroller's x into mZOffs, and
	 * onScroll clears the flag so a drag takes over.
	 */
	protected boolean mIsAutoScroll;
	
	protected int mWidth;

	protected int mHeight;

	/**
	 * Created in recalc; null until then, which onDraw treats as not ready to draw items.
	 */
	protected ViewCache mViewStore;

	/**
	 * AT_MOST specs built from mItemWidth and mItemHeight, used to measure every item view.
	 */
	protected int mItemWidthMeasureSpec;

	protected int mItemHeightMeasureSpec;

	protected int mItemWidth;

	protected int mItemHeight;

	/**
	 * Detached FrameLayout passed to getView as the parent; every item view is laid out to its
	 * bounds. A null value also tells onLayout that recalc must run.
	 */
	protected FrameLayout mItemParent = null;

	/**
	 * Index of the item nearest the front, recomputed in each onDraw from mZOffs.
	 */
	protected int mSelected = 0;

	public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The GestureDetector is not created in the layout editor preview.
		if (!isInEditMode()) {
			mGest = new GestureDetector(getContext(), this);
		}
		mScroll = new Scroller(getContext());
	}

	

	/**
	 * Percentage of base, rounded: getPerc(720, 12.5f) gives 90.
	 */
	protected static int getPerc(int base, float perc) {
		return Math.round((perc * base) / 100f);
	}

	protected static int getPerc(int base, float perc, int max) {
		return Math.round((perc * base) / 100f);
	}

	public MOLQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MOLQueCoverFlow(Context context) {
		this(context, null, 0);
	}



	/**
	 * Returning true lets GestureDetector go on to report scroll, fling and tap for this gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}


	@Override
	public void onLongPress(MotionEvent e) {

	}


	/**
	 * Pairs a view with the item position it currently shows; position is rewritten when the view
	 * is recycled.
	 */
	class CachedView {
		View view;
		int position;

		CachedView(View view, int pos) {
			this.view = view;
			position = pos;
		}
	}

	/**
	 * Jednoduchy store na uchovanie viewov pre drawing.
	 */
	class ViewCache {

		/**
		 * Largest number of views kept; recalc sets it to twice MAX_VISIBLE_ITEMS_COUNT, capped at
		 * the item count.
		 */
		protected int capacity;

		protected LinkedList<CachedView> views = new LinkedList<>();

		ViewCache(int maxItemsCount) {
			capacity = maxItemsCount;
		}

		/**
		 * Returns the cached view for pos. Otherwise it creates one while below capacity, or else
		 * rebinds the cached view whose position is farthest from selected. Each new or rebound
		 * view is measured, laid out and given a built drawing cache, because onDraw paints that
		 * bitmap rather than the view itself.
		 */
		public synchronized View obtainView(int selected,int pos) {
			for (CachedView vw : views) {
				if (vw.position == pos) {
					return vw.view;
				}
			}
			if (views.size() < capacity) {
				View vw = mCtrl.getView(pos,mMode,selected==pos,null,mItemParent);
				vw.measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
				vw.layout(mItemParent.getLeft(),mItemParent.getTop(),mItemParent.getRight(),mItemParent.getBottom());
				vw.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				vw.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				vw.buildDrawingCache();
				
				CachedView cvw =new CachedView(vw,pos); 
				views.add(cvw);
				return vw;
			}
			// recykluje sa view najvzdialenejsi od selected
			CachedView max = null;
			for (CachedView vw : views) {
				if (max == null) {
					max = vw;
				} else if (Math.abs(max.position-selected)<Math.abs(vw.position-selected)) {
					max = vw;
				}
			}
			// Reached only when the cache is empty at capacity zero, as for a controller with no
			// items.
			if (max == null) {
				return null;
			}
			// The old bitmap is dropped before the view goes back to getView as the recycled view.
			max.view.destroyDrawingCache();
			max.view = mCtrl.getView(pos,mMode,selected==pos,max.view,mItemParent);
			max.view.measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
			max.view.layout(mItemParent.getLeft(),mItemParent.getTop(),mItemParent.getRight(),mItemParent.getBottom());
			max.view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			max.view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
			max.view.buildDrawingCache();
			
			max.position = pos;
			return max.view;
		}
		
		
		/**
		 * Acts only on a view currently cached at pos. Without recycle only the drawing cache is
		 * destroyed, and onDraw rebuilds it when it finds it null.
		 */
		public synchronized void refreshView(int pos, boolean recycle) {
			for (CachedView vw : views) {
				if (vw.position == pos) {
					vw.view.destroyDrawingCache();
					if (recycle) {
						vw.view = mCtrl.getView(pos, mMode, mSelected==pos, vw.view, mItemParent);
						vw.view.measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
						vw.view.layout(mItemParent.getLeft(),mItemParent.getTop(),mItemParent.getRight(),mItemParent.getBottom());
					}
					postInvalidate();
					return;
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// recalc runs on the first layout after setController, which clears mItemParent, and on
		// every size change; otherwise the existing geometry is kept.
		if ((!changed) && (mItemParent != null)) {
			return;
		}
		recalc();
	}
	
	/**
	 *  Vrati index aktualne zobrazovaneho itemu
	 */
	protected int getSelected() {
		return mSelected;
	}
	
	/**
	 * Defaults for the ATTR keys. recalc overwrites each one with the controller's value and
	 * passes the current value as the default, so a value stays until the controller returns
	 * another.
	 */
	protected float PADDING_PORT_LEFT=0;
	protected float PADDING_PORT_TOP=0;
	protected float PADDING_PORT_RIGHT=0;
	protected float PADDING_PORT_BOTTOM=0;
	protected float PADDING_LAND_LEFT=0;
	protected float PADDING_LAND_TOP=0;
	protected float PADDING_LAND_RIGHT=0;
	protected float PADDING_LAND_BOTTOM=0;
	
	/**
	 * Front item size as a fraction of the padded box, per orientation.
	 */
	protected float FRONT_SIZE_W_PORT=1f;
	protected float FRONT_SIZE_H_PORT=0.94f;
	protected float FRONT_SIZE_W_LAND=0.65f;
	protected float FRONT_SIZE_H_LAND=1f;
	
	/**
	 * Scale of the farthest drawn item relative to the front item, and the alpha fraction applied
	 * at that depth.
	 */
	protected float BACK_SCALE_PORT=0.56f;
	protected float BACK_SCALE_LAND=0.4f;
	protected float BACK_ALPHA=0.8f;
	
	/**
	 * Scroll position: item i is exactly at the front when mZOffs equals i times Z_OFFS_PER_ITEM.
	 */
	protected float mZOffs = 0f;
	
	protected float SCROLL_SPEED_MULT = 0.5f;
	/**
	 * onMeasure overwrites this with 6 in landscape or 4 in portrait before the controller
	 * override is applied.
	 */
	protected int MAX_VISIBLE_ITEMS_COUNT = 4;
	protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;
	
	/**
	 * Scroll limits set in recalc, letting the strip overshoot slightly past the first and last
	 * item.
	 */
	protected float mMinOffs;
	protected float mMaxOffs;
	
	
	/**
	 * Pocet kreslenych vrstiev.
	 */
	protected int mFirstDrawnOffsetTrans;
	
	/**
	 * Offset najvzdialenejsej kreslenej vrstvy od selected.
	 */
	protected int mFirstDrawnOffsetStatic;
	
	/**
	 * Reads the attributes, rebuilds the cache, and computes the box and the front and back
	 * rectangles from the measured size and mMode.
	 */
	protected void recalc() {
		QueCoverController ctrl = mCtrl;
		if (ctrl == null) {
			return;
		}
		PADDING_PORT_LEFT=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT,PADDING_PORT_LEFT);
		PADDING_PORT_TOP=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP,PADDING_PORT_TOP);
		PADDING_PORT_RIGHT=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT,PADDING_PORT_RIGHT);
		PADDING_PORT_BOTTOM=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM,PADDING_PORT_BOTTOM);
		PADDING_LAND_LEFT=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT,PADDING_LAND_LEFT);
		PADDING_LAND_TOP=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP,PADDING_LAND_TOP);
		PADDING_LAND_RIGHT=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT,PADDING_LAND_RIGHT);
		PADDING_LAND_BOTTOM=ctrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM,PADDING_LAND_BOTTOM);
		FRONT_SIZE_W_PORT=ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT,FRONT_SIZE_W_PORT);
		FRONT_SIZE_H_PORT=ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT,FRONT_SIZE_H_PORT);
		FRONT_SIZE_W_LAND=ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND,FRONT_SIZE_W_LAND);
		FRONT_SIZE_H_LAND=ctrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND,FRONT_SIZE_H_LAND);
		BACK_SCALE_PORT=ctrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT,BACK_SCALE_PORT);
		BACK_SCALE_LAND=ctrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND,BACK_SCALE_LAND);
		BACK_ALPHA=ctrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA,BACK_ALPHA);
		SCROLL_SPEED_MULT=ctrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT,SCROLL_SPEED_MULT);
		MAX_VISIBLE_ITEMS_COUNT=ctrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT,MAX_VISIBLE_ITEMS_COUNT);
		MAX_VISIBLE_NAV_ITEMS_COUNT=ctrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT,MAX_VISIBLE_NAV_ITEMS_COUNT);
		
		
		// Example: 10 items give mMaxOffs 930 and mMinOffs -40, so the last item, at 900, can be
		// overshot by 30 units.
		mMaxOffs = (0.3f + ctrl.getItemCount() - 1) * Z_OFFS_PER_ITEM;
		mMinOffs = -Z_OFFS_PER_ITEM * 0.4f;
		// A new cache on each recalc drops the previously built views, so the controller is asked
		// for them again.
		mViewStore = createViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, ctrl.getItemCount()));
		
		// onDraw draws from selected plus mFirstDrawnOffsetStatic down to selected, so it draws at
		// most MAX_VISIBLE_ITEMS_COUNT items.
		mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
		mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
		
		mItemParent = new FrameLayout(getContext());

		switch (mMode) {
		case PORTRAIT:
			// Example with a 1000x1600 view, no padding and the defaults: the item is 1000x1504,
			// the front rect sits at (0,96) on the bottom edge, and the 560x842 back rect is
			// centred on the top at (220,0).
			mBox.left = mWidth * PADDING_PORT_LEFT;
			mBox.right = mWidth * (1f - PADDING_PORT_RIGHT);
			mBox.top = mHeight * PADDING_PORT_TOP;
			mBox.bottom = mHeight * (1f - PADDING_PORT_BOTTOM);
			mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
			mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_PORT;
			mBackRect.top *=BACK_SCALE_PORT;
			mBackRect.right *=BACK_SCALE_PORT;
			mBackRect.bottom*=BACK_SCALE_PORT;
			
			mFrontRect.offsetTo(mBox.left + (mBox.width()-mFrontRect.width())/2, mBox.bottom-mFrontRect.height());
			mBackRect.offsetTo(mBox.left + (mBox.width()-mBackRect.width())/2, mBox.top);
			
			break;
		case LANDSCAPE:
			// The front rectangle is pinned to the right edge and the back rectangle to the left,
			// both centred vertically, so items move rightward as they come forward.
			mBox.left = mWidth * PADDING_LAND_LEFT;
			mBox.right = mWidth * (1f - PADDING_LAND_RIGHT);
			mBox.top = mHeight * PADDING_LAND_TOP;
			mBox.bottom = mHeight * (1f - PADDING_LAND_BOTTOM);
			mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
			mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_LAND;
			mBackRect.top *=BACK_SCALE_LAND;
			mBackRect.right *=BACK_SCALE_LAND;
			mBackRect.bottom*=BACK_SCALE_LAND;
			mFrontRect.offsetTo(mBox.right-mFrontRect.width(),mBox.top + (mBox.height()-mFrontRect.height())/2);
			mBackRect.offsetTo(mBox.left, mBox.top + (mBox.height()-mBackRect.height())/2);
			break;
		default:
			throw new IllegalStateException();
		}
		// Item views may measure smaller than the computed size but not larger; the item parent is
		// centred in this view.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		int left = (mWidth-mItemWidth)/2;
		int top = (mHeight-mItemHeight)/2;
		mItemParent.layout(left, top, left+mItemWidth, top + mItemHeight);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Stores the size used by recalc; orientation picks the mode and the default visible count
		// before the controller may override it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			mMode = MODE.LANDSCAPE;
			MAX_VISIBLE_ITEMS_COUNT = 6;
		} else {
			mMode = MODE.PORTRAIT;
			MAX_VISIBLE_ITEMS_COUNT = 4;
		}
		if (mCtrl != null) {
			MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
		}
	}
	
	/**
	 * Linearna interpolacia: pre y=0 vrati start, pre y=max vrati end.
	 * @param max - symbolicka velkost, kde sa zobrazia extremne hodnoty y
	 */
	protected float interpolation(float y, float max, float start, float end) {
		// Example: interpolation(150, 300, 1f, 0.56f) gives 0.44 * 150 / 300 + 0.56 = 0.78. A y
		// below 0 or above max extrapolates beyond start or end.
		return ((start-end)*(max-y)/(max))+end;
	}
	
	/**
	 * Last reported move delta; reset to 0 on a stable selection so the next move in either
	 * direction is reported again.
	 */
	protected float mMoveDelta;
	/**
	 * Oznami zaciatok pohybu, len ak sa zmenil smer pohybu.
	 */
	protected synchronized void fireMoveStarted(float dlt) {
		final float delta = mMoveDelta;
		// rovnaky smer pohybu sa neoznamuje znova
		if ((delta < 0) && (dlt < 0)) {
			return;
		}
		if ((delta >0) && (dlt > 0)) {
			return;
		}
		mMoveDelta = dlt;
		// Callbacks are posted, so the controller receives them on the UI thread once the current
		// draw or gesture handling returns.
		post(new MoveRunnable(dlt));
	}
	
	
	protected synchronized void fireOnSelectionChanded(int selected, boolean isStable) {
		if (isStable) {
			mMoveDelta = 0;
		}
		post(new SelectionRunnable(selected, isStable));
	}
	
	protected ViewCache createViewStore(int maxItemsCount) {
		return new ViewCache(maxItemsCount);
	}
	
			
	protected Paint mPaint = new Paint(); 
	
	protected Rect mDrawSrcRect = new Rect(); 
	protected RectF mDrawRect = new RectF();
	
	
	/**
	 * Clamps a position into the range from mMinOffs to mMaxOffs.
	 */
	protected float ensureOffsBounds(float offs) {
		if (offs<mMinOffs) {
			return mMinOffs;
		} else if (offs>mMaxOffs) {
			return mMaxOffs;
		} else {
			return offs;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Null until the first recalc with a controller. In the layout editor, the padded box,
		// back rect and front rect are outlined in green, blue and red.
		if (mViewStore == null) {
			if (isInEditMode()) {
					mEditPaint.setStyle(Style.STROKE);
					mEditPaint.setStrokeWidth(3);
					mEditPaint.setColor(Color.GREEN);
					canvas.drawRect(mBox, mEditPaint );

					mEditPaint.setStrokeWidth(2);
					mEditPaint.setColor(Color.BLUE);
					canvas.drawRect(mBackRect, mEditPaint );

					mEditPaint.setColor(Color.RED);
					canvas.drawRect(mFrontRect, mEditPaint );
			}
		} else {
					
			// The position counts as stable when it lies on an item to within 0.001 units.
			boolean xPosStable = Math.abs(mZOffs%Z_OFFS_PER_ITEM) < 0.001f;
			if (mIsAutoScroll) {
				// computeScrollOffset advances the Scroller, and while it is still running another
				// frame is scheduled.
				if (mScroll.computeScrollOffset()) {
					postNextAnimRedraw();
				}
				mZOffs = mScroll.getCurrX();
				mZOffs = ensureOffsBounds(mZOffs);
				xPosStable = Math.abs(mZOffs%Z_OFFS_PER_ITEM) < 0.001f;
				// A fling that ends between items is handed to stabilize to reach the nearest
				// item; one that ends on an item reports a stable selection.
				if (mScroll.isFinished()) {
					mIsAutoScroll = false;
					if (xPosStable) {
						fireOnSelectionChanded(mSelected, xPosStable);
					} else {
						stabilize();
					}
				}
			}
			mZOffs = ensureOffsBounds(mZOffs);
			
			
			final float wholePart;
			final float delta;
			float selectedf = mZOffs;
			// Example: mZOffs 260 gives selectedf 2.6, wholePart 2 and delta 0.6, so selected0 is
			// 3. At 250, delta 0.5 is not above one half and selected0 stays 2.
			selectedf = selectedf/Z_OFFS_PER_ITEM;
			wholePart = (float) Math.floor(selectedf);
			delta = selectedf-wholePart;
			final int selected0 = (int)(wholePart + (delta>0.5f ? 1 : 0));
			// Depth at which an item reaches the back rectangle: 300 units for four visible items.
			final float MAX =(MAX_VISIBLE_ITEMS_COUNT-1)*Z_OFFS_PER_ITEM;

			if (mSelected!=selected0) {
				fireOnSelectionChanded(selected0,xPosStable);
			}
			mSelected = selected0;
			if (mSelected<0) {
				mSelected = 0;
			}
			
			// nizsie sa ide od posledneho najdalsieho layera po najblizsi
			int idx = Math.min(mFirstDrawnOffsetStatic + selected0, mCtrl.getItemCount() -1);
			
			for (int s=idx; s >= selected0; s--) {

				View imgv = mViewStore.obtainView(mSelected, s);

				if (imgv == null) {
					continue;
				}
				// offs - mZOffs is how far item s lies behind the current position: 0 at the
				// front, MAX at the back.
				float offs = s*Z_OFFS_PER_ITEM;
				int blend = Math.round(interpolation(offs-mZOffs, MAX, 0xff, BACK_ALPHA*0xff));
				// The farthest drawn item fades in from 0 as delta goes from 0.5 to 1, so a new
				// back item does not pop in. Example with BACK_ALPHA 0.8: delta 0.75 gives
				// round(0.25 * 204 / 0.5) = 102.
				if ((s==idx) && (idx-selected0 >= MAX_VISIBLE_ITEMS_COUNT-1) && delta>=0.5f) {
					blend = Math.round(((delta-0.5f)*(BACK_ALPHA*0xff))/0.5f);
				} else if ((s==selected0) && (blend>255)) {
					blend = Math.round(interpolation(delta,0.5f,0xff,0));
				}
				mPaint.setAlpha(blend);
				// popScale, xAlign and yAlign shrink the item and move it linearly from the front
				// rectangle toward the back rectangle as its depth grows.
				final float popScale = interpolation(offs-mZOffs, MAX, 1f, (mMode==MODE.PORTRAIT) ? BACK_SCALE_PORT : BACK_SCALE_LAND);

				final float xAlign = interpolation(offs-mZOffs, MAX, mFrontRect.left, mBackRect.left);
				final float yAlign = interpolation(offs-mZOffs, MAX, mFrontRect.top, mBackRect.top);

				mDrawRect.set(mFrontRect);
				// Only the size matters after scaling, because offsetTo below sets the position.
				mDrawRect.left*= popScale;
				mDrawRect.top*= popScale;
				mDrawRect.right*= popScale;
				mDrawRect.bottom*= popScale;
				mDrawRect.offsetTo(xAlign, yAlign);
				// A drawing cache destroyed by refreshView, or recycled, is rebuilt here before
				// its bitmap is read.
				if ((imgv.getDrawingCache()==null) || imgv.getDrawingCache().isRecycled()) {
					imgv.buildDrawingCache();
				}
				Bitmap bitmap=imgv.getDrawingCache();
				
				mDrawSrcRect.set(0,0,bitmap.getWidth(),bitmap.getHeight());
				
				canvas.drawBitmap(imgv.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
			}
		}
	}
	
	

	protected void postNextAnimRedraw() {
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}
	

	/**
	 * Exceptions thrown by the controller inside run are caught and dropped.
	 */
	class SelectionRunnable implements Runnable {
		private int index;
		private boolean isStable;

		public SelectionRunnable(int index, boolean isStable) {
			this.index = index;
			this.isStable = isStable;
		}
		@Override
		public void run() {
			try {
				mCtrl.onSelectionChanged(index, isStable);
			} catch (Throwable t) {
			}
		}
		
	}
	
	class MoveRunnable implements Runnable {
		private float delta;

		public MoveRunnable(float delta) {
			this.delta = delta;
		}
		@Override
		public void run() {
			try {
				mCtrl.onMoveStarted(delta);
			} catch (Throwable t) {
			}
		}
		
	}
	
	/**
	 * regain chooses whether refreshView asks the controller to rebind the view or only drops its
	 * bitmap.
	 */
	class InvalidateRunnable implements Runnable {
		private int position;
		private boolean regain=false;

		public InvalidateRunnable(int pos) {
			position = pos;
		}
		public InvalidateRunnable(int pos,boolean regain) {
			position = pos;
			this.regain = regain;
		}
		@Override
		public void run() {
			try {
				mViewStore.refreshView(position, regain);
			} catch (Throwable t) {
			}
		}
		
	}
	
	
	/**
	 * Nested groups are searched first, with x and y shifted into each child's coordinates, then
	 * the direct children. The first visible, enabled, clickable child that strictly contains the
	 * point gets performClick, and the search stops.
	 */
	public boolean checkClickableViews(final ViewGroup vg, float x, float y)
	{
		
	    for (int i = 0; i < vg.getChildCount(); i++) {
	        final View child = vg.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            if (checkClickableViews((ViewGroup) child, x - child.getLeft(), y-child.getTop())) {
	                return true;
	            }
	        }
	    }
	    
	    for (int i = 0; i < vg.getChildCount(); i++) {
	        final View child = vg.getChildAt(i);
	        if ( (child.getVisibility()==View.VISIBLE) && child.isClickable() && child.isEnabled()
	        		&& (child.getLeft()<x) && (child.getRight()>x)
	        		&& (child.getTop()<y) && (child.getBottom()>y)) {
	            child.performClick();
	      		return true;
	        }
	    }
	    
	    return false;
	}
	
	
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Tap coordinates are shifted into the front item's coordinates before its children are
		// searched; a tap outside the front rect returns false and does nothing.
		boolean r = (mFrontRect.contains(event.getX(), event.getY()));
		if (r) {
			boolean subStop = false;
			if (mCtrl != null) {
				if (mViewStore != null) {
					// obtainView may create or recycle a view if the selected one is not cached.
					View vw = mViewStore.obtainView(mSelected, mSelected);
					if (vw instanceof ViewGroup) {
						subStop = checkClickableViews((ViewGroup) vw, event.getX() - mFrontRect.left, event.getY() - mFrontRect.top);
					}
				}
				if (!subStop) {
					mCtrl.onClickSelected();
				}
				
			}
		}
		return r; // true ak bol klik vo front rect
	}


	/**
	 * Used only for the layout editor outline in onDraw.
	 */
	Paint mEditPaint = new Paint();
	
	
	
	/**
	 * Set in recalc: where the selected item is drawn, where the farthest visible item is drawn,
	 * and the padded area containing both.
	 */
	protected RectF mFrontRect = new RectF();
	protected RectF mBackRect = new RectF();
	protected RectF mBox = new RectF();
	protected Matrix mFrontRectTranslateMatrix = new Matrix();
	protected Matrix mFrontRectReverseTranslateMatrix = new Matrix();
	
	
	/**
	 * A drag stops any running animation and moves the position by SCROLL_SPEED_MULT times the
	 * finger distance, vertical in portrait and horizontal in landscape. Dragging down or right
	 * raises the position: a 40 px drag with multiplier 0.5 changes mZOffs by 20.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		mIsAutoScroll=false;
		float zsum = 0f;
		if (mMode==MODE.PORTRAIT) {
			float zOld = mZOffs;
			zsum = zOld - (SCROLL_SPEED_MULT*(distanceY));
			mZOffs = zsum;
			zsum = ensureOffsBounds(zsum);
			mZOffs = zsum;
			// When the clamp leaves the position unchanged at either end, nothing is reported or
			// redrawn.
			if (zOld!=zsum) {
				fireMoveStarted(zsum - zOld);
				postInvalidate();
			}
		} else {
			float zOld = mZOffs;
			zsum = zOld - (SCROLL_SPEED_MULT*(distanceX));
			mZOffs = zsum;
			zsum = ensureOffsBounds(zsum);
			mZOffs = zsum;
			if (zOld!=zsum) {
				fireMoveStarted(zsum - zOld);
				postInvalidate();
			}
		}
		
		return true;
		
	}
	
	/**
	 * The Scroller flings from the rounded position, using the velocity component for the current
	 * mode scaled by SCROLL_SPEED_MULT. onDraw then drives it, and stabilize aligns the end point.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final int velocityInt;
		
		int minX ;
		int maxX ;
		int startX;
		if (mMode==MODE.PORTRAIT) {
			velocityInt=Math.round(SCROLL_SPEED_MULT*velocityY);
			// Clamping the extreme ints yields the rounded scroll limits, for example -40 and 930
			// for ten items.
			minX = Math.round(ensureOffsBounds(-Integer.MAX_VALUE));
			maxX = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
			startX=Math.round(mZOffs);
			mScroll.fling(startX,0,velocityInt,0,minX,maxX,0,0);

		} else {
			velocityInt=Math.round(SCROLL_SPEED_MULT*velocityX);
			minX = Math.round(ensureOffsBounds(-Integer.MAX_VALUE));
			maxX = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
			startX=Math.round(mZOffs);
			mScroll.fling(startX,0,velocityInt,0,minX,maxX,0,0);
		}
		mIsAutoScroll=true;
		
		postInvalidate();
		return true;
	}
	
	/**
	 * Example: from position 260 to index 5, delta 240 is more than one item away and takes 1500
	 * ms.
	 */
	protected boolean smoothScrollTo(int index) {
		if (mIsAutoScroll) {
			return false;
		}
		if (index >= mCtrl.getItemCount() || (index<0)) {
			return false;
		}
		int start = Math.round(mZOffs);
		int delta = (int)(index * Z_OFFS_PER_ITEM) - start;
		if (delta!=0) {
			int duration = getAutoScrollInterval(delta);
			
			mScroll.startScroll(start, 0, delta,0,duration);
			mIsAutoScroll = true;
			postInvalidate();
			return true;
		} else {
			// zarovnanie presne na poziciu selected
			mZOffs = mSelected * Z_OFFS_PER_ITEM; 
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		}
	}
	
	/**
	 * More than one item away takes 1500 ms, otherwise 500 ms; a delta of exactly 100 units counts
	 * as one item.
	 */
	protected int getAutoScrollInterval(int delta) {
		int duration;
		if (Math.abs(delta)>Z_OFFS_PER_ITEM) {
			duration = 1500;
		} else {
			duration = 500;
		}
		return duration;
	}
	/**
	 * Animates to mSelected, which onDraw has already set to the nearest item. It is skipped while
	 * an animation is running, and onDraw calls it again when a fling ends between items.
	 */
	protected void stabilize() {
		if (mIsAutoScroll) {
			return;
		}
		final float xAlign = mSelected * Z_OFFS_PER_ITEM;
		final int start = Math.round(mZOffs);
		int delta = (int)xAlign - start;
		if (delta!=0) {
			int duration = getAutoScrollInterval(delta);
			mScroll.startScroll(start, 0, delta,0,duration);
			mIsAutoScroll = true;
			postInvalidate();
		} else {
			mZOffs = mSelected * Z_OFFS_PER_ITEM; 
			mIsAutoScroll = false;
			postInvalidate();
		}
	}

	/**
	 * Clearing mItemParent makes the next onLayout call recalc even if the size is unchanged; the
	 * position resets to the first item.
	 */
	public void setController(QueCoverController ctrl) {
		mCtrl = ctrl;
		mCtrl.mQueCoverFlow = this;
		mItemParent = null;
		requestLayout();
		setSelected(0);
	}

	/**
	 * No range check is made here; onDraw clamps the position to the scroll limits.
	 */
	protected void setSelected(int selected) {
		mSelected = selected;
		mZOffs = selected * Z_OFFS_PER_ITEM;
		postInvalidate();
	}

	/**
	 * Each event goes to the GestureDetector first. A single-finger release or cancel then snaps
	 * to the nearest item, unless a fling started by that release has already set mIsAutoScroll,
	 * in which case stabilize returns at once.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int pointerCount = event.getPointerCount();
		boolean res = mGest.onTouchEvent(event);
		if (pointerCount==1) {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				stabilize();
				break;

			default:
				break;
			}
		}
		return res;
	}

}
