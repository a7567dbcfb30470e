/*
 * Draws a stack of item views as bitmaps: the selected item sits full size in a front rectangle,
 * and each item behind it shrinks, fades and moves toward a back rectangle. A single offset,
 * mZOffs, holds the scroll position at 100 units per item. Drags change it directly, flings and
 * snap-backs run it through a Scroller, and onDraw reads it to choose the selected index and place
 * each item. A controller supplies the views, the item count and attribute overrides, and it
 * receives move, selection and click callbacks posted to the UI thread. The order of setup is
 * fixed: setController requests layout, onMeasure picks the mode, and onLayout calls recalc to
 * build the geometry and the view cache; until then onDraw draws nothing.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Cover flow.
 */
public class QueCoverFlow extends View implements GestureDetector.OnGestureListener {

    /**
     * Adapter for the cover flow. setController fills mQueCoverFlow, so the helper methods here
     * that call into the view need that call first.
     */
    public static abstract class QueCoverController {
        protected QueCoverFlow mQueCoverFlow;
        /**
         * Invoked for retrieve child views, same as {@link ListAdapter#getView(int, View, ViewGroup)}
         * @param position position of the view
         * @param mode current screen mode, may be {@link MODE#LANDSCAPE} or {@link MODE#PORTRAIT}
         * @param selected the view to be shown currently selected, so the view may need redraw in different.
         * @param convertView if we can recycle. 'null' indicates there is no recycable view to reuse.
         * @param parent see {@link ListAdapter#getView(int, View, ViewGroup)}
         * @return
         */
        public abstract View getView(int position, MODE mode, boolean selected, View convertView, ViewGroup parent);
        /**
         * recalc reads this to set the scroll limits and the cache capacity, and onDraw reads it
         * to cap the index of the farthest item it draws.
         */
        public abstract int getItemCount();
        
        public int getSelected(){
            return mQueCoverFlow.getSelected();
        }
        public void setSelected(int position){
            mQueCoverFlow.setSelected(position);
        }
        public boolean smoothScrollTo(int position){
            return mQueCoverFlow.smoothScrollTo(position);
        }
        public void invalidate(){
            // postInvalidate is used, so this may be called off the UI thread.
            mQueCoverFlow.postInvalidate();
        }
        /**
         * Ask view for redraw; its drawing cache is dropped and rebuilt on the next draw.
         * @param position never mind if passed an invalidate position number, and then nothing happen.
         */
        public void invalidateView(int position) {
            // The refresh is posted so it runs on the UI thread. A position that has no cached
            // view matches no entry, and nothing happens.
            mQueCoverFlow.post(mQueCoverFlow.new RefreshRunnable(position));
        }
        /**
         * Request {@link #invalidateView(int)} but also renew by calling {@link #getView(int, MODE, boolean, View, ViewGroup)}.
         * @param position
         */
        public void invalidateViewWithRegain(int position) {
            // With regain set, getView is called again with the cached view passed as convertView,
            // and the result is measured and laid out before the next draw.
            mQueCoverFlow.post(mQueCoverFlow.new RefreshRunnable(position, true));
        }
        
        // override to change attrs
        public float getFloatAttr(ATTR attr, float orig){
            // recalc passes each field's current value as orig, so returning orig keeps that value
            // and returning another number replaces it.
            return orig;
        }
        public int getIntAttr(ATTR attr, int orig){
            return orig;
        }

        /**
         * Override to handle click on currently selected view.
         */
        protected void onClickSelected() {
        }

        /**
         * Override to be notified when a move (scrolling) occurring.
         * 
         * @param delta
         *            positive value mean scrolled to the next, negative value mean
         *            scrolled to the last (previous).
         */
        public void onMoveStarted(float delta) {
        }

        /**
         * @param position selected view's position
         * @param stabilized true mean no scrolling.
         */
        public void onSelectionChanged(int position, boolean stabilized) {
        }
    }

    /**
     * Posted by invalidateView and invalidateViewWithRegain to run ViewStore.refreshView on the UI
     * thread.
     */
    class RefreshRunnable implements Runnable {
        private int index;
        private boolean regain = false;

        public RefreshRunnable(int index) {
            this.index = index;
        }

        public RefreshRunnable(int index, boolean regain) {
            this.index = index;
            this.regain = regain;
        }

        @Override
        public void run() {
            // Any Throwable from the refresh, including one thrown by the controller's getView, is
            // discarded here.
            try {
                mViewStore.refreshView(index, regain);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * onMeasure picks LANDSCAPE when the view is wider than tall; a square or taller view is
     * PORTRAIT.
     */
    public static enum MODE {
        PORTRAIT, LANDSCAPE,
    }
    
    /**
     * Keys that recalc hands to the controller, each tied to the field of the same name; FLOAT_
     * keys go through getFloatAttr and INT_ keys through getIntAttr.
     */
    public static enum ATTR{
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
     * Returns the given percentage of a value.
     * 
     * @param val
     * @param expectPerc
     *            percentage, 100 -> 100% . 80 -> 80% .
     * @return
     */
    protected static int getPerc(int val, float expectPerc) {
        // Example: val 200 and expectPerc 80 give 200 * 80 / 100 = 160.
        return Math.round(val * expectPerc / 100.0f);
    }

    /**
     * Same as {@link #getPerc(int, float)}; the last argument is not used.
     */
    protected static int getPerc(int width, float widthPercentage, int increment) {
        return Math.round(width * widthPercentage / 100.0f);
    }

    /**
     * Bounded cache of item views keyed by item position, each holding a prebuilt drawing cache.
     * Its methods are synchronized on the store.
     */
    class ViewStore {
        class CachedView {
            View view;
            int position;

            CachedView(View view, int position) {
                this.view = view;
                this.position = position;
            }
        }

        protected LinkedList<CachedView> views = new LinkedList<CachedView>();
        protected int capacity;

        ViewStore(int capcity) {
            this.capacity = capcity;
        }

        /**
         * Returns the cached view for position if there is one. Otherwise it creates a view while
         * under capacity, or rebinds the entry farthest from currentCenter. Example: with capacity
         * 8, cached positions 0 to 7, center 5 and a request for 9, position 0 is farthest
         * (distance 5) and is reused. A tie keeps the first entry met, because the comparison is
         * strict.
         */
        public synchronized View obtainView(int currentCenter, int position) {
            View view;
            for (CachedView cachedView : views) {
                if (cachedView.position == position)
                    return cachedView.view;
            }

            // Each new view is measured with the AT_MOST item specs, laid out to mItemParent's
            // bounds so it takes the item size, and given a transparent drawing cache that onDraw
            // will draw.
            if (views.size() < capacity) { // use new
                view = mCtrl.getView(position, mMode, currentCenter == position, null, mItemParent);
                view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                        mItemParent.getBottom());

                view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                view.buildDrawingCache();

                CachedView cv = new CachedView(view, position);
                views.add(cv);
            } else { // use old
                CachedView farestView = null;
                for (CachedView v : views) {
                    if (farestView == null) {
                        farestView = v;
                    } else if ((Math.abs(v.position - currentCenter) > Math.abs(farestView.position - currentCenter))) {
                        farestView = v;
                    }
                }
                // farestView stays null only when the list is empty, that is when capacity is 0
                // (no items). onDraw then skips the null.
                if (farestView == null) {
                    return null;
                } else {
                    // The old bitmap is dropped before the view is rebound, so a stale image of
                    // the old position is never drawn.
                    farestView.view.destroyDrawingCache();
                    view = mCtrl.getView(position, mMode, currentCenter == position, farestView.view, mItemParent);
                    farestView.view = view;
                    view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                    view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                            mItemParent.getBottom());

                    view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                    view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
                    view.buildDrawingCache();

                    // The position is changed last, so the entry is keyed by the new item only
                    // after its view and cache are ready.
                    farestView.position = position;
                }
            }
            return view;
        }

        /**
         * Dropping the cache makes onDraw rebuild it on the next frame. Without regain the view
         * keeps its old binding and layout; with regain the selected flag comes from mSelected.
         */
        public synchronized void refreshView(int position, boolean regain) {
            for (CachedView cachedView : views) {
                if (cachedView.position == position) {
                    cachedView.view.destroyDrawingCache();
                    if (regain) {
                        cachedView.view = mCtrl.getView(position, mMode, mSelected == position, cachedView.view, mItemParent);
                        cachedView.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                        cachedView.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                                mItemParent.getBottom());
                    }
                    postInvalidate();
                    return;
                }
            }
        }
    }

    /**
     * mZOffs divided by this gives a fractional item index: 250 is halfway between items 2 and 3.
     */
    protected static final float Z_OFFS_PER_ITEM = 100;
    protected static final boolean DBG = false;
    protected static final String TAG = "QueCover";

    /**
     * Delay in ms between animation frames, used by postNextAnimRedraw.
     */
    protected static final int MIN_FRAME_INTERVAL = 20; // ms

    /**
     * Parent passed to getView and whose bounds every item view is laid out to; it is never
     * attached to a window. null means recalc must run again, which onLayout checks.
     */
    protected FrameLayout mItemParent = null;
    protected int mItemWidthMeasureSpec;
    protected int mItemHeightMeasureSpec;

    /**
     * Equals MAX_VISIBLE_ITEMS_COUNT - 1, the number of items drawn behind the selected one. Here
     * mFirstDrawnOffsetTrans only seeds it.
     */
    protected int mFirstDrawnOffsetStatic;
    protected int mFirstDrawnOffsetTrans;
    /**
     * Index nearest to mZOffs, rewritten on each draw. stabilize snaps toward it.
     */
    protected int mSelected = 0;
    protected QueCoverController mCtrl;
    protected MODE mMode;
    protected GestureDetector mGest;
    protected int mHeight;
    protected int mWidth;
    protected ViewStore mViewStore;

    protected RectF mDrawRect = new RectF();
    protected Rect mDrawSrcRect = new Rect();
    /**
     * Paint, usually use for alpha change when drawing the items.
     */
    protected Paint mPaint = new Paint();
    /**
     * 0 puts item 0 at the front. It is clamped to [mMinOffs, mMaxOffs] by ensureOffsBounds.
     */
    protected float mZOffs = 0; // 100 offs = 1 item
    /**
     * Set by recalc to -40 and (count - 0.7) * 100, allowing 0.4 item of overscroll before the
     * first item and 0.3 past the last. Example: 5 items give a maximum of 430.
     */
    protected float mMinOffs;
    protected float mMaxOffs;
    /**
     * Signed step last reported to onMoveStarted. It is reset to 0 when a stable selection is
     * reported, so the next move in either direction is reported again.
     */
    protected float mMoveDelta = 0;
    /**
     * The front rect holds the selected item, and the back rect holds the item
     * MAX_VISIBLE_ITEMS_COUNT - 1 places behind. mBox is the padded area both are placed in.
     */
    protected RectF mFrontRect = new RectF();
    protected RectF mBackRect = new RectF();
    protected RectF mBox = new RectF();
    protected Scroller mScroll;
    /**
     * True while mScroll drives mZOffs. Dragging clears it, and onDraw clears it when the scroller
     * finishes.
     */
    protected boolean mIsAutoScroll;
    protected int mItemWidth;
    protected int mItemHeight;
    
    //scroll and image dimensions attributes
    protected float PADDING_PORT_LEFT = 0.15f;
    /**
     * Padding fractions of the view's width or height: 0.15 of a 1000 px width is 150 px.
     */
    protected float PADDING_PORT_TOP = 0.1f;
    protected float PADDING_PORT_RIGHT = 0.15f;
    protected float PADDING_PORT_BOTTOM = 0.12f;
    protected float PADDING_LAND_LEFT = 0.15f;
    protected float PADDING_LAND_TOP = 0.05f;
    protected float PADDING_LAND_RIGHT = 0.1f;
    protected float PADDING_LAND_BOTTOM = 0.05f;
    
    /**
     * Front item size as fractions of mBox's width and height.
     */
    protected float FRONT_SIZE_W_PORT = 1.00f;
    protected float FRONT_SIZE_H_PORT = 0.8f;
    protected float FRONT_SIZE_W_LAND = 0.85f;
    protected float FRONT_SIZE_H_LAND = 0.9f;
    protected float BACK_SCALE_PORT = 0.6f; // back size in percentage of front
    protected float BACK_SCALE_LAND = 0.4f; // back size in percentage of front
    protected float BACK_ALPHA = 0.9f;
    /**
     * Offset units per pixel of drag, and the factor applied to fling velocity.
     */
    protected float SCROLL_SPEED_MULT = 0.5f; //scroll 1 pixel will move offs scrollSpeedMult
    protected int MAX_VISIBLE_ITEMS_COUNT = 4; //max visible = 4 default
    protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20; //nav to max visible = 20 default


    /**
     * The GestureDetector is only made outside the layout editor's preview mode.
     */
    public QueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            mGest = new GestureDetector(getContext(), this);
        }
        mScroll = new Scroller(getContext());
    }

    public QueCoverFlow(Context context) {
        this(context, null);
    }

    public QueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Duration in ms: 500 for a move of at most one item, else 1500. Example: distance -100 gives
     * 500, and 180 gives 1500.
     */
    protected int getAutoScrollInterval(int distance){
        if (Math.abs(distance) <= Z_OFFS_PER_ITEM){
            return 500;
        }else{
            return 1500;
        }
    }
    /**
     * Default is {@link ViewStore}
     * 
     * @param capcity
     *            {@link ViewStore#ViewStore(int)}'s param
     * @return
     */
    protected ViewStore createViewStore(int capcity) {
        // Subclasses may override this to supply their own store; recalc calls it on each
        // recalculation.
        return new ViewStore(capcity);
    }

    /**
     * Clamps to the limits recalc set. Before recalc runs, both limits are 0.
     */
    protected float ensureOffsBounds(float offs) {
        if (offs < mMinOffs)
            return mMinOffs;
        else if (offs > mMaxOffs)
            return mMaxOffs;
        else
            return offs;
    }

    protected synchronized void fireMoveStarted(float delta) {
        // only notify when the direction changes
        if (mMoveDelta < 0 && delta < 0)
            return;
        // Example: steps +3, +5, -2 report +3 and -2 only. Because mMoveDelta starts at 0, the
        // first move is always reported.
        if (mMoveDelta > 0 && delta > 0)
            return;
        mMoveDelta = delta;
        // Posted, so the controller is called on the UI thread after this frame's work.
        this.post(new MoveRunnable(delta));
    }

    /**
     * @see QueCoverController#onSelectionChanged(int, boolean)
     * @param index
     * @param stabilized
     */
    protected synchronized void fireOnSelectionChanded(int index, boolean stabilized) {
        // A stable selection clears mMoveDelta, so fireMoveStarted reports the next move in either
        // direction.
        if (stabilized) {
            mMoveDelta = 0;
        }
        this.post(new SelectionRunnable(index, stabilized));
    }

    // event handlers
    /**
     * For cover moving; delta >0 indicates to the next, <0 indicates to the last (previous).
     */
    class MoveRunnable implements Runnable {
        /**
         * Calls onMoveStarted on the UI thread and discards any Throwable it throws.
         */
        private float delta;

        public MoveRunnable(float delta) {
            this.delta = delta;
        }

        @Override
        public void run() {
            try {
                mCtrl.onMoveStarted(delta);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * For selection changes.
     */
    class SelectionRunnable implements Runnable {
        /**
         * Calls onSelectionChanged on the UI thread and discards any Throwable it throws.
         */
        private int index;
        private boolean stabilized;

        public SelectionRunnable(int index, boolean stabilized) {
            this.index = index;
            this.stabilized = stabilized;
        }

        @Override
        public void run() {
            try {
                mCtrl.onSelectionChanged(index, stabilized);
            } catch (Throwable e) {
            }
        }
    }

    // getters , setters

    public QueCoverController getController() {
        return this.mCtrl;
    }

    /**
     * Get current selected
     * 
     * @return
     */
    protected int getSelected() {
        // This is the index chosen by the latest draw, or set by setSelected.
        return mSelected;
    }

    // override methods

    @Override
    protected void onDraw(Canvas canvas) {
        // When mViewStore is null, recalc has not run. Only in the layout editor are the box, back
        // and front outlines stroked.
        super.onDraw(canvas);

        if (mViewStore == null) { // not prepared
            if (isInEditMode()) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                
                // box
                paint.setColor(Color.GREEN);
                canvas.drawRect(mBox, paint);

                // back
                paint.setStrokeWidth(2);
                paint.setColor(Color.BLUE);
                canvas.drawRect(mBackRect, paint);

                //front
                paint.setColor(Color.RED);
                canvas.drawRect(mFrontRect, paint);
            }
            return;
        }

        // Stable means mZOffs lies exactly on an item. Float % keeps the sign, so -40 gives 40,
        // which is not stable.
        boolean stabilized = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
        View tempView;

        // computeScrollOffset moves the scroller on. While it is still running, another frame is
        // queued 20 ms later, and mZOffs follows the scroller's x value.
        if (mIsAutoScroll) {
            if (mScroll.computeScrollOffset()) {
                postNextAnimRedraw();
            }
            mZOffs = mScroll.getCurrX();
            mZOffs = ensureOffsBounds(mZOffs);
            stabilized = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;

            if (mScroll.isFinished()) {
                // The flag is cleared before stabilize is called, because stabilize returns early
                // while auto-scrolling. An off-item landing then snaps, and an exact landing
                // reports a stable selection.
                mIsAutoScroll = false;
                if (stabilized) {
                    fireOnSelectionChanded(mSelected, stabilized);
                } else {
                    stabilize();
                }
            }
        }
        mZOffs = ensureOffsBounds(mZOffs);

        // Rounds to the nearest item with halves going down. 250 gives 2, 251 gives 3, and -40
        // gives floor -1 with fraction 0.6, so 0.
        float rawCCenter = mZOffs /  Z_OFFS_PER_ITEM;
        float baseCCenter = (float) Math.floor(rawCCenter);
        int calcCCenter = (int) (baseCCenter + (rawCCenter - baseCCenter > 0.5? 1 : 0));

        // distance between front and back positions
        float fbLimitCenter =  Z_OFFS_PER_ITEM * (MAX_VISIBLE_ITEMS_COUNT - 1);

        // The change is reported with the stable flag of this frame, before mSelected is updated.
        if (mSelected != calcCCenter) {
            fireOnSelectionChanded(calcCCenter, stabilized);
        }
        mSelected = calcCCenter;

        if (mSelected < 0)
            mSelected = 0;
        // Items are drawn from the farthest back to the selected one, so nearer items paint over
        // farther ones. Example: center 2 with 10 items draws 5, 4, 3, 2. Items before the center
        // are not drawn.
        int firstDrawnI = Math.min(mFirstDrawnOffsetStatic + calcCCenter, mCtrl.getItemCount() - 1);
        for (int i = firstDrawnI; i >= calcCCenter; i--) {
            tempView = mViewStore.obtainView(mSelected, i);

            // The relative offset i * 100 - mZOffs is 0 at the front and 300 at the back. Alpha
            // runs from 255 at the front to BACK_ALPHA * 255 (about 230) at the back, and it goes
            // above 255 for an item already moved past the front.
            if (tempView != null) {
                // z 算法
                // 其止位置在  0 , Z_OFFS_PER_ITEM * (MAX_VISIBLE_ITEMS_COUNT - 1)

                int alpha = Math.round(interpolation(
                        i * Z_OFFS_PER_ITEM - mZOffs,
                        fbLimitCenter,
                        255,
                        BACK_ALPHA * 255
                ));

                // The farthest item, 3 places back, fades in once the scroll fraction is at least
                // 0.5. A fraction of 0.75 gives 0.25 * 229.5 / 0.5, about 115.
                if (i == firstDrawnI && firstDrawnI - calcCCenter >= MAX_VISIBLE_ITEMS_COUNT - 1
                        && (rawCCenter - baseCCenter) >= 0.5f) {
                    alpha = Math.round(((rawCCenter - baseCCenter) - 0.5f) * (BACK_ALPHA * 255) / 0.5f);
                } else if (i == calcCCenter && alpha > 255) {
                    alpha = Math.round(interpolation(
                            rawCCenter - baseCCenter,
                            0.5f,
                            255,
                            0f
                    ));
                }
                mPaint.setAlpha(alpha);

                // Size scale along the same path. Example: in portrait, a relative offset of 150
                // gives 0.4 * 150 / 300 + 0.6 = 0.8.
                float scale = interpolation(
                        i * Z_OFFS_PER_ITEM - mZOffs,
                        fbLimitCenter,
                        1, // front full size
                        mMode == MODE.PORTRAIT? BACK_SCALE_PORT :  BACK_SCALE_LAND// back scaled size
                );
                // The top-left corner moves linearly from the front rect's corner to the back
                // rect's corner.
                float toX = interpolation(
                        i * Z_OFFS_PER_ITEM - mZOffs,
                        fbLimitCenter,
                        mFrontRect.left,
                        mBackRect.left);
                float toY = interpolation(
                        i * Z_OFFS_PER_ITEM - mZOffs,
                        fbLimitCenter,
                        mFrontRect.top,
                        mBackRect.top);

                // Every coordinate of mFrontRect is scaled, including its offset, but offsetTo
                // then moves the rect. Only the scaled size is kept.
                mDrawRect.set(mFrontRect);
                mDrawRect.left *= scale;
                mDrawRect.top *= scale;
                mDrawRect.right *= scale;
                mDrawRect.bottom *= scale;
                mDrawRect.offsetTo(toX, toY);

                // The cache is rebuilt here when refreshView dropped it or its bitmap was
                // recycled.
                if (tempView.getDrawingCache() == null || tempView.getDrawingCache().isRecycled()) {
                    tempView.buildDrawingCache();
                }
                Bitmap bitmap = tempView.getDrawingCache();

                // The source covers the whole bitmap, so the item image is stretched into
                // mDrawRect.
                mDrawSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

                canvas.drawBitmap(tempView.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
            }
        }
    }

    /**
     * Linear map returning srcY at leftPoint 0 and destY at leftPoint fullPoint, and extrapolating
     * outside that range. fullPoint must be nonzero.
     */
    protected float interpolation(float leftPoint, float fullPoint, float srcY, float destY) {
        return (srcY - destY) * (fullPoint - leftPoint) / fullPoint + destY;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down lets the detector go on to deliver scroll and fling events.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // In portrait the vertical velocity drives the fling; in landscape (velocityY - velocityX)
        // / 2 does, so moving down or left goes to later items. The scaled value is Scroller's x
        // velocity, the limits are the clamped extremes, and the y axis is unused.
        if (mMode == MODE.PORTRAIT) {
            int distance = Math.round(velocityY * SCROLL_SPEED_MULT);
            int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
            int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
            int currOffs = Math.round(mZOffs);
            mScroll.fling(currOffs, 0, distance, 0, minOffs, maxOffs, 0, 0);
        } else {
            int distance = Math.round((velocityY - velocityX) / 2f * SCROLL_SPEED_MULT);
            int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
            int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
            int currOffs = Math.round(mZOffs);
            mScroll.fling(currOffs, 0, distance, 0, minOffs, maxOffs, 0, 0);
        }
        // From here each onDraw takes mZOffs from the scroller until it finishes.
        mIsAutoScroll = true;
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // recalc runs only when the bounds changed, or after setController cleared mItemParent.
        if (!changed && mItemParent != null) {
            return;
        }
        recalc();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode is only stored here; recalc, at the next layout, builds the geometry for it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        if (mWidth > mHeight) {
            mMode = MODE.LANDSCAPE;
        } else {
            mMode = MODE.PORTRAIT;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Clearing the flag makes onDraw ignore a running scroller, so the drag takes over at
        // once.
        mIsAutoScroll = false;
        float pre;
        if (mMode == MODE.PORTRAIT) {
            pre = mZOffs;
            // Example: with multiplier 0.5, moving the finger up 40 px gives distanceY 40 and
            // lowers mZOffs by 20.
            mZOffs -= distanceY  * SCROLL_SPEED_MULT;
            mZOffs = ensureOffsBounds(mZOffs);
            // Nothing is reported or redrawn when clamping left the offset unchanged.
            if (mZOffs != pre) {
                fireMoveStarted(mZOffs - pre);
                postInvalidate();
            }
        } else {
            pre = mZOffs;
            mZOffs += (distanceX - distanceY) / 2f  * SCROLL_SPEED_MULT;
            mZOffs = ensureOffsBounds(mZOffs);
            if (mZOffs != pre) {
                fireMoveStarted(mZOffs - pre);
                postInvalidate();
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Only a tap inside the front rect counts as a click on the selected item. Other taps return
     * false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mFrontRect.contains(e.getX(), e.getY())) {
            if (mCtrl != null) {
                mCtrl.onClickSelected();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so a fling can set mIsAutoScroll; stabilize then returns early
        // instead of overriding it. A single-pointer release or cancel with no fling snaps to the
        // nearest item.
        boolean r = mGest.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    stabilize();
                    break;
            }
        }
        return r;
    }

    /**
     * Schedules the next animation frame after MIN_FRAME_INTERVAL ms.
     */
    protected void postNextAnimRedraw() {
        this.postInvalidateDelayed(MIN_FRAME_INTERVAL);
    }

    /**
     * 确定各参数的尺寸
     */
    protected void recalc() {
        // With no controller, mViewStore stays null and onDraw draws nothing.
        if (mCtrl == null)
            return;

        // Each field is offered to the controller with its current value as the default. The
        // fields are overwritten, so an earlier override stays in force while the controller
        // returns orig.
        PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
        PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
        PADDING_PORT_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
        PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
        PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
        PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
        PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
        PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
        FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
        FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
        FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
        FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
        BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
        BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
        BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);

        SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);

        MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
        MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);

        mMaxOffs = ((mCtrl.getItemCount() + 0.3f) - 1) * Z_OFFS_PER_ITEM;
        mMinOffs = -Z_OFFS_PER_ITEM * 0.4f;

        // Cache capacity is twice the visible count but no more than the item count. Example: 4
        // visible and 3 items give 3.
        mViewStore = createViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));

        mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
        mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;

        // A new parent is made on each recalc. Setting it non-null stops onLayout from
        // recalculating again until the bounds change.
        mItemParent = new FrameLayout(getContext());

        switch (mMode) {
        case LANDSCAPE:
            // Landscape puts the front rect at the box's bottom-left and the back rect at its
            // top-right. Example for 1000x600: the box runs from 150 to 900 and from 30 to 570,
            // the front is 638x486 at (150, 84), and the back is 255.2x194.4 at (644.8, 30).
            mBox.left = PADDING_LAND_LEFT * mWidth;
            mBox.right = (1 - PADDING_LAND_RIGHT) * mWidth;
            mBox.top = PADDING_LAND_TOP * mHeight;
            mBox.bottom = (1 - PADDING_LAND_BOTTOM) * mHeight;

            mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
            mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);

            mFrontRect.set(0, 0, mItemWidth, mItemHeight);

            mBackRect.set(0, 0, mItemWidth, mItemHeight);

            // Scaling all four coordinates of a rect at the origin scales its size.
            mBackRect.left *= BACK_SCALE_LAND;
            mBackRect.top *= BACK_SCALE_LAND;
            mBackRect.right *= BACK_SCALE_LAND;
            mBackRect.bottom *= BACK_SCALE_LAND;

            mFrontRect.offsetTo(mBox.left, mBox.bottom  - mFrontRect.height());
            mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top );
            break;

        case PORTRAIT:
            // Portrait centres both rects across the box, with the front at the bottom and the
            // back at the top. Example for 600x1000: the box runs from 90 to 510 and from 100 to
            // 880, the front is 420x624 at (90, 256), and the back is 252x374.4 at (174, 100).
            mBox.left = PADDING_PORT_LEFT * mWidth;
            mBox.right = (1 - PADDING_PORT_RIGHT) * mWidth;
            mBox.top = PADDING_PORT_TOP * mHeight;
            mBox.bottom = (1 - PADDING_PORT_BOTTOM) * mHeight;

            mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
            mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

            mFrontRect.set(0, 0, mItemWidth, mItemHeight);

            mBackRect.set(0, 0, mItemWidth, mItemHeight);
            mBackRect.left *= BACK_SCALE_PORT;
            mBackRect.top *= BACK_SCALE_PORT;
            mBackRect.right *= BACK_SCALE_PORT;
            mBackRect.bottom *= BACK_SCALE_PORT;

            mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2f,
                    mBox.bottom - mFrontRect.height() );
            mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2f, mBox.top);
            break;

        default:
            // Reached only if mMode is neither value.
            throw new IllegalStateException();

        }

        // AT_MOST lets an item measure smaller, but obtainView still lays every item out to
        // mItemParent's full item-sized bounds.
        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth,
                MeasureSpec.AT_MOST);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);

        mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
        // The parent is centred in the view. Only its size matters to the items, since their
        // bitmaps are placed by mDrawRect.
        int left = (mWidth - mItemWidth) / 2;
        int top = (mHeight - mItemHeight) / 2;
        mItemParent.layout(left, top, left + mItemWidth, top + mItemHeight);
    }

    public void setController(QueCoverController ctrl) {
       
        // The controller is linked back to this view. Clearing mItemParent forces recalc at the
        // next layout even if the size is unchanged, and the position returns to item 0.
        mCtrl = ctrl;
        mCtrl.mQueCoverFlow = this;
        mItemParent = null;
        requestLayout();
        setSelected(0);
    }

    protected void setSelected(int index) {
        // Jumps without animation. The index is not checked here, and onDraw clamps the offset.
        // Example: index 3 gives offset 300.
        mSelected = index;
        mZOffs = index * Z_OFFS_PER_ITEM;
        postInvalidate();
    }
    
    protected boolean smoothScrollTo(int position){
        // no scroll while auto scrolling or for a position out of range
        if ( mIsAutoScroll || position >= mCtrl.getItemCount() || position < 0){
            return false;
        }
        
        int currOffs = Math.round(mZOffs);
        // The distance is measured from the rounded current offset. Example: mZOffs 120 to
        // position 3 gives 180, over 1500 ms.
        int distance = ( int) (position * Z_OFFS_PER_ITEM) - currOffs;
        if (distance == 0){// already there, do not start scroll
            // No scroller is started; the offset is set to the selected item's exact value.
            mZOffs = mSelected * Z_OFFS_PER_ITEM;
            mIsAutoScroll = false;
            postInvalidate();
            return false;
        }
        mScroll.startScroll(currOffs, 0, distance, 0, getAutoScrollInterval(distance));
        mIsAutoScroll = true;
        postInvalidate();
        return true;
    }
    
    /**
     * Animates from the rounded offset to mSelected's offset, which the last draw chose. Example:
     * 238 has mSelected 2, so distance -38 over 500 ms. It does nothing during an auto-scroll.
     */
    protected void stabilize() {
        if (mIsAutoScroll)
            return;
        int currOffs = (int) (mSelected * Z_OFFS_PER_ITEM);
        int recalced = Math.round(mZOffs);
        int distance = currOffs - recalced;
        if (distance == 0){// already there, do not start scroll
            // The offset is set to its rounded value, so 200.3 becomes 200 and onDraw sees it as
            // stable.
            currOffs = recalced;
            mZOffs = currOffs;
            mIsAutoScroll = false;
            postInvalidate();
            return;
        }
        mScroll.startScroll(recalced, 0, distance, 0, getAutoScrollInterval(distance));
        mIsAutoScroll = true;
        postInvalidate();
    }

    
}
