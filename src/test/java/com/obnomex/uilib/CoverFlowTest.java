/*
 * Parameterized Robolectric tests that run the same checks on three cover-flow views, each set in
 * an activity with a controller that builds five coloured covers. The inner controller classes
 * record what the view reports to them (selection changes, starts of moves, clicks on the front
 * cover), and the tests compare these records with what is drawn. Time passes only when a test
 * idles the main looper, in frames of 20 ms, and gestures are sent as hand-built motion events.
 * The front cover's rectangle is read from the view by reflection, and native graphics mode lets
 * drawing produce real pixels for colour checks on a fixed 400 by 700 dp mdpi screen.
 */
package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of the three cover-flow views, each hosted in an activity with a controller serving five coloured covers.
 * Every cover has a small clickable badge in its top-left corner.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class CoverFlowTest {

    /** What a host calls on a controller; the three controller classes all have these methods. */
    interface Nav {
        /**
         * The three controller subclasses declare none of these methods, so each one inherits them
         * from its cover-flow controller superclass.
         */
        int getSelected();
        void setSelected(int position);
        boolean smoothScrollTo(int position);
        void invalidateView(int position);
        void invalidateViewWithRegain(int position);
    }

    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // setUp maps these names to a view class; any other name would fall through to the MOL
        // view.
        return Arrays.asList(new Object[][] {{"QueCoverFlow"}, {"BZVQueCoverFlow"}, {"MOLQueCoverFlow"}});
    }

    private final String mKind;
    /**
     * Tests overwrite entries to tell whether the controller fetched a cover again or reused the
     * old view.
     */
    private final int[] mColors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
    /**
     * One entry per selection report: the position, followed by "~" while the selection is not yet
     * stable, e.g. "1~" then "1".
     */
    private final List<String> mSelections = new ArrayList<>();
    private final List<Float> mMoves = new ArrayList<>();
    /**
     * The last view returned for each position, so a test can change a cover in place.
     */
    private final View[] mCovers = new View[5];
    private int mClicks;
    private int mBadgeClicks;
    /**
     * When set, covers are bare views with no background and no children.
     */
    private boolean mPlainCovers;
    private Activity mActivity;
    private View mView;
    private Nav mNav;

    public CoverFlowTest(String kind) {
        mKind = kind;
    }

    /** A new cover each time: a coloured box with a clickable badge (the controller does not recycle). */
    private View cover(int position) {
        if (mPlainCovers) {
            // A plain view has no background and no badge child.
            return mCovers[position] = new View(mActivity);
        }
        FrameLayout cover = new FrameLayout(mActivity);
        cover.setBackgroundColor(mColors[position]);
        View badge = new View(mActivity);
        badge.setBackgroundColor(Color.BLACK);
        badge.setOnClickListener(v -> mBadgeClicks++);
        // 30 by 30 px, which is 30 dp on the mdpi screen.
        cover.addView(badge, new FrameLayout.LayoutParams(30, 30, Gravity.TOP | Gravity.LEFT));
        mCovers[position] = cover;
        return cover;
    }

    class QCF extends QueCoverFlow.QueCoverController implements Nav {
        /**
         * convertView is ignored: each call builds a new cover.
         */
        public View getView(int p, QueCoverFlow.MODE m, boolean s, View convertView, ViewGroup parent) { return cover(p); }
        public int getItemCount() { return mColors.length; }
        protected void onClickSelected() { mClicks++; }
        public void onMoveStarted(float delta) { mMoves.add(delta); }
        public void onSelectionChanged(int position, boolean stable) { mSelections.add(position + (stable ? "" : "~")); }
    }

    class BZV extends BZVQueCoverFlow.QueCoverController implements Nav {
        public View getView(int p, BZVQueCoverFlow.MODE m, boolean s, View convertView, ViewGroup parent) { return cover(p); }
        public int getItemCount() { return mColors.length; }
        protected void onClickSelected() { mClicks++; }
        public void onMoveStarted(float delta) { mMoves.add(delta); }
        public void onSelectionChanged(int position, boolean stable) { mSelections.add(position + (stable ? "" : "~")); }
    }

    class MOL extends MOLQueCoverFlow.QueCoverController implements Nav {
        public View getView(int p, MOLQueCoverFlow.MODE m, boolean s, View convertView, ViewGroup parent) { return cover(p); }
        public int getItemCount() { return mColors.length; }
        protected void onClickSelected() { mClicks++; }
        public void onMoveStarted(float delta) { mMoves.add(delta); }
        public void onSelectionChanged(int position, boolean stable) { mSelections.add(position + (stable ? "" : "~")); }
    }

    @Before
    public void setUp() {
        // Robolectric turns the clock back for each test, but VelocityTracker's pool keeps the last test's trackers
        VelocityTracker.obtain();
        // The activity is built after the trackers are taken from the pool.
        VelocityTracker.obtain();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        switch (mKind) {
            case "QueCoverFlow":
                mView = new QueCoverFlow(mActivity);
                break;
            case "BZVQueCoverFlow":
                mView = new BZVQueCoverFlow(mActivity);
                break;
            default:
                mView = new MOLQueCoverFlow(mActivity);
        }
        // The controller is set before the view joins the activity, so the first layout already
        // has covers; five frames then lay out and draw it.
        mNav = newController();
        mActivity.setContentView(mView);
        frames(5);
        assertTrue(mView.getWidth() > 0 && mView.getHeight() > 0);
    }

    private RectF front() throws Exception {
        Class<?> c = mView.getClass();
        // getDeclaredField looks only in the view's own class, so each of the three classes must
        // declare mFrontRect itself.
        Field f = c.getDeclaredField("mFrontRect");
        f.setAccessible(true);
        return (RectF) f.get(mView);
    }

    /** Draws the view as the screen would and returns the colour at the centre of the front cover. */
    private int frontColor() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        RectF f = front();
        // Forcing the alpha to opaque makes the pixel comparable with the opaque Color constants.
        return bitmap.getPixel(Math.round(f.centerX()), Math.round(f.centerY())) | 0xff000000;
    }

    /** Lets the clock run for n frames of 20 ms, drawing each one. */
    private void frames(int n) {
        // At least 1 px per side, because a bitmap cannot be created with a zero size before the
        // view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (mView.getWidth() > 0) {
                mView.draw(new Canvas(bitmap));
            }
        }
    }

    /** A finger from (x, y) moving by (dx, dy) in the given steps of 20 ms, held still for 200 ms unless flung. */
    private void drag(float x, float y, float dx, float dy, int steps, boolean fling) {
        long down = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            frames(1);
            // Each step moves an equal share: with dx -160 in 16 steps, x moves 10 px a frame.
            mView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / steps, y + dy * i / steps, 0));
        }
        // The finger rests for ten frames (200 ms) at the end, so the release has no speed; a
        // fling releases right after the last fast move.
        for (int i = 0; !fling && i < 10; i++) {
            frames(1);
            mView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        mView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down without advancing the clock; two frames
        // then let the view handle the tap.
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(2);
    }

    /** Sets a new controller of the view's kind. */
    private Nav newController() {
        if (mView instanceof QueCoverFlow) {
            QCF c = new QCF();
            ((QueCoverFlow) mView).setController(c);
            return c;
        } else if (mView instanceof BZVQueCoverFlow) {
            BZV c = new BZV();
            ((BZVQueCoverFlow) mView).setController(c);
            return c;
        }
        MOL c = new MOL();
        ((MOLQueCoverFlow) mView).setController(c);
        return c;
    }

    private String last() {
        // Throws if the view has not reported any selection yet.
        return mSelections.get(mSelections.size() - 1);
    }

    @Test
    public void drawsTheSelectedCoverInFront() throws Exception {
        assertEquals(mColors[0], frontColor());
        mNav.setSelected(2);
        frames(2);
        assertEquals(mColors[2], frontColor());
        assertEquals(2, mNav.getSelected());
    }

    @Test
    public void dragMovesToTheNextCoverAndSettles() throws Exception {
        RectF f = front();
        // down and to the left: the next cover in every mode of the three views
        drag(f.centerX(), f.top + 20, -160, 160, 16, false);
        // 100 frames are 2 s for the move to settle on one cover.
        frames(100);
        assertEquals("1", last());
        assertEquals(1, mNav.getSelected());
        assertEquals(mColors[1], frontColor());
        assertFalse(mMoves.isEmpty());
        // The first reported move is positive when the motion goes forward.
        assertTrue(mMoves.get(0) > 0);
    }

    @Test
    public void flingMovesOnSeveralCoversThenSettlesOnOne() throws Exception {
        RectF f = front();
        // 150 px on each axis in only three 20 ms steps, released without a rest, makes a fast
        // fling.
        drag(f.centerX(), f.top + 20, -150, 150, 3, true);
        frames(200);
        int selected = mNav.getSelected();
        // The fling must carry the selection at least two covers past the start.
        assertTrue("selected " + selected, selected >= 2);
        assertEquals(String.valueOf(selected), last());
        assertEquals(mColors[selected], frontColor());
    }

    @Test
    public void tapOnFrontCoverOpensItAndMOLHandsTheBadgeTapToTheBadge() throws Exception {
        RectF f = front();
        tap(f.centerX(), f.centerY());
        assertEquals(1, mClicks);
        // This point lies on the badge; the MOL view passes the tap to the badge, while the other
        // two count it as a second click on the cover.
        tap(f.left + 10, f.top + 10);
        boolean mol = mView instanceof MOLQueCoverFlow;
        assertEquals(mol ? 1 : 2, mClicks);
        assertEquals(mol ? 1 : 0, mBadgeClicks);
    }

    @Test
    public void smoothScrollToMovesForwardAndRefusesWhileScrollingOrOutOfRange() throws Exception {
        // Refused: 5 is past the last of the five covers, -1 is before the first, and 0 is already
        // selected.
        assertFalse(mNav.smoothScrollTo(5));
        assertFalse(mNav.smoothScrollTo(-1));
        assertFalse(mNav.smoothScrollTo(0));
        assertTrue(mNav.smoothScrollTo(3));
        // Refused because the scroll to 3 is still running.
        assertFalse(mNav.smoothScrollTo(1));
        frames(100);
        assertEquals("3", last());
        assertEquals(mColors[3], frontColor());
        for (float delta : mMoves) {
            // Every move of a forward scroll reports a positive delta.
            assertTrue("onMoveStarted(" + delta + ") for a forward scroll", delta > 0);
        }
    }

    @Test
    public void invalidateViewRedrawsTheCoverAndRegainFetchesItAgain() throws Exception {
        assertEquals(mColors[0], frontColor());
        mCovers[0].setBackgroundColor(Color.CYAN);
        // Changing the view alone does not change the drawing until the cover is invalidated.
        assertEquals(Color.RED, frontColor());
        mNav.invalidateView(0);
        frames(2);
        assertEquals(Color.CYAN, frontColor());
        mColors[0] = Color.WHITE;
        // Regain asks the controller for the cover again, which builds a new one in the new
        // colour.
        mNav.invalidateViewWithRegain(0);
        frames(2);
        assertEquals(Color.WHITE, frontColor());
    }

    @Test
    public void scrollEndingBetweenTwoDrawsStillReportsTheSettledSelection() throws Exception {
        assertTrue(mNav.smoothScrollTo(1));
        // Idles for long stretches and draws only after each, so the scroll ends between two draws
        // rather than on one.
        for (int ms : new int[] {20, 250, 400}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            frontColor();
        }
        frames(2);
        // The settled selection is still reported once drawing resumes.
        assertEquals("1", last());
    }

    @Test
    public void controllerReplacedAfterLayoutDrawsItsOwnCovers() throws Exception {
        // Set before the new controller, whose covers then take this colour.
        mColors[0] = Color.WHITE;
        mNav = newController();
        frames(2);
        assertEquals(Color.WHITE, frontColor());
    }

    @Test
    public void tapOnAFrontCoverWithoutChildViewsOpensIt() throws Exception {
        mPlainCovers = true;
        // Rebuilds cover 0 as a plain view, so the tap cannot land on any child view.
        mNav.invalidateViewWithRegain(0);
        frames(2);
        RectF f = front();
        tap(f.centerX(), f.centerY());
        assertEquals(1, mClicks);
    }
}
