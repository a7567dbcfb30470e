/*
 * Renders item views as a depth-scrolling cover flow. The selected item is drawn full size in a
 * front slot at the bottom-left of a padded box, and the items behind it shrink and fade toward a
 * smaller back slot at the box's right edge. A single float scroll position, mZOffs, counted in
 * Z_OFFS_PER_ITEM units per item, drives the drawing. Drags change it directly, while flings and
 * snaps drive it through a Scroller that onDraw advances frame by frame. Item content comes from a
 * QueCoverController; its views are measured, laid out and rasterized into drawing caches held by
 * a small ViewCache, then drawn as scaled bitmaps. Until setController has been called and a
 * layout pass has run recalc, onDraw draws no items.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import java.util.Iterator;
import java.util.LinkedList;

public class BZVQueCoverFlow extends View implements OnGestureListener {

    protected static final String TAG = "BZVQueCover";

    /**
     * Scroll units per item: mZOffs / Z_OFFS_PER_ITEM is the fractional index of the item at the
     * front, so mZOffs 250 lies halfway between items 2 and 3.
     */
    protected static final float Z_OFFS_PER_ITEM = 100f;
    protected static final boolean DBG = false;

    /**
     * Delay in milliseconds between animation frames, which holds redraws during an auto-scroll to
     * about 50 per second.
     */
    protected static final int MIN_FRAME_INTERVAL = 20;

    /**
     * Chosen in onMeasure: LANDSCAPE when the view is wider than tall, PORTRAIT otherwise; recalc
     * lays out INVALID by centring both slots.
     */
    public static enum MODE { PORTRAIT, LANDSCAPE, INVALID };
    
    /**
     * Keys the controller can override through getFloatAttr and getIntAttr; recalc reads each into
     * the field of the same name, paddings being fractions of the view size and front sizes
     * fractions of the padded box.
     */
    public static enum ATTR {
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
    	FLOAT_SCROLL_SPEED_MULT
    	
    }
    
    public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
    }

    public BZVQueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BZVQueCoverFlow(Context context) {
        this(context, null, 0);
    }
    
    //==== controller deals with contents of item ======
    public static abstract class QueCoverController {
        
        /**
         * Back-reference set by setController; the delegating methods dereference it, so they
         * cannot be used before the controller is attached.
         */
        protected BZVQueCoverFlow mQueCoverFlow;

        public QueCoverController() {

        }

        public int getSelected() {
            return mQueCoverFlow.getSelected();
        }

        public void setSelected(int id) {
            mQueCoverFlow.setSelected(id);
        }

        /**
         * Returns false without moving when an auto-scroll is running, the id is out of range, or
         * the rounded position already equals the target.
         */
        public boolean smoothScrollTo(int id) {
            return mQueCoverFlow.smoothScrollTo(id);
        }


        /**
         * callback only runs on the main thread
         */
        protected void onClickSelected() {

        }

        /**
         * get view item at specified position
         * @param index
         * @param mode
         * @param isSelected
         * @param convertView view to reuse, or null
         * @param parentView correct width and height is set, get to dp conversion with that!
         * @return a new view or the convertView with changed data if possible
         */
        public abstract View getView(int index, MODE mode, boolean isSelected, View convertView, ViewGroup parentView);

        /**
         * callback only runs on the main thread
         */
        public void onSelectionChanged(int index, boolean regained) {
        }

        /**
         * callback only runs on the main thread
         */
        public void onMoveStarted( float moveDelta ) {
        }

        /**
         * Posted so it runs on the UI thread: the cached bitmap for index is dropped and rebuilt
         * on the next draw, but getView is not asked again; nothing happens if index is not
         * cached.
         */
        public void invalidateView( int index ) {
            mQueCoverFlow.post( mQueCoverFlow.new InvalidateTask( index ) );
        }

        public abstract int getItemCount();

        public void invalidate() {
            mQueCoverFlow.postInvalidate();
        }

        /**
         * Like invalidateView, but also re-runs getView with the cached view as convertView, so
         * changed data is rebound before the bitmap is rebuilt.
         */
        public void invalidateViewWithRegain(int index) {
            mQueCoverFlow.post( mQueCoverFlow.new InvalidateTask( index, true) );
        }
        
	    /**
	     * Returns defVal unchanged, so recalc keeps the field's current value; a subclass
	     * overrides it to tune the layout per ATTR key.
	     */
	    public float getFloatAttr(ATTR attr, float defVal) {
	    	return defVal;
	    }
	    
	    public int getIntAttr(ATTR attr, int defVal) {
	    	return defVal;
	    }
    }

    /**
     * Set by onMeasure from the measured aspect ratio; read by recalc and passed to every getView
     * call.
     */
    protected MODE mMode;

    protected int mWidth;
    protected int mHeight;
    protected int mItemWidth;
    protected int mItemHeight;

    protected QueCoverController mCtrl;
    /**
     * Replaced with a fresh, empty cache by each recalc that has a controller; while it is null
     * onDraw draws no items.
     */
    protected ViewCache mViewStore;//id :-> view

    protected int mFirstDrawnOffsetTrans;
    /**
     * Number of items drawn behind the selected one; recalc sets it to MAX_VISIBLE_ITEMS_COUNT -
     * 1.
     */
    protected int mFirstDrawnOffsetStatic;

    /**
     * Index of the front item; onDraw recomputes it from mZOffs each frame by rounding, with
     * exactly half an item rounding down.
     */
    protected int mSelected = 0;

    protected Paint mPaint;
    protected RectF mDrawRect;
    protected Rect mDrawSrcRect;

    protected float mZOffs;//mMinOffs..mMaxOffs

    /**
     * For 5 items this gives 430, and mMinOffs gives -40, so the user can pull 0.3 of an item past
     * the last item and 0.4 before the first until a snap brings it back.
     */
    protected float mMaxOffs;//=(mCtrl.getItemCount()+0.3-1)*Z_OFFS_PER_ITEM
    protected float mMinOffs;//=-0.4*Z_OFFS_PER_ITEM

    /**
     * Screen rectangles of the front and back slots, set by recalc; onDraw interpolates each
     * item's position and size between them.
     */
    protected RectF mFrontRect;
    protected RectF mBackRect;

    /**
     * Padded area of the view that the two slots are fitted into.
     */
    protected RectF mBox;
    
    /**
     * Detached FrameLayout used only as the sizing parent of item views; null marks that recalc
     * must run at the next layout.
     */
    protected FrameLayout mItemParent;
    protected int mItemWidthMeasureSpec;
    protected int mItemHeightMeasureSpec;

    /**
     * Fractions of the view size: 0.005 on the right of a 1000 px wide view trims 5 px.
     */
    protected float PADDING_PORT_LEFT = 0.0f;
    protected float PADDING_PORT_TOP = 0.00f;
    protected float PADDING_PORT_RIGHT = 0.005f;
    protected float PADDING_PORT_BOTTOM = 0.00f;
    
    protected float PADDING_LAND_LEFT = 0.0f;
    protected float PADDING_LAND_TOP = 0.00f;
    protected float PADDING_LAND_RIGHT = 0.005f;
    protected float PADDING_LAND_BOTTOM = 0.00f;
    
    /**
     * Front slot size as a fraction of the padded box.
     */
    protected float FRONT_SIZE_W_PORT = 1.0f;
    protected float FRONT_SIZE_H_PORT = 1.0f;
    protected float FRONT_SIZE_W_LAND = 1.0f;
    protected float FRONT_SIZE_H_LAND = 1.0f;
    protected float BACK_SCALE_PORT = 0.70f; //scale of the back item relative to the front item
    protected float BACK_SCALE_LAND = 0.70f;
    protected float BACK_ALPHA = 0.9f;
    /**
     * Scales drag distance and fling velocity into scroll units; with 0.5 a 100 px horizontal drag
     * moves mZOffs by 0.5*100/2 = 25, a quarter of an item.
     */
    protected float SCROLL_SPEED_MULT = 0.5f;
    
    /**
     * Items visible at once, the front one included; it also sets the depth over which items
     * travel from front to back (fractRest), and twice it bounds the cache size.
     */
    protected int MAX_VISIBLE_ITEMS_COUNT = 1;
    protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;

    protected GestureDetector mGest;
    protected Scroller mScroll;

    /**
     * Signed delta of the last reported move; fireMoveStarted reports again only when the
     * direction changes, and a regained selection resets it to 0.
     */
    protected float mMoveDelta;//at movestart

    {
        mPaint = new Paint();
        mZOffs = 0;
        mDrawRect = new RectF();
        mDrawSrcRect = new Rect();

        mMoveDelta = 0;

        mFrontRect = new RectF();
        mBackRect = new RectF();

        mBox = new RectF();

        mItemParent = null;

        // Instance initializers run after the View constructor, so getContext() is already set
        // when the detector and scroller are created.
        mGest = new GestureDetector( getContext(), this );
        mScroll = new Scroller( getContext() );
    }

    /**
     * Percentage of a dimension, rounded: getPerc(480, 12.5f) gives 60.
     */
    protected static int getPerc( int dim, float perc ) {
        return Math.round( (dim *  perc) / 100.0f );
    }

    /**
     * Same result as the two-argument form; the third argument is not used.
     */
    protected static int getPerc( int dim, float perc, int ignored ) {
        return Math.round( (dim *  perc) / 100.0f );
    }

    /**
     * Clamps a scroll offset into [mMinOffs, mMaxOffs]; onFling passes the int extremes to read
     * the two bounds back.
     */
    protected float ensureOffsBounds( float offs ) {
        if ( offs < mMinOffs ) {
            offs = mMinOffs;
        } else if ( offs > mMaxOffs ) {
            offs = mMaxOffs;
        }

        return offs;
    }

    /**
     * Nothing is posted while the stored delta and the new one share a sign, so a steady drag in
     * one direction reports once; a reversal, or a stored delta of 0, reports again.
     */
    protected synchronized void fireMoveStarted( float moveDelta ) {
        if ( mMoveDelta < 0 && moveDelta < 0 ) {
        	return;
        } else if ( mMoveDelta > 0 && moveDelta > 0 ) {
        	return;
        }
        
        mMoveDelta = moveDelta;
        
        post( new MoveStartedTask( moveDelta ) );
    }

    class MoveStartedTask implements Runnable {

        private float delta;

        public MoveStartedTask( float fdelta ) {
            delta = fdelta;
        }

        /**
         * Posted rather than called inline so the controller runs on the UI thread; any exception
         * it throws is swallowed.
         */
        public void run() {
            try {
                mCtrl.onMoveStarted(delta);
            } catch ( Throwable ex ) {
            }
        }

    }

    /**
     * regained true means the scroll came to rest exactly on an item; it also clears the stored
     * direction so the next move is reported.
     */
    protected synchronized void fireOnSelectionChanded( int pos, boolean regained ) {
        if ( regained ) {
            mMoveDelta = 0;
        }

        post( new SelectionChangedTask( pos, regained ) );
    }

    class SelectionChangedTask implements Runnable {

        private int pos;
        private boolean regained;

        public SelectionChangedTask( int pos, boolean fregained ) {
            this.pos = pos;
            regained = fregained;
        }

        public void run() {
            try {
                mCtrl.onSelectionChanged(pos, regained);
            } catch (Throwable ex) {
            }
        }

    }

    /**
     * Runnable behind invalidateView and invalidateViewWithRegain, posted so the cache is touched
     * on the UI thread.
     */
    class InvalidateTask implements Runnable {

        private int id;
        private boolean regain;

        public InvalidateTask( int id) {
            regain = false;
            this.id = id;
        }

        public InvalidateTask( int id, boolean regain) {
            this.id = id;
            this.regain = regain;
        }

        public void run() {
            try {
                mViewStore.refreshView( id, regain );
            } catch ( Throwable ex ) {

            }
        }

    }
    
    public QueCoverController getController() {
    	return mCtrl;
    }

    /**
     * Pairs a view with the item position it currently shows; the position changes when obtainView
     * recycles the entry.
     */
    class CachedView {
        View view;
        int position;

        CachedView( View aview, int apos ) {
            view = aview;
            position = apos;
        }
    }

    /**
     * Holds at most capacity rendered item views, found by position with a linear scan of the
     * list.
     */
    class ViewCache {

        protected int capacity;

        protected LinkedList<CachedView> cachedViews;

        {
            cachedViews = new LinkedList<CachedView>();
        }

        ViewCache( int acapacity ) {
            capacity = acapacity;
        }

        /**
         * Returns a cached view for position as is, without rebinding it. Otherwise it creates a
         * view while below capacity, or recycles the entry farthest from selected by passing its
         * view to getView as convertView. Either way the view is measured, laid out to
         * mItemParent's bounds and rasterized. With capacity 2, cached positions 3 and 4 and
         * selected 4, asking for 5 recycles the view of 3. Returns null only when capacity is 0.
         */
        public synchronized View obtainView( int selected, int position ) {

            View ret = null;

            Iterator<CachedView> it = cachedViews.iterator();
            while ( it.hasNext() ) {
                CachedView v = it.next();

                if ( v.position == position ) {
                    return v.view;
                }
            }

            if ( cachedViews.size() < capacity ) {
                ret = mCtrl.getView( position, mMode, ( selected == position ), null, mItemParent);

                ret.measure( mItemWidthMeasureSpec, mItemHeightMeasureSpec );
                ret.layout(mItemParent.getLeft(),mItemParent.getTop(),mItemParent.getRight(),mItemParent.getBottom());

                ret.setDrawingCacheBackgroundColor( Color.TRANSPARENT );
                ret.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH );

                ret.buildDrawingCache();

                CachedView el = new CachedView( ret, position );

                cachedViews.add( el );
            } else {
                // reuse the cached view farthest from the selection
                CachedView el = null;
                it = cachedViews.iterator();
                while ( it.hasNext() ) {
                    CachedView v = it.next();

                    // Strict comparison keeps the earliest entry when distances tie.
                    if ( el == null || Math.abs( v.position - selected ) > Math.abs( el.position - selected ) ) {
                        el = v;
                    }
                }


                if ( el != null ) {

                    ret = el.view;

                    // Drops the bitmap of the previous position before the view is rebound and
                    // rasterized again.
                    ret.destroyDrawingCache();
                    ret = mCtrl.getView( position, mMode, ( selected == position ), ret, mItemParent);
                    el.view = ret;

                    ret.measure( mItemWidthMeasureSpec, mItemHeightMeasureSpec );

                    ret.layout(mItemParent.getLeft(),mItemParent.getTop(),mItemParent.getRight(),mItemParent.getBottom());

                    ret.setDrawingCacheBackgroundColor( Color.TRANSPARENT );
                    ret.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH );

                    ret.buildDrawingCache();

                    el.position = position;                    
                }
            }

            return ret;
        }

        /**
         * Drops the bitmap for position so onDraw rebuilds it from the view's current state; with
         * regain the controller first rebinds the view. Positions not in the cache are ignored.
         */
        public synchronized void refreshView( int position, boolean regain ) {
            Iterator<CachedView> it = cachedViews.iterator();
            while ( it.hasNext() ) {
                CachedView v = it.next();

                if ( v.position == position ) {
                    v.view.destroyDrawingCache();

                    // Unlike obtainView, this does not rebuild the drawing cache; onDraw rebuilds
                    // it when it finds none.
                    if ( regain ) {
                        View ret = mCtrl.getView( position, mMode, ( mSelected == position ), v.view, mItemParent);
                        ret.measure( mItemWidthMeasureSpec, mItemHeightMeasureSpec );
                        ret.layout(mItemParent.getLeft(),mItemParent.getTop(),mItemParent.getRight(),mItemParent.getBottom());
                        v.view = ret;
                    }

                    postInvalidate();
                    return;
                }
            }
        }

    }

    protected int getSelected() {
        return mSelected;
    }

    //schedules the next animation frame
    protected void postNextAnimRedraw() {
        // Keeps an auto-scroll animating: each onDraw that finds the Scroller still moving asks
        // for one more frame.
        postInvalidateDelayed( MIN_FRAME_INTERVAL );
    }

    /**
     * Each frame advances any auto-scroll, rounds mZOffs to the selected index, then paints from
     * the deepest drawn item forward to the selected one, so nearer items cover farther ones.
     */
    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw(canvas);

        // No cache yet, because there is no controller or no layout: only the layout editor gets
        // outline rectangles.
        if ( mViewStore == null ) {
            if ( isInEditMode() ) {
                Paint p = new Paint();
                p.setStyle( Paint.Style.STROKE );
                p.setStrokeWidth( 3 );
                p.setColor( Color.GREEN );

                canvas.drawRect( mBox, p );

                p.setStrokeWidth( 2 );
                p.setColor( Color.BLUE );
                canvas.drawRect( mBackRect, p );

                p.setColor( Color.RED );
                canvas.drawRect( mFrontRect, p );
            }

            return;
        }

        // True when resting exactly on an item; mZOffs -40 leaves -40 here and is not stable.
        boolean stable = floatsEqual( mZOffs % Z_OFFS_PER_ITEM, 0 );
        
        if ( mIsAutoScroll ) {
        	

            // computeScrollOffset must run before getCurrX so the Scroller's position reflects the
            // current time.
            boolean scrolling = mScroll.computeScrollOffset();
           
        	if(scrolling)
            {
              postNextAnimRedraw();
            }
            mZOffs = mScroll.getCurrX();

            mZOffs = ensureOffsBounds( mZOffs );
            stable = floatsEqual( mZOffs % Z_OFFS_PER_ITEM, 0 );

           
            
            // A fling or snap that ends on an item reports the selection as regained; otherwise
            // stabilize starts a snap to the current mSelected.
            if ( mScroll.isFinished() ) {
                mIsAutoScroll = false;

               if ( stable ) {
                    fireOnSelectionChanded( mSelected, stable );
                } else {
                    stabilize();
                }
              }
        }

        mZOffs = ensureOffsBounds( mZOffs );

        // Rounds to the nearest item, with half rounding down: mZOffs 150 gives 1, 151 gives 2,
        // and -40 gives floor -1 plus 1 = 0.
        float relDiv = mZOffs / Z_OFFS_PER_ITEM;
                
        float wholePart = (float)Math.floor( relDiv );

        float fract = relDiv - wholePart;

        int newSel = (int)( wholePart + (fract > 0.5?1:0) );

        // Depth over which an item moves from the front slot to the back slot in the
        // interpolations below.
        float fractRest = Z_OFFS_PER_ITEM*MAX_VISIBLE_ITEMS_COUNT;

        // Reported before mSelected is updated; regained is true only when this frame rests
        // exactly on the item.
        if ( mSelected != newSel ) {
            fireOnSelectionChanded( newSel, stable );
        }

        mSelected = newSel;

        if ( mSelected < 0 ) {//this one is only for the onselchanged call, because of 0.5 this one isnt called properly
            mSelected = 0;
        }

        // Deepest index drawn: mFirstDrawnOffsetStatic items behind the selection, capped at the
        // last item.
        int maxDrawnIndex = Math.min( newSel + mFirstDrawnOffsetStatic, mCtrl.getItemCount()-1 );

        // Back to front, so the selected item is painted last and on top.
        for ( int idrawIndex = maxDrawnIndex ; idrawIndex >= newSel ; idrawIndex-- ) {

            View v = mViewStore.obtainView( mSelected, idrawIndex );


            if ( v == null ) {
                continue;
            }

            float baseRel = idrawIndex * Z_OFFS_PER_ITEM;

            // base = baseRel - mZOffs is 0 for the item at the front (alpha 255) and fractRest for
            // one at the back (255*BACK_ALPHA); for a selected item being scrolled past, base is
            // negative and the result exceeds 255.
            int alphaF = Math.round( interpolation( baseRel - mZOffs, fractRest, 255, 255 * BACK_ALPHA ) );

            // Fades in the farthest drawn item, from 0 at fract 0.5 up to 255*BACK_ALPHA as fract
            // nears 1.
            if ( ( idrawIndex == maxDrawnIndex && maxDrawnIndex - newSel >= MAX_VISIBLE_ITEMS_COUNT && fract >= 0.5 ) ) {//this should only have effect  on MAX_VISIBLE > 1x, it make items which will move in
                float fractDelta = fract-0.5f;

                alphaF = Math.round( (fractDelta /0.5f) * (255 * BACK_ALPHA) );
            } else if ( idrawIndex == newSel && alphaF > 255 ) {

                // Selected item moving past the front: with one visible item, mZOffs 130 gives
                // base -30 and alpha about 263, which is replaced by 255*(0.5-0.3)/0.5 = 102,
                // falling to 0 at fract 0.5 where the selection switches.
                alphaF = Math.round( interpolation( fract, 0.5f, 255, 0 ) );
            }

            mPaint.setAlpha( alphaF );

            // Scale relative to the front slot: 1 at the front, BACK_SCALE at depth fractRest;
            // base 50 with fractRest 100 and 0.7 gives 0.85, and a negative base enlarges the item
            // as it passes.
            float zoom = interpolation( baseRel - mZOffs, fractRest, 1, 
            		mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);

            // The top-left corner moves linearly from the front slot's corner to the back slot's
            // corner.
            float tleft = interpolation( baseRel - mZOffs, fractRest, mFrontRect.left, mBackRect.left );
            float ttop = interpolation( baseRel - mZOffs, fractRest, mFrontRect.top, mBackRect.top );

            // Only the width and height of this scaled copy matter; offsetTo then places it at the
            // interpolated corner.
            mDrawRect.set( mFrontRect );
            mDrawRect.left *= zoom;
            mDrawRect.top *= zoom;
            mDrawRect.right *= zoom;
            mDrawRect.bottom *= zoom;

            mDrawRect.offsetTo(tleft, ttop);

            // Rebuilds a bitmap that refreshView dropped or that was recycled.
            if ( v.getDrawingCache() == null || v.getDrawingCache().isRecycled() ) {
                v.buildDrawingCache();
            }

            Bitmap b = v.getDrawingCache();

            mDrawSrcRect.set( 0, 0, b.getWidth(), b.getHeight() );
            
            // The whole cached bitmap is stretched into mDrawRect, using the alpha set on mPaint.
            canvas.drawBitmap(v.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
        }
    }

    /**
     * Returning true lets the GestureDetector go on to report scrolls, flings and taps for this
     * gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Same mapping as onScroll, so leftward or downward motion advances to higher indices: a
        // fling left at 2000 px/s gives 0.5*(0+2000)/2 = 500 units per second.
        int velocity = Math.round( ( SCROLL_SPEED_MULT * ( velocityY - velocityX ) ) / 2.0f );
        
        // Reads back mMinOffs and mMaxOffs as the fling limits.
        float minX = ensureOffsBounds(Integer.MIN_VALUE);
        float maxX = ensureOffsBounds(Integer.MAX_VALUE);

        int minInt = Math.round(minX);
        int maxInt = Math.round(maxX);

        // Only the x axis of the Scroller is used; onDraw copies getCurrX into mZOffs.
        mScroll.fling( Math.round(mZOffs), 0, velocity, 0, minInt, maxInt, 0, 0 );
        mIsAutoScroll = true;
        postInvalidate();
        return true;
    }


    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    /**
     * Drags move mZOffs directly and cancel any running auto-scroll. distanceX is the previous x
     * minus the current x, so dragging left by 40 px adds 0.5*40/2 = 10. Only a change that
     * survives clamping reports a move and redraws.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mIsAutoScroll = false;

        float toffs = mZOffs;

        mZOffs = ( SCROLL_SPEED_MULT * ( distanceX - distanceY ) ) / 2.0f;
        mZOffs+=toffs;

        //ensure we we got the right value in z offs, to prevent our base offset from exceeding our minfoff/maxoff based on this event
        mZOffs = ensureOffsBounds( mZOffs );

        if ( toffs != mZOffs ) {
            fireMoveStarted( mZOffs-toffs );

            postInvalidate();
        }


        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {


        // A tap inside the front slot counts as a click on the selected item; taps elsewhere are
        // not consumed.
        if ( mFrontRect.contains(e.getX(), e.getY()) ) {
            if ( mCtrl != null ) {
                mCtrl.onClickSelected();
            }


            return true;
        }

        return false;
    }

    /**
     * The detector runs first, so a fling on ACTION_UP sets mIsAutoScroll before stabilize, which
     * then leaves the fling alone; a plain release snaps to the nearest item.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean lret = mGest.onTouchEvent(event);

        int act = event.getActionMasked();

        if ( event.getPointerCount() == 1 ) {

            if ( act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_OUTSIDE ) {

                stabilize();
            }
        }

        return lret;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // recalc is skipped only when the bounds are unchanged and a recalc has already run;
        // setController nulls mItemParent to force it.
        if ( !changed ) {
            if ( mItemParent != null ) {
                return;
            }
        }

        recalc();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();


        // Square views count as portrait.
        if ( mWidth > mHeight ) {
            mMode = MODE.LANDSCAPE;
        } else {
            mMode = MODE.PORTRAIT;
        }
    }

    /**
     * Re-reads every ATTR from the controller, using the current field as default, then recomputes
     * the scroll bounds, replaces the view cache and fits the front and back slots into the padded
     * box for the current mode. Without a controller, only the geometry is recomputed.
     */
    protected void recalc() {

        if ( mCtrl != null ) {
        	
            PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
            PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP,PADDING_PORT_TOP);
            PADDING_PORT_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT,PADDING_PORT_RIGHT);
            PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM,PADDING_PORT_BOTTOM);
            
            PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
            PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP,PADDING_LAND_TOP);
            PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT,PADDING_LAND_RIGHT);
            PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM,PADDING_LAND_BOTTOM);
            
            FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT,FRONT_SIZE_W_PORT);
            FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT,FRONT_SIZE_H_PORT);
            FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND,FRONT_SIZE_W_LAND);
            FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND,FRONT_SIZE_H_LAND);
            
            BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
            BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
            
            BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA,BACK_ALPHA);
            SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT,SCROLL_SPEED_MULT);
            
            
            MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT,MAX_VISIBLE_ITEMS_COUNT);
            MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT,MAX_VISIBLE_NAV_ITEMS_COUNT);
            
            mMaxOffs = ( mCtrl.getItemCount() + 0.30f - 1 ) * Z_OFFS_PER_ITEM;
            mMinOffs = -0.4f * Z_OFFS_PER_ITEM;

            // Twice the visible count, but no more than the item count: 1 visible item out of 10
            // gives 2 views.
            int capacity = Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount() );

            mViewStore = new ViewCache( capacity );
            mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
            mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
            
        }

        mItemParent = new FrameLayout( getContext() );

        switch ( mMode ) {
            case PORTRAIT:
                mBox.left = mWidth * PADDING_PORT_LEFT;
                mBox.right = mWidth * (1-PADDING_PORT_RIGHT);
                mBox.top = mHeight * PADDING_PORT_TOP;
                mBox.bottom = mHeight * (1-PADDING_PORT_BOTTOM);

                mItemWidth = Math.round( mBox.width()*FRONT_SIZE_W_PORT );
                mItemHeight = Math.round( mBox.height()*FRONT_SIZE_H_PORT );

                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);


                // Scaled about the origin, so only its size matters before offsetTo.
                mBackRect.left *= BACK_SCALE_PORT;
                mBackRect.top *= BACK_SCALE_PORT;
                mBackRect.right *= BACK_SCALE_PORT;
                mBackRect.bottom *= BACK_SCALE_PORT;

                // The front slot sits at the box's bottom-left; the back slot is flush with the
                // right edge and lowered by 30% of the height difference.
                mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());

                mBackRect.offsetTo( mBox.right-mBackRect.width(), mBox.top + (mFrontRect.height()-mBackRect.height())*0.3f );

                break;
            case LANDSCAPE:
                mBox.left = mWidth * PADDING_LAND_LEFT;
                mBox.right = mWidth * (1-PADDING_LAND_RIGHT);
                mBox.top = mHeight * PADDING_LAND_TOP;
                mBox.bottom = mHeight * (1-PADDING_LAND_BOTTOM);

                mItemWidth = Math.round( mBox.width()*FRONT_SIZE_W_LAND );
                mItemHeight = Math.round( mBox.height()*FRONT_SIZE_H_LAND );

                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);


                mBackRect.left *= BACK_SCALE_LAND;
                mBackRect.top *= BACK_SCALE_LAND;
                mBackRect.right *= BACK_SCALE_LAND;
                mBackRect.bottom *= BACK_SCALE_LAND;

                // In a 1000x600 landscape view with default padding the box is 995x600, so the
                // front slot is 995x600 at 0,0 and the back slot is 696.5x420 at 298.5,54.
                mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());

                mBackRect.offsetTo( mBox.right-mBackRect.width(), mBox.top + (mFrontRect.height()-mBackRect.height())*0.3f );

                break;
            case INVALID:
            	
            	
            	
            	
                mBox.left = mWidth * PADDING_PORT_LEFT;
                mBox.right = mWidth * (1-PADDING_PORT_RIGHT);
                mBox.top = mHeight * PADDING_PORT_TOP;
                mBox.bottom = mHeight * (1-PADDING_PORT_BOTTOM);

                mItemWidth = Math.round( mBox.width()*FRONT_SIZE_W_PORT );
                mItemHeight = Math.round( mBox.height()*FRONT_SIZE_H_PORT );

                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);


                mBackRect.left *= BACK_SCALE_PORT;
                mBackRect.top *= BACK_SCALE_PORT;
                mBackRect.right *= BACK_SCALE_PORT;
                mBackRect.bottom *= BACK_SCALE_PORT;

                // Uses the portrait parameters, but centres both slots horizontally, with the back
                // slot at the box top.
                mFrontRect.offsetTo(mBox.left + (mBox.width()-mFrontRect.width())/2, mBox.bottom - mFrontRect.height());

                mBackRect.offsetTo( mBox.left + (mBox.width()-mBackRect.width())/2, mBox.top );
                
                break;
            default:
                throw new IllegalStateException();
        }
        
        // AT_MOST lets item views be smaller than the front slot.
        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
        mItemParent.measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
        // mItemParent is centred in the view; item views are laid out to its bounds, so each
        // renders at item size before its bitmap is scaled.
        int imleft = ( ( mWidth-mItemWidth)/2 );
        int imtop = ( (mHeight-mItemHeight)/2 );

        mItemParent.layout(imleft,imtop,imleft+mItemWidth,imtop+mItemHeight);
    }

    /**
     * Links the controller back to this view, forces a recalc at the next layout, and jumps to
     * item 0.
     */
    public void setController(QueCoverController ctrl) {
        this.mCtrl = ctrl;
        
        ctrl.mQueCoverFlow = this;
        mItemParent = null;
        requestLayout();
        this.setSelected(0);        
    }

    /**
     * Jumps without animation. Because mSelected is set along with mZOffs, the next onDraw finds
     * no change and posts no onSelectionChanged, unless a running auto-scroll overwrites mZOffs
     * first.
     */
    protected void setSelected( int id ) {
        mSelected = id;         
        mZOffs = mSelected * Z_OFFS_PER_ITEM;
        postInvalidate();
    }

    /**
     * Snap duration in milliseconds: 500 for up to one item (100 units), 1500 for anything
     * farther.
     */
    protected int getAutoScrollInterval( int len ) {
        if ( Math.abs(len) <= Z_OFFS_PER_ITEM ) {            
            return 500;
        }

        return 1500;
    }

    /**
     * True while the Scroller drives mZOffs; onDraw clears it when the Scroller finishes, and
     * onScroll clears it when a drag starts.
     */
    protected boolean mIsAutoScroll;

    /**
     * Animates from the rounded position to id and reports the move: from mZOffs 100 to id 3 it
     * scrolls 200 units over 1500 ms. When the rounded position already equals the target, mZOffs
     * is reset to mSelected's exact offset and false is returned.
     */
    protected boolean smoothScrollTo( int id ) {
        if ( mIsAutoScroll ) {
            return false;
        }

        if ( id >= mCtrl.getItemCount() || id < 0 ) {
            return false;
        }

        int newPos = (int)(id * Z_OFFS_PER_ITEM);

        int rnd = Math.round(mZOffs);
        newPos = newPos - rnd;

        if ( newPos == 0 ) {
            mZOffs = mSelected * Z_OFFS_PER_ITEM;

            mIsAutoScroll = false;
            postInvalidate();
            return false;
        }

        mScroll.startScroll( rnd, 0, newPos, 0, getAutoScrollInterval(newPos) );

        mIsAutoScroll = true;
        fireMoveStarted( newPos );
        postInvalidate();

        return true;
    }

    /**
     * Snaps mZOffs to the selected item's exact offset unless an auto-scroll is already running:
     * mZOffs 130 with mSelected 1 scrolls -30 units over 500 ms. Unlike smoothScrollTo, it reports
     * no move start.
     */
    protected void stabilize() {

        if ( mIsAutoScroll ) {
            return;
        }

        int newSel = (int)(mSelected * Z_OFFS_PER_ITEM);
        int rnd = Math.round(mZOffs);

        newSel = newSel - rnd;

        if ( newSel == 0 ) {
            mZOffs = mSelected * Z_OFFS_PER_ITEM;

            mIsAutoScroll = false;
            postInvalidate();
            return;
        }

        mScroll.startScroll( rnd, 0, newSel, 0, getAutoScrollInterval(newSel) );

        mIsAutoScroll = true;
        
        postInvalidate();
        
        return;
    }

    /**
     * Linear map that gives frontPara at base 0 and backPara at base fract, extrapolating outside
     * that range: interpolation(25, 100, 1, 0.7) = 0.7 + 0.3*75/100 = 0.925. A fract of 0 divides
     * by zero.
     */
    protected float interpolation( float base, float fract, float frontPara, float backPara ) {
        float iporate = frontPara - backPara;

        iporate *= (fract - base);
        iporate /= fract;

        iporate+=backPara;

        return iporate;
    }

    /**
     * The 0.001 tolerance absorbs float error from the modulo in onDraw.
     */
    private boolean floatsEqual( float f1, float f2 ) {
        return Math.abs( f1-f2 ) < 0.001f;
    }
}
