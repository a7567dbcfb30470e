/*
 * Counts how long the app stays in the foreground and, once a stored threshold is passed, leads
 * the user through a chain of dialogs: a yes/no start question, then either a rating dialog or a
 * cancel dialog that offers mail feedback. onApplicationResume binds the current activity, loads
 * SharedPreferences, restores thresholds, resets the stage flags when the version code rises, and
 * starts a thread that adds 5 s to a persisted running time every tick and calls
 * showRatingDialogIfNecessary; onApplicationPause stops it. Boolean flags in SharedPreferences
 * record which stage comes next across launches, and the static mIsDialogActive keeps a second
 * dialog from opening. Each dialog is a GenericAlertDialog shown on the UI thread, and its
 * listener updates the flags before opening the next dialog, the store or a mail app.
 */
package com.obnomex.epaper.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.BuildConfig;
import com.obnomex.epaper.R;
import com.obnomex.uilib.P4PPopupRatingManager;

/**
 * Single-value enum, so there is one manager per process and every field below is shared by all
 * activities; mCtx and mFm always point at the activity most recently passed in.
 */
public enum PopupRatingManager implements P4PPopupRatingManager {

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            INSTANCE
    //|_______________________________________________________________________

    INSTANCE;

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            CONSTANTS
    //|_______________________________________________________________________

    private static final boolean DEBUG = true;

    public static final String P4P_PARAM_SHOW_THRESHOLD = "APPRatingP1";
    public static final String P4P_PARAM_SHOW_REMIND_THRESHOLD = "APPRatingP2";
    public static final String P4P_PARAM_SHOW_SKIP_THRESHOLD = "APPRatingP3";

    public static final String TAG = PopupRatingManager.class.getSimpleName();

    private static final String DIALOG_TAG_START = "startDialog";
    private static final String DIALOG_TAG_RATING = "ratingDialog";
    private static final String DIALOG_TAG_CANCEL = "cancelDialog";

    /**
     * Preference file and keys: SP_RUNNING_TIME holds the accumulated foreground milliseconds, the
     * three SP_NEED_* flags decide which threshold is checked, and SP_RATING_DISABLED stops the
     * whole process.
     */
    private static final String SP_NAME = "spPopRatingManager";
    private static final String SP_RUNNING_TIME = "spTimeRunningStart";
    private static final String SP_SHOW_TIME = "spSowTime";
    private static final String SP_SKIP_TIME = "spSkipTime";
    private static final String SP_REMIND_TIME = "spRemindTime";
    private static final String SP_TIME_FROM_START = "spTimeFromStart";
    private static final String SP_TIME_TO_REMIND = "spTimeToRemind";
    private static final String SP_TIME_TO_REMIND_AFTER_SKIP = "spTimeToRemindAfterSkip";
    private static final String SP_FEEDBACK_MAIL_ADDRESS = "spFeedbackMailAddress";
    private static final String SP_NEED_TO_SHOW = "spNeedToShow";
    private static final String SP_NEED_TO_REMIND = "spNeedToRemind";
    private static final String SP_NEED_TO_REMIND_AFTER_SKIP = "spNeedToRemindAfterSkip";
    private static final String SP_RATING_DISABLED = "spRatingDisabled";
    private static final String SP_APP_VERSION = "spAppVersion";

    /**
     * 10 minutes, i.e. 10 * 1000 * 60 = 600,000 ms, used whenever no threshold is stored.
     */
    private static final int SHOW_THRESHOLD_DEFAULT = 10 * 1000 * 60; // [ms]
    /**
     * Tick of the counting thread. Because the check is strictly greater-than, a 600,000 ms
     * threshold is first exceeded on tick 121 (605,000 ms), not on tick 120.
     */
    private static final int RATING_THREAD_SLEEP_TIME = 5 * 1000; // [ms]

    /**
     * Static thresholds, overwritten from preferences by restoreManagerState and by the
     * set*ThresholdTime methods; all three are compared with the same running time.
     */
    private static int SHOW_THRESHOLD = SHOW_THRESHOLD_DEFAULT; // [ms]
    private static int REMIND_THRESHOLD = SHOW_THRESHOLD_DEFAULT; // [ms]
    private static int SKIP_THRESHOLD = SHOW_THRESHOLD_DEFAULT; // [ms]

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            LINKS
    //|_______________________________________________________________________

    private static final String GP_LINK = "market://details?id=";
    /**
     * Web fallback used when no app handles the market: scheme link.
     */
    private static final String GP_HTTP_LINK = "http://play.google.com/store/apps/details?id=";
    private static final String KINDLE_LINK = "amzn://apps/android?p=";
    private static final String KINDLE_HTTP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=";

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            INTERNAL STATIC VARIABLES
    //|_______________________________________________________________________

    private static boolean mIsDialogActive = false;
    /**
     * Set true in onApplicationResume and false in onApplicationPause; the counting thread exits
     * on its next tick once it is false. mIsDialogActive above is set when a dialog is requested
     * and cleared by whichever listener handles the click.
     */
    private static boolean mAppIsRunning = false;

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            INTERNAL VARIABLES
    //|_______________________________________________________________________

    private AppCompatActivity mCtx;
    /**
     * Fragment manager of mCtx, refreshed every time mCtx is replaced, and needed by the show*Impl
     * methods to show a dialog.
     */
    private FragmentManager mFm;

    /**
     * Recipient of the feedback mail; unlike the other feedback values it is also stored in
     * preferences and reloaded by restoreManagerState.
     */
    private String mFeedbackMail = "";
    /**
     * Feedback values start empty and are only replaced by non-null setter arguments, so the
     * String.format call in launchMailFeedbackImpl never receives null from them.
     */
    private String mFeedbackAppID = "";
    private String mFeedbackDeviceID = "";
    private String mFeedbackAppVersion = "";
    private String mFeedbackAndroidOSVersion = "";
    private String mFeedbackAndroidHardwareName = "";
    private String mFeedbackAppName = "";
    private String mFeedbackStorageRemaining = "";
    private String mFeedbackFeedbackUsedSize = "";
    /**
     * Current counting thread, or null after stopRatingThread.
     */
    private Thread mRatingThread;
    /**
     * Null until the first onApplicationResume with an activity; checkIfShouldStartRatingThread
     * and showRatingDialogIfNecessary read it without a null check, so they must only run after
     * that.
     */
    private SharedPreferences mSp;

    /**
     * Wall-clock time of the latest onApplicationResume.
     */
    private long mStartTS;
    private long mCloseTS;

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            CALLBACKS
    //|_______________________________________________________________________

    // thread instance
    private final Runnable mRatingRunnable = new Runnable() {
        @SuppressLint("CommitPrefEdits")
        @Override
        public void run() {
            // Stopped by interrupt: stopRatingThread interrupts the thread, Thread.sleep throws
            // InterruptedException, and the outer catch ends the loop.
            try {
                Log.d(TAG,"mRatingRunnable, run() START");

                while (true) {
                    Thread.sleep(RATING_THREAD_SLEEP_TIME);

                    // static manager or current activity context might be removed
                    // before application will be destroyed
                    if (null == mSp || !mAppIsRunning) break;

                    // The total is read back from preferences each tick so it keeps growing across
                    // sessions, and so the listeners can restart it by writing 0; e.g. a stored
                    // 595,000 becomes 600,000.
                    long _elapsedTime = mSp.getLong(SP_RUNNING_TIME, 0);
                    _elapsedTime += RATING_THREAD_SLEEP_TIME;

                    SharedPreferences.Editor _spEditor = mSp.edit();
                    _spEditor.putLong(SP_RUNNING_TIME, _elapsedTime);
                    _spEditor.commit();

                    Log.d(TAG,"mRatingRunnable, current app running time = " + _elapsedTime);

                    // When a dialog is due this call interrupts the running thread itself; the
                    // flag makes the next sleep throw at once, so the loop ends.
                    showRatingDialogIfNecessary();
                }

                Log.d(TAG,"mRatingRunnable, run() END");

            } catch (Exception ex) {
                Log.d(TAG,"mRatingRunnable, run() ex:\n" + ex);
            }
        }
    };

    /**
     * Any answer clears SP_NEED_TO_SHOW and restarts the running time at 0, so the first-run
     * prompt is not repeated; "no" opens the cancel dialog and "yes" opens the rating dialog. The
     * thread is not restarted here; the next dialog's listener decides that.
     */
    private final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        @SuppressLint("CommitPrefEdits")
        @Override
        public void onClick(DialogInterface di, int which) {

            if (mSp != null) {
                SharedPreferences.Editor _spEditor = mSp.edit();
                _spEditor.putBoolean(SP_NEED_TO_SHOW, false);
                _spEditor.putLong(SP_RUNNING_TIME, 0);
                _spEditor.commit();
            }

            // Cleared before the next show*Impl call, which sets it true again.
            mIsDialogActive = false;

            switch (which){
                default:
                case DialogInterface.BUTTON_NEUTRAL: {

                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {

                    closeDialog(di);
                    showCancelPopupImpl();
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE:{

                    closeDialog(di);
                    showRatingPopupImpl();
                    break;
                }
            }
        }
    };

    /**
     * Both reminder flags and the running time are cleared first, then one flag is set again by
     * the chosen button. "Remind" (neutral) and "no" (negative) restart the thread with
     * REMIND_THRESHOLD or SKIP_THRESHOLD in force. "Rate" sets no flag, so with SP_NEED_TO_SHOW
     * already false, checkIfShouldStartRatingThread returns false on every later resume.
     */
    private final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener() {
        @SuppressLint("CommitPrefEdits")
        @Override
        public void onClick(DialogInterface di, int which) {

            if (mSp != null) {
                SharedPreferences.Editor _spEditor = mSp.edit();
                _spEditor.putBoolean(SP_NEED_TO_REMIND, false);
                _spEditor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                _spEditor.putLong(SP_RUNNING_TIME, 0);
                _spEditor.commit();
            }

            mIsDialogActive = false;

            switch (which){
                case DialogInterface.BUTTON_NEUTRAL: {

                    if (mSp != null) {
                        SharedPreferences.Editor _spEditor = mSp.edit();
                        _spEditor.putBoolean(SP_NEED_TO_REMIND, true);
                        _spEditor.commit();
                    }

                    closeDialog(di);
                    startRatingThread();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {

                    if (mSp != null) {
                        SharedPreferences.Editor _spEditor = mSp.edit();
                        _spEditor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true);
                        _spEditor.commit();
                    }

                    closeDialog(di);
                    startRatingThread();
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE:{

                    closeDialog(di);
                    launchRateTheApp();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Every button disables rating until resetManagerState clears the flag after a version code
     * increase; only the positive button also opens the mail app.
     */
    private final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener() {
        @SuppressLint("CommitPrefEdits")
        @Override
        public void onClick(DialogInterface di, int which) {

            mIsDialogActive = false;

            if (mSp != null) {
                SharedPreferences.Editor _spEditor = mSp.edit();
                _spEditor.putBoolean(SP_RATING_DISABLED, true);
                _spEditor.commit();
            }


            switch (which){
                default:
                case DialogInterface.BUTTON_NEUTRAL: {

                    // nothing to do

                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {

                    closeDialog(di);
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {

                    closeDialog(di);
                    launchMailFeedback();
                    break;
                }
            }
        }
    };

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            INNER CLASSES
    //|_______________________________________________________________________

    public static class GenericAlertDialog extends DialogFragment {

        //_______________________________________________________________________
        //|***********************************************************************
        //|                            CONSTANTS
        //|_______________________________________________________________________

        public static final String TAG = "GenericAlertDialog";

        //_______________________________________________________________________
        //|***********************************************************************
        //|                            INTERNAL VARIABLES
        //|_______________________________________________________________________

        private DialogInterface.OnClickListener mClickListener;

        /**
         * Each null field leaves that part out of the dialog, so the start dialog has no title and
         * only two buttons; mIsCancelable defaults to true.
         */
        private boolean mIsCancelable = true;
        private String mTitle = null;
        private String mMessage = null;
        private String mPositiveBtnName = null;
        private String mNeutralBtnName = null;
        private String mNegativeBtnName = null;

        //_______________________________________________________________________
        //|***********************************************************************
        //|                            PUBLIC LIFECYCLE
        //|_______________________________________________________________________

        public GenericAlertDialog() {
            // Required empty public constructor
        }

        //_______________________________________________________________________
        //|***********************************************************************
        //|                            PUBLIC STATIC METHODS
        //|_______________________________________________________________________

        public static GenericAlertDialog getInstance(DialogInterface.OnClickListener pClickListener) {
            // The same listener is attached to every button, so each listener tells them apart by
            // the `which` argument.
            GenericAlertDialog myFragment;

            myFragment = new GenericAlertDialog();
            myFragment.setClickListener(pClickListener);
            myFragment.setRetainInstance(true); // keeps the listener, texts and buttons when the activity is re-created

            return myFragment;
        }

        //_______________________________________________________________________
        //|***********************************************************************
        //|                            PUBLIC DEFAULT METHODS
        //|_______________________________________________________________________

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Buttons, message and title are added only when their text was set before show.
            AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity());

            if (mPositiveBtnName != null) {
                _builder.setPositiveButton(mPositiveBtnName, mClickListener);
            }

            if (mNegativeBtnName != null) {
                _builder.setNegativeButton(mNegativeBtnName, mClickListener);
            }

            if (mNeutralBtnName != null) {
                _builder.setNeutralButton(mNeutralBtnName, mClickListener);
            }

            if (mMessage != null) {
                _builder.setMessage(mMessage);
            }

            if (mTitle != null) {
                _builder.setTitle(mTitle);
            }

            return _builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            // "back" button cancels the dialog only if it is cancelable
            getDialog().setCancelable(mIsCancelable);
        }

        //_______________________________________________________________________
        //|***********************************************************************
        //|                            PUBLIC GETTERS/SETTERS
        //|_______________________________________________________________________

        public void setClickListener(DialogInterface.OnClickListener pClickListener){
            // The setters only store values; they take effect when onCreateDialog and onStart run
            // after show, so all of them must be called before show.
            mClickListener = pClickListener;
        }

        public void setIsCancelable(boolean pIsCancelable) {
            mIsCancelable = pIsCancelable;
        }

        public void setMessage(String pMessage){
            mMessage = pMessage;
        }

        public void setNegativeBtnName(String pName) {
            mNegativeBtnName = pName;
        }

        public void setNeutralBtnName(String pName) {
            mNeutralBtnName = pName;
        }

        public void setPositiveBtnName(String pName) {
            mPositiveBtnName = pName;
        }

        public void setTitle(String pTitle) {
            mTitle = pTitle;
        }
    }

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            INTERNAL METHODS
    //|_______________________________________________________________________

    private void checkAppUpdate() {
        // Runs after restoreManagerState and before checkIfShouldStartRatingThread in
        // onApplicationResume, so a reset here already decides whether the thread starts.
        Log.d(TAG,"checkAppUpdate()");

        if (null == mSp) return;

        // detect application version change
        int currentAppVersion = BuildConfig.VERSION_CODE;
        int previousAppVersion = mSp.getInt(SP_APP_VERSION, -1);
        Log.d(TAG,"previousAppVersion = " + previousAppVersion);
        Log.d(TAG,"currentAppVersion = " + currentAppVersion);

        // Stored -1 means no version was ever saved, so the first run also resets; e.g. stored 41,
        // current 42 stores 42 and resets, while equal or lower values change nothing.
        if (previousAppVersion < currentAppVersion) {
            // ... clear stored counters
            mSp.edit().putInt(SP_APP_VERSION, currentAppVersion).commit();
            resetManagerState();
        }
    }

    /**
     * Closes the dialog.
     * @param di - DialogInterface instance. Can be NULL.
     */
    private void closeDialog(DialogInterface di) {

        if (null == di) return;

        di.dismiss();
    }

    private void launchMailFeedback() {
        Log.d(TAG,"launchMailFeedback()");

        // Does nothing without an activity; any exception from formatting or intent building is
        // logged and dropped.
        if (null != mCtx) {
            try {
                launchMailFeedbackImpl();
            } catch (Exception ex) {
                Log.d(TAG,"launchMailFeedback(), ex " + ex);
            }
        }
    }

    private void launchMailFeedbackImpl() {
        // The format resource receives these six values in this order; ones whose setters were
        // never called are empty strings.
        String _feedbackText = String.format(mCtx.getString(R.string.feedback_email_content_start),
                mFeedbackAppVersion,
                mFeedbackAndroidOSVersion,
                mFeedbackAndroidHardwareName,
                mFeedbackAppID,
                mFeedbackDeviceID,
                mFeedbackStorageRemaining
        );

        Intent _intent = new Intent(Intent.ACTION_SENDTO);
        _intent.setType("text/html");

        // mailto: data, so the intent is handled by e-mail apps
        _intent.setData(Uri.parse("mailto:"));

        if (null != mFeedbackMail) {
            _intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mFeedbackMail});
        }

        _intent.putExtra(Intent.EXTRA_SUBJECT, mCtx.getString(R.string.feedback_email_subject, mCtx.getString(R.string.app_name)));
        // Html.fromHtml turns the formatted markup into plain text for the mail body.
        _intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_feedbackText).toString());

        try {
            mCtx.startActivity(_intent);
        } catch (ActivityNotFoundException ex) {
            // Reached only when no app accepts the mailto intent; the user gets a message popup
            // instead.
            BaseApp.get().popups()
                    .newMsg(R.string.no_email)
                    .setNeutralBtn(mCtx.getString(R.string.ok),null)
                    .show(mCtx);
        }
    }

    /**
     * Tries the market: link first and the web link second; the outer catch logs a failure of the
     * fallback or a null mCtx.
     */
    private void launchRateTheApp() {
        Log.d(TAG,"launchRateTheApp()");

        try {

            // launch Google Play activity using Uri
            Intent _playStore = new Intent(Intent.ACTION_VIEW, Uri.parse(GP_LINK + mCtx.getPackageName()));

            // FLAG_ACTIVITY_NO_HISTORY keeps the store activity from staying in the history stack
            // after the user leaves it.
            _playStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                mCtx.startActivity(_playStore);
            } catch (ActivityNotFoundException ex1) {
                // launch Google Play activity using http url - fallback
                mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GP_HTTP_LINK + mCtx.getPackageName())));
            }

        } catch (Exception ex) {
            Log.d(TAG,"launchRateTheApp(), ex " + ex);
        }
    }

    /**
     * Returns the stored stages to their first-run values: prompt pending, no reminders, not
     * disabled, zero running time. Thresholds and the mail address are kept.
     */
    private void resetManagerState() {
        Log.d(TAG, "resetManagerState()");
        if (null == mSp) return;

        SharedPreferences.Editor _spEditor = mSp.edit();
        _spEditor.putBoolean(SP_RATING_DISABLED, false);
        _spEditor.putLong(SP_RUNNING_TIME, 0);
        _spEditor.putBoolean(SP_NEED_TO_SHOW, true);
        _spEditor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        _spEditor.putBoolean(SP_NEED_TO_REMIND, false);
        _spEditor.commit();
    }

    /**
     * Preferences win over values held in memory: thresholds set while mSp was still null are
     * replaced here by stored values or by the 600,000 ms default, so thresholds must be set after
     * onApplicationResume to persist.
     */
    private void restoreManagerState() {

        Log.d(TAG, "restoreManagerState()");
        if (null == mSp) return;

        SHOW_THRESHOLD = mSp.getInt(SP_SHOW_TIME, SHOW_THRESHOLD_DEFAULT);
        REMIND_THRESHOLD = mSp.getInt(SP_REMIND_TIME, SHOW_THRESHOLD_DEFAULT);
        SKIP_THRESHOLD = mSp.getInt(SP_SKIP_TIME, SHOW_THRESHOLD_DEFAULT);

        mFeedbackMail = mSp.getString(SP_FEEDBACK_MAIL_ADDRESS, "");
        Log.d(TAG, "feedback email address = " + mFeedbackMail);

        Log.d(TAG, "SHOW_THRESHOLD = " + SHOW_THRESHOLD + " [ms]");
        Log.d(TAG, "REMIND_THRESHOLD = " + REMIND_THRESHOLD + " [ms]");
        Log.d(TAG, "SKIP_THRESHOLD = " + SKIP_THRESHOLD + " [ms]");
    }

    /**
     * The dialog is built on the UI thread because callers include the counting thread.
     * mIsDialogActive is set right away on the calling thread, before the runnable runs, so the
     * next check already sees it. The dialog cannot be cancelled, so a button press, which clears
     * the flag, is the only way out.
     */
    private void showCancelPopupImpl() {
        Log.d(TAG,"showCancelPopupImpl()");

        if ((null != mCtx) && (null != mFm)) {

            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final Resources _res = mCtx.getResources();
                    final GenericAlertDialog _cancelDialog = GenericAlertDialog.getInstance(mCancelDialogListener);

                    _cancelDialog.setTitle(_res.getString(R.string.ratingDialog3Title));
                    _cancelDialog.setMessage(_res.getString(R.string.ratingDialog3Msg));
                    _cancelDialog.setPositiveBtnName(_res.getString(R.string.ratingDialog3ConfirmBtn));
                    _cancelDialog.setNegativeBtnName(_res.getString(R.string.ratingDialog3CancelBtn));
                    _cancelDialog.setIsCancelable(false);
                    _cancelDialog.show(mFm, DIALOG_TAG_CANCEL);

                }
            });
            mIsDialogActive = true;
        }
    }

    /**
     * Stages are checked in order P1, P2, P3 against the same running time; the first one that is
     * due stops the thread and shows the start dialog, so every reminder repeats the opening
     * question. E.g. need-to-show false, need-to-remind true, REMIND_THRESHOLD 1,200,000 and
     * elapsed 1,205,000: P1 is skipped and P2 fires.
     */
    private void showRatingDialogIfNecessary() {
        // check P1 (initial)
        boolean _needToShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        long _elapsedTime = mSp.getLong(SP_RUNNING_TIME, 0);

        if (!mIsDialogActive) {

            if (_needToShow && _elapsedTime > SHOW_THRESHOLD) {

                // we need to show dialog
                stopRatingThread();
                showStartPopupImpl();
                return;   // we're done
            }
        }

        // check P2 (remind after delay)
        boolean _needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);

        if (!mIsDialogActive) {

            if (_needToRemind && _elapsedTime > REMIND_THRESHOLD) {

                // we need to show dialog
                stopRatingThread();
                showStartPopupImpl();
                return;   // we're done
            }
        }

        // check P3 (remind after skip)
        boolean _needToRemindAfterSkip = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);

        if (!mIsDialogActive) {

            if (_needToRemindAfterSkip && _elapsedTime > SKIP_THRESHOLD) {

                // we need to show dialog
                stopRatingThread();
                showStartPopupImpl();
            }
        }
    }

    /**
     * Three-button dialog: positive rates, neutral asks for a later reminder, negative skips;
     * mRatingDialogListener handles each case.
     */
    private void showRatingPopupImpl() {
        Log.d(TAG,"showRatingPopupImpl()");

        if ((null != mCtx) && (null != mFm)) {

            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final Resources _res = mCtx.getResources();
                    final GenericAlertDialog _ratingDialog = GenericAlertDialog.getInstance(mRatingDialogListener);

                    _ratingDialog.setTitle(_res.getString(R.string.ratingDialog2Title));
                    _ratingDialog.setMessage(_res.getString(R.string.ratingDialog2Msg));
                    _ratingDialog.setPositiveBtnName(_res.getString(R.string.ratingDialogRateBtnLabel));
                    _ratingDialog.setNeutralBtnName(_res.getString(R.string.ratingDialogRemindBtnLabel));
                    _ratingDialog.setNegativeBtnName(_res.getString(R.string.ratingDialogNoBtnLabel));
                    _ratingDialog.setIsCancelable(false);
                    _ratingDialog.show(mFm, DIALOG_TAG_RATING);

                }
            });
            mIsDialogActive = true;
        }
    }

    /**
     * Yes/no question with the text shown as message only; mStartDialogListener routes the answer.
     */
    private void showStartPopupImpl() {
        Log.d(TAG,"showStartPopupImpl()");

        if ((null != mCtx) && (null != mFm)) {

            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final Resources _res = mCtx.getResources();
                    final GenericAlertDialog _startDialog = GenericAlertDialog.getInstance(mStartDialogListener);

                    _startDialog.setMessage(_res.getString(R.string.ratingDialog1Title));
                    _startDialog.setPositiveBtnName(_res.getString(R.string.ratingDialogYes));
                    _startDialog.setNegativeBtnName(_res.getString(R.string.ratingDialogNO));
                    _startDialog.setIsCancelable(false);
                    _startDialog.show(mFm, DIALOG_TAG_START);

                }
            });
            mIsDialogActive = true;
        }
    }

    /**
     * Any earlier thread is interrupted first, so repeated calls do not leave two threads adding
     * time to the same counter.
     */
    private void startRatingThread() {
        Log.d(TAG,"startRatingThread()");
        stopRatingThread();

        try {
            mRatingThread = new Thread(mRatingRunnable);
            mRatingThread.start();
        } catch (Exception ex) {
            Log.d(TAG,"startRatingThread(), ex:\n" + ex);
        }
    }

    /**
     * interrupt does not wait for the thread to end; it stops at its current or next sleep.
     * Clearing the field lets startRatingThread create a new thread.
     */
    private void stopRatingThread() {
        Log.d(TAG,"stopRatingThread()");

        if (null != mRatingThread) {
            try {
                mRatingThread.interrupt();
                mRatingThread = null;
            } catch (Exception ex) {
                Log.d(TAG, "stopRatingThread(), ex:\n" + ex);
            }
        }
    }

    //_______________________________________________________________________
    //|***********************************************************************
    //|                            PUBLIC METHODS
    //|_______________________________________________________________________

    public boolean checkIfShouldStartRatingThread() {
        // if user want to stop the rating process the rating window won't be invoked
        boolean _isRatingProcessDisabled = mSp.getBoolean(SP_RATING_DISABLED, false);
        if (_isRatingProcessDisabled) return false;

        // if some appropriate flag was set above rating thread will be started
        boolean _needToShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        // Missing preferences count as "prompt pending", so a fresh install starts the thread.
        if (_needToShow) return true;

        boolean _needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);
        if (_needToRemind) return true;

        boolean _needToRemindAfterSkip = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        if (_needToRemindAfterSkip) return true;

        // no reason to start rating thread
        return false;
    }

    /**
     * The accumulated time stays in preferences, so counting continues from the stored value on
     * the next resume; mCtx still refers to the paused activity.
     */
    public void onApplicationPause(AppCompatActivity pAct) {
        Log.d(TAG,"onApplicationPause()");

        // pause rating thread
        stopRatingThread();

        mAppIsRunning = false;
    }

    /**
     * Order matters: preferences are opened before restoreManagerState reads them, and
     * checkAppUpdate runs before checkIfShouldStartRatingThread. On a fresh install the thresholds
     * become 600,000 ms, the version check resets the flags and the thread starts.
     */
    public void onApplicationResume(AppCompatActivity pAct) {
        Log.d(TAG,"onApplicationResume()");

        mAppIsRunning = true;

        // application was launched or somehow was returned from background, so we should override activity context
        mStartTS = System.currentTimeMillis();

        mCtx = pAct;
        if (null != mCtx) {
            mFm = mCtx.getSupportFragmentManager();

            mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);

            restoreManagerState();

            // check current application version
            checkAppUpdate();

            // check if we need to start background rating thread
            if (checkIfShouldStartRatingThread()) {
                startRatingThread();
            }
        }
    }

    /**
     * Null arguments are ignored, leaving the previous value, initially the empty string.
     */
    public void setFeedbackAndroidHardwareName(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackAndroidHardwareName = pFeedbackValue;
    }

    public void setFeedbackAndroidOSVersion(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackAndroidOSVersion = pFeedbackValue;
    }

    public void setFeedbackAppID(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackAppID = pFeedbackValue;
    }

    public void setFeedbackAppName(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackAppName = pFeedbackValue;
    }

    public void setFeedbackAppVersion(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackAppVersion = pFeedbackValue;
    }

    public void setFeedbackDeviceID(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackDeviceID = pFeedbackValue;
    }

    /**
     * Null and empty addresses are ignored. Without preferences the address stays only in memory
     * until the next restoreManagerState replaces it with the stored one.
     */
    @SuppressLint("CommitPrefEdits")
    public void setFeedbackMailAddress(String pFeedbackValue) {
        Log.d(TAG,"setFeedbackMailAddress() = " + pFeedbackValue);
        if (null == pFeedbackValue) return;
        if (pFeedbackValue.isEmpty()) return;

        mFeedbackMail = pFeedbackValue;

        if (mSp != null) {
            mSp.edit().putString(SP_FEEDBACK_MAIL_ADDRESS, mFeedbackMail).commit();
        }
    }

    public void setFeedbackStorageRemaining(String pFeedbackValue) {

        if (null == pFeedbackValue) return;

        mFeedbackStorageRemaining = pFeedbackValue;
    }

    /**
     * Takes minutes as a decimal string, e.g. "15" gives 15 * 60 * 1000 = 900,000 ms. Null or
     * empty copies SHOW_THRESHOLD without storing it, so it should follow setShowThresholdTime.
     * Non-numeric text makes parseInt throw NumberFormatException to the caller, and only values
     * up to 35,791 minutes fit in an int.
     */
    @SuppressLint("CommitPrefEdits")
    public void setRemindThresholdTime(String pTime) {
        Log.d(TAG, "setRemindThresholdTime(), showTime = " + pTime + " [m]");
        if (null == pTime || pTime.isEmpty()) {
            REMIND_THRESHOLD = SHOW_THRESHOLD;
            return;
        }

        REMIND_THRESHOLD = Integer.parseInt(pTime) * 60 * 1000; // [ms]

        if (mSp != null) {
            mSp.edit().putInt(SP_REMIND_TIME, REMIND_THRESHOLD).commit();
        }
    }

    /**
     * Null or empty leaves the threshold unchanged; a valid value is stored only when preferences
     * are loaded.
     */
    @SuppressLint("CommitPrefEdits")
    public void setShowThresholdTime(String pTime) {
        Log.d(TAG, "setShowThresholdTime(), showTime = " + pTime + " [m]");
        if (null == pTime || pTime.isEmpty()) return;
        SHOW_THRESHOLD = Integer.parseInt(pTime) * 60 * 1000; // [ms]
        if (mSp != null) {
            mSp.edit().putInt(SP_SHOW_TIME, SHOW_THRESHOLD).commit();
        }
    }

    /**
     * Same conversion and fallback as setRemindThresholdTime, applied to the threshold for the
     * reminder after "no" in the rating dialog.
     */
    @SuppressLint("CommitPrefEdits")
    public void setSkipThresholdTime(String pTime) {
        Log.d(TAG, "setSkipThresholdTime(), showTime = " + pTime + " [m]");
        if (null == pTime || pTime.isEmpty()) {
            SKIP_THRESHOLD = SHOW_THRESHOLD;
            return;
        }

        SKIP_THRESHOLD = Integer.parseInt(pTime) * 60 * 1000; // [ms]
        if (mSp != null) {
            mSp.edit().putInt(SP_SKIP_TIME, SKIP_THRESHOLD).commit();
        }
    }

    /**
     * Binds the given activity and shows a dialog at once, without touching the thread or
     * preferences; the listeners record the answer only if mSp is already loaded.
     */
    public void showCancelPopup(AppCompatActivity pAct) {
        if (null == pAct) return;

        mCtx = pAct;
        mFm = mCtx.getSupportFragmentManager();

        this.showCancelPopupImpl();
    }

    public void showRatingPopup(AppCompatActivity pAct) {
        if (null == pAct) return;

        mCtx = pAct;
        mFm = mCtx.getSupportFragmentManager();

        this.showRatingPopupImpl();
    }

    public void showStartPopup(AppCompatActivity pAct) {
        if (null == pAct) return;

        mCtx = pAct;
        mFm = mCtx.getSupportFragmentManager();

        this.showStartPopupImpl();
    }

}
