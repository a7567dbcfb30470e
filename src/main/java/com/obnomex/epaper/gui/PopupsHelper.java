/*
 * Builds two kinds of popup through instance factory methods. newMsg returns a MsgBuilder whose
 * setters chain and whose show() builds an AlertDialog. windowPopup returns an AnchoredPopup that
 * wraps a content view in a PopupWindow. PopupsHelper itself keeps no state.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import android.app.AlertDialog;

/**
 * The app's popups: message dialogs with up to three buttons, and popup windows anchored to a view.
 */
public class PopupsHelper {

    /** a message dialog; a button whose action is null only closes it */
    public static class MsgBuilder {
        private final int mMsgResId;
        private final String mMsg;
        private int mTitleResId;
        private boolean mModal;
        private String mPositive, mNegative, mNeutral;
        private Runnable mPositiveAction, mNegativeAction, mNeutralAction;

        /**
         * Only one text source is used: newMsg(int) passes a null string and newMsg(String) passes
         * a zero resource id.
         */
        MsgBuilder(int msgResId, String msg) {
            mMsgResId = msgResId;
            mMsg = msg;
        }

        public MsgBuilder setTitle(int resId) {
            mTitleResId = resId;
            return this;
        }

        /** a modal dialog is closed only by its buttons */
        public MsgBuilder setModal(boolean modal) {
            mModal = modal;
            return this;
        }

        public MsgBuilder setPositiveBtn(String label, Runnable action) {
            mPositive = label;
            mPositiveAction = action;
            return this;
        }

        public MsgBuilder setNegativeBtn(String label, Runnable action) {
            mNegative = label;
            mNegativeAction = action;
            return this;
        }

        public MsgBuilder setNeutralBtn(String label, Runnable action) {
            mNeutral = label;
            mNeutralAction = action;
            return this;
        }

        /** shows the dialog, on the main thread */
        public void show(final Context context) {
            // When called off the main thread, show reposts itself to the main looper and returns,
            // so the dialog appears only after show has returned.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> show(context));
                return;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(context).setCancelable(!mModal);
            // A message string overrides the resource id.
            if (mMsg != null)
                b.setMessage(mMsg);
            else
                b.setMessage(mMsgResId);
            // A title id of 0, the default, means the dialog has no title.
            if (mTitleResId != 0)
                b.setTitle(mTitleResId);
            // Only buttons given a non-null label are added. Each click runs its action through
            // run(), which skips a null action, and the AlertDialog closes itself after the click.
            if (mPositive != null)
                b.setPositiveButton(mPositive, (d, w) -> run(mPositiveAction));
            if (mNegative != null)
                b.setNegativeButton(mNegative, (d, w) -> run(mNegativeAction));
            if (mNeutral != null)
                b.setNeutralButton(mNeutral, (d, w) -> run(mNeutralAction));
            b.show();
        }

        private static void run(Runnable action) {
            if (action != null)
                action.run();
        }
    }

    /** a popup window of a content view, shown below an anchor with the given size and margins */
    public static class AnchoredPopup {
        private final View mContent;
        private final int mWidth, mHeight, mVertOff, mHorOff;
        private PopupWindow mWindow;

        AnchoredPopup(View content, int width, int height, int vertOff, int horOff) {
            mContent = content;
            mWidth = width;
            mHeight = height;
            mVertOff = vertOff;
            mHorOff = horOff;
        }

        public PopupWindow build(Activity activity, View anchor) {
            // A width or height of 0 or less falls back to WRAP_CONTENT; the final true makes the
            // window focusable.
            mWindow = new PopupWindow(mContent, mWidth > 0 ? mWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                    mHeight > 0 ? mHeight : ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mWindow.setOutsideTouchable(true);
            return mWindow;
        }

        public void showAsDropdown(Activity activity, View anchor, int gravity) {
            // The PopupWindow is built on the first show and reused afterwards, so the sizes given
            // at creation stay fixed.
            if (mWindow == null)
                build(activity, anchor);
            // The horizontal and then the vertical offset are passed to showAsDropDown, which
            // places the window below the anchor, aligned by gravity.
            mWindow.showAsDropDown(anchor, mHorOff, mVertOff, gravity);
        }
    }

    public MsgBuilder newMsg(int resId) {
        return new MsgBuilder(resId, null);
    }

    public MsgBuilder newMsg(String msg) {
        return new MsgBuilder(0, msg);
    }

    public AnchoredPopup windowPopup(View content, int width, int height, int vertOff, int horOff) {
        return new AnchoredPopup(content, width, height, vertOff, horOff);
    }
}
