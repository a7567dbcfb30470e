/*
 * Tracks app-specific external storage roots: a main storage taken from the default external files
 * directory and a primary storage that the user picks, which is stored as a path in preferences
 * and falls back to the main storage when none is stored. Checks on either storage post EV events
 * when it is not mounted. An ActivityStorageMonitor registered for an activity reacts to those
 * events with a failover dialog that can close the activity or open the storage options dialog.
 * Applying a new storage there starts PrimaryStorageMigrationLogic, which switches the primary
 * storage, moves or deletes the old ".zips" folder through FileOp with progress shown in
 * MigrationProgressDialog, and restores the old storage when the move runs short of space or is
 * canceled. The instance from get() caches both Storage objects for the whole process.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.InactiveZipDlManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Created on first get() and held in a static field. mDefaultStorage is never cleared once built,
 * and mPrimaryStorage changes only through setPrimaryStorage or a successful lookup in
 * getPrimaryStorage.
 */
public class P4PStorageManager {

    /**
     * Posted with a null payload by fireMainStorageNotMounted; ActivityStorageMonitor shows a
     * close-only failover dialog for it.
     */
    public static final String EV_MAIN_STORAGE_UNMOUNTED = "evP4PStorageMainStorageUnmounted";
    /**
     * Posted by proceedWithMigration with the migration task as payload, before the background
     * work starts.
     */
    public static final String EV_PRIMARY_STORAGE_WILL_CHANGE = "evP4PStoragePrimaryStorageWillChange";
    /**
     * Posted from doInBackground, on the task's worker thread, with the new Storage as payload,
     * and only after a MOVE_OK, DELETE_OK or LEAVE_OK result.
     */
    public static final String EV_PRIMARY_STORAGE_CHANGED = "evP4PStoragePrimaryStorageChanged";
    /**
     * Posted with a null payload by firePrimaryStorageNotMounted; the monitor's dialog for it also
     * offers the change-storage option.
     */
    public static final String EV_PRIMARY_STORAGE_UNMOUNTED = "evP4PStoragePrimaryStorageUnmounted";
    /**
     * Holds rootDir.getPath() of the chosen storage. getPrimaryStorage compares that path with the
     * roots of the available storages; when the key is missing, the main storage is used.
     */
    public static final String PREF_PRIMARY_STORAGE_PATH = "prefP4PStoragePrimaryStoragePath";

    /**
     * Built on the first getMainStorage call and reused from then on, including after the storage
     * becomes unmounted.
     */
    protected Storage mDefaultStorage;
    /**
     * Stays null while no mounted storage matches the stored path, so every getPrimaryStorage call
     * repeats the lookup until one matches.
     */
    protected Storage mPrimaryStorage;

    /**
     * One dialog is tracked for all activities. The dialog's own dismiss listener clears the
     * field, and only when the field still points at that dialog.
     */
    private static AlertDialog mLastShownStorageUnavailableFailoverDialog;

    protected static P4PStorageManager mSingleton;
    /**
     * Replaced by a new task each time the options dialog is applied; the static field keeps the
     * running task reachable after the dialog is gone.
     */
    protected static PrimaryStorageMigrationLogic mMigrationLogic;

    protected P4PStorageManager() {
        // The false argument skips the mount check, so building the singleton never posts
        // EV_MAIN_STORAGE_UNMOUNTED.
        getMainStorage(false); //cache it in case we need that later
    }

    /**
     * Result of doInBackground. MOVE_OK, DELETE_OK and LEAVE_OK keep the new storage. The
     * low-space and both canceled values switch back to the old storage.
     * NEW_STORAGE_COULD_NOT_BE_SELECTED means the switch never happened.
     */
    enum MigrationResult {
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN, //task was canceled BUT there is no tmp or broken
        CANCELED_DIRTY // task was canceled but tmp files/folders were left behind
    }

    /**
     * Picked by the user in the migration mode dialog. LEAVE_OLD_UNTOUCHED is also used without
     * asking when the old storage is null or not mounted.
     */
    enum MigrationOption {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }

    static AlertDialog getLastShownFailoverDialog() {
        return mLastShownStorageUnavailableFailoverDialog;
    }

    static void setLastShownFailoverDialog(AlertDialog pLastShownStorageUnavailableFailoverDialog) {
        mLastShownStorageUnavailableFailoverDialog = pLastShownStorageUnavailableFailoverDialog;
    }

    /**
     * The monitor keeps the activity only through a weak reference; the caller must forward the
     * activity's onStart and onStop to it.
     */
    public static ActivityStorageMonitor createMonitor(Activity pActivity) {
        return new ActivityStorageMonitor(pActivity);
    }

    /**
     * Any state other than MEDIA_MOUNTED counts as not mounted, including the read-only state. A
     * true result means the event was posted, so callers read true as "unavailable".
     */
    public static boolean fireMainStorageNotMounted() {
        boolean res = false;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_MAIN_STORAGE_UNMOUNTED, null);
            res = true;
        }
        return res;
    }


    /**
     * Same check as fireMainStorageNotMounted, but for one given directory through
     * EnvironmentCompat.getStorageState.
     */
    public static boolean firePrimaryStorageNotMounted(File pPrimaryStorageRootDir) {
        boolean res = false;
        if (!EnvironmentCompat.getStorageState(pPrimaryStorageRootDir).equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_PRIMARY_STORAGE_UNMOUNTED, null);
            res = true;
        }
        return res;
    }

    public static P4PStorageManager get() {
        if (mSingleton == null) {
            mSingleton = new P4PStorageManager();
        }
        return mSingleton;
    }

    /**
     * Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
     * gives 4,096,000. Any throwable, such as a null directory or a path StatFs cannot query,
     * yields -1. A -1 is smaller than any needed size, so callers comparing against it see too
     * little space.
     */
    public static long getAvailFsSize(File pPrimaryStorageRootDir) {
        try {
            StatFs stats = new StatFs(pPrimaryStorageRootDir.getAbsolutePath());

            return stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        }
        catch (Throwable ignored) {}

        return -1;
    }

    /**
     * Returns the application object, so storage lookups work without an activity.
     */
    private Context getContext() {
        return App.get();
    }

    /**
     * Block count times block size, or -1 when StatFs fails; the options dialog shows this value
     * next to the free size.
     */
    public static long getTotalFsSize(File pPrimaryStorageRootDir) {
        try {
            StatFs stats = new StatFs(pPrimaryStorageRootDir.getAbsolutePath());
            return stats.getBlockCountLong() * stats.getBlockSizeLong();
        }
        catch (Throwable ignored) {}

        return -1;
    }


    /**
     * Run storage check for the main AND primary external storages
     *
     * @return true if BOTH dirs are properly in place and readable/r-w
     */
    public static boolean runStorageCheck() {
        // Passing true posts EV_MAIN_STORAGE_UNMOUNTED when the main storage is not mounted, which
        // lets started monitors show their dialog. The method returns at the first failing
        // storage, so one call posts at most one unmounted event. A storage that is mounted but
        // not readable and writable fails here without any event.
        Storage mainStorage = get().getMainStorage(true);
        if (mainStorage == null || !mainStorage.isMounted() || !mainStorage.isAccessible()) {
            return false;
        }
        // With no stored preference this resolves to the main storage again, which has just passed
        // its mount check, so no second event is posted.
        Storage primaryStorage = get().getPrimaryStorage(true);
        if (primaryStorage == null || !primaryStorage.isMounted() || !primaryStorage.isAccessible()) {
            return false;
        }

        return true;
    }

    /**
     * @param pActivity
     * @param pMessage
     * @param pCloseText
     * @param pChangeOptionsText - pass null if you want to disable this option
     */
    public static void showStorageUnavailableFailoverDialog(final Activity pActivity, final String pMessage,
            final String pCloseText, final String pChangeOptionsText) {
        // runOnUiThread lets the method be called from any thread; on the UI thread it runs at
        // once.
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Failures while inspecting or dismissing the previous dialog, for example when
                // its window is already gone, are ignored so the new dialog is still shown.
                try {
                    // Repeated unmount events for the same activity show nothing new, so dialogs
                    // do not stack. A dialog still showing on a different activity is dismissed
                    // and replaced.
                    if (getLastShownFailoverDialog() != null && getLastShownFailoverDialog().isShowing()) {
                        if (getLastShownFailoverDialog().getContext().equals(pActivity)) {
                            //showing again to the same context
                            return;
                        }
                        else {
                            getLastShownFailoverDialog().dismiss();
                        }
                    }
                }
                catch (Throwable ignored) {}

                AlertDialog.Builder b = new AlertDialog.Builder(pActivity);
                // Not cancelable, so back cannot dismiss it. The positive button finishes the
                // activity, and the neutral button, when present, opens the storage options.
                b.setCancelable(false);
                b.setMessage(pMessage);
                b.setPositiveButton(pCloseText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pActivity.finish();
                    }
                });

                // The change-storage button needs a non-null label, a P4PActivity and
                // GlobalAppMonitor.isInAppProcess. The main-storage case passes a null label, so
                // it only offers closing.
                if (pChangeOptionsText != null && pActivity instanceof P4PActivity &&
                        GlobalAppMonitor.isInAppProcess(pActivity)) {
                    b.setNeutralButton(pChangeOptionsText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            P4PStorageManager.get().showStandardStorageOptionsDialog(pActivity);
                        }
                    });
                }
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The guard keeps the dismissal of an older, replaced dialog from clearing
                        // the reference to the newer one.
                        if (dialog == getLastShownFailoverDialog()) {
                            setLastShownFailoverDialog(null);
                        }
                    }
                });

                AlertDialog dlg = b.create();
                dlg.setCanceledOnTouchOutside(false);

                //everything set up, show the dialog
                dlg.show();

                // Recorded only after show(), so the next call finds a dialog that isShowing.
                setLastShownFailoverDialog(dlg);
            }
        });
    }

    /**
     * Returns one Storage per entry of getExternalFilesDirs, in the same order. The entry equal to
     * the main storage root takes the main storage's name; every other entry gets the numbered
     * external name with its index, e.g. index 1 for the second volume. A null entry, which the
     * platform reports for an unavailable volume, gives a Storage with a null root that reports
     * neither mounted nor accessible. With pRequireMountForMainStorage true and main storage
     * unmounted, an event is posted and all entries get numbered names.
     */
    public Storage[] getAvailableFileStorages(boolean pRequireMountForMainStorage) {
        File[] diskCaches = ContextCompat.getExternalCacheDirs(getContext());
        File[] listFiles = ContextCompat.getExternalFilesDirs(getContext(), null);
        Storage list[] = new Storage[listFiles.length];

        Storage mainStorage = getMainStorage(pRequireMountForMainStorage);
        File mainStorageRootDir = mainStorage != null ? mainStorage.getRootDir() : null;

        for (int i = 0; i < listFiles.length; i++) {
            String displayedName;
            // File.equals compares paths, so this matches only when both directories have the same
            // path string.
            if (mainStorageRootDir != null && mainStorageRootDir.equals(listFiles[i])) {
                displayedName = mainStorage.getDisplayedName();
            }
            else {
                displayedName = getContext()
                        .getString(R.string.p4pstorageExternalSdcardName, i)
                        .trim();
            }

            Storage curr = new Storage(listFiles[i], displayedName);
            // Pairs the files directory with the cache directory from the same volume, or with the
            // main cache directory when the root has no parent.
            curr.setupMatchingCacheDir(diskCaches);
            list[i] = curr;
        }

        return list;
    }

    /**
     * The mount check runs before the cache is read, so a cached main storage is still withheld,
     * and an event posted, when pRequireMounted is true and the storage is unmounted.
     */
    public Storage getMainStorage(boolean pRequireMounted) {
        if (pRequireMounted && fireMainStorageNotMounted()) {
            return null;
        }
        if (mDefaultStorage != null) {
            return mDefaultStorage;
        }

        // Either directory can be null when external storage is unavailable; the resulting Storage
        // then reports neither mounted nor accessible.
        File mainStoragePublicForFiles = getContext().getExternalFilesDir(null);
        File mainStoragePublicForCaches = getContext().getExternalCacheDir();

        String mainStorageDisplayedName;

        // On a removable main storage the name is the numbered external name with index 0,
        // matching its first position in getAvailableFileStorages; otherwise the internal name is
        // used.
        if (Environment.isExternalStorageRemovable()) {
            mainStorageDisplayedName = getContext()
                    .getString(R.string.p4pstorageExternalSdcardName, 0)
                    .trim();
        }
        else {
            mainStorageDisplayedName = getContext().getString(R.string.p4pstorageInternalSdcardName);
        }


        // The cache directory is set directly rather than through setupMatchingCacheDir, because
        // getExternalCacheDir already belongs to the same storage.
        mDefaultStorage = new Storage(mainStoragePublicForFiles, mainStorageDisplayedName);
        mDefaultStorage.cacheRootDir = mainStoragePublicForCaches;

        return mDefaultStorage;
    }

    /**
     * Resolves the stored path to a mounted Storage from getAvailableFileStorages. It returns null
     * when the stored path is unmounted and pRequireMounted is true, or when no mounted entry
     * matches, for example after a card was removed. With no stored path it simply returns the
     * main storage.
     */
    public Storage getPrimaryStorage(boolean pRequireMounted) {
        String prop = App.getPreferences().getString(PREF_PRIMARY_STORAGE_PATH, null);

        if (prop == null) {
            return getMainStorage(pRequireMounted);
        }

        File rootDir = new File(prop);
        if (pRequireMounted && firePrimaryStorageNotMounted(rootDir)) {
            return null;
        }

        // A cached value is returned without comparing it with the stored path; setPrimaryStorage
        // keeps the two in step.
        if (mPrimaryStorage == null) {

            // pRequireMounted is forwarded, so this lookup can also post
            // EV_MAIN_STORAGE_UNMOUNTED.
            Storage[] list = getAvailableFileStorages(pRequireMounted);
            for (int i = 0; i < list.length; i++) {
                Storage curr = list[i];
                // Only a mounted entry is taken, so an unmounted card with the stored path leaves
                // mPrimaryStorage null.
                if (curr != null && curr.isMounted() && curr.getRootDir()
                        .equals(rootDir)) {
                    mPrimaryStorage = curr;
                    break;
                }
            }
        }

        return mPrimaryStorage;
    }

    /**
     * Calculating that the zip file could in the worst case use up all the space needed
     * for the PDF file + a buffer (=PDF size / 2)
     *
     */
    public boolean insufficientDiskSpace(PdfDocument doc) {
        // The mount check can post EV_PRIMARY_STORAGE_UNMOUNTED. A null or inaccessible storage
        // reports no shortage and returns false.
        Storage s = getPrimaryStorage(true);
        if (s != null && s.isAccessible()) {
            long pdfSize = doc.getPdfSize();
            // Twice the size plus half of it, that is 2.5 times: a 40,000,000 byte PDF gives
            // 80,000,000 plus 20,000,000, which is 100,000,000 bytes required.
            long enough = (pdfSize << 1) + (pdfSize >> 1);

            return s.getAvailSize() < enough;
        }
        return false;
    }

    /**
     * Counts every external files directory the platform reports, mounted or not, and posts no
     * events.
     */
    public boolean multipleFileStorageOptionsAvailable() {
        Storage[] aList = getAvailableFileStorages(false);

        return aList != null && aList.length > 1;
    }

    /**
     * Refuses storages that are null, unmounted, or not both readable and writable, leaving the
     * previous primary in place and returning false. It also runs from doInBackground, so the
     * preference write happens on the task's thread.
     */
    public boolean setPrimaryStorage(Storage pStorage) {
        if (pStorage != null && pStorage.isMounted() && pStorage.isAccessible()) {
            mPrimaryStorage = pStorage;
            final String newPrimaryStoragePath = pStorage.getRootDir()
                    .getPath();

            // commit() writes synchronously; its boolean result is not checked, so the cache is
            // updated even if the write fails.
            App.editPreferences()
                    .putString(P4PStorageManager.PREF_PRIMARY_STORAGE_PATH, newPrimaryStoragePath)
                    .commit();

            return true;
        }
        return false;
    }

    /**
     * Shows one radio button per available storage. Apply starts a migration from the primary
     * storage as it was when the dialog opened to the selected storage; cancel re-runs the storage
     * check.
     */
    public void showStandardStorageOptionsDialog(final Activity pActivity) {
        AlertDialog.Builder b = new AlertDialog.Builder(pActivity);
        final StdSorageOptionsDialogView view = new StdSorageOptionsDialogView(pActivity);
        b.setView(view.getView());
        b.setNegativeButton(R.string.p4pstorageChooseOptionScreenCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //still might be in 'change storage' failover mode - re-run the storage check
                //(does nothing if everything is OK now)
                P4PStorageManager.runStorageCheck();
            }
        });
        b.setPositiveButton(R.string.p4pstorageChooseOptionScreenApply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Built fresh for every apply; initMigration registers lifecycle callbacks and
                // asks the user how to handle the old data.
                mMigrationLogic = new PrimaryStorageMigrationLogic();
                mMigrationLogic.initMigration(pActivity, view.mCurrPrimaryStorage, view.mSelectedStorage);
            }
        });
        b.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        AlertDialog dlg = b.create();
        // Must run before show(), because the show listener it installs fetches and disables the
        // apply button.
        view.setDialog(dlg);

        //fill the options
        view.setStorageOptions(getAvailableFileStorages(false));

        // The apply button starts disabled; it is enabled through onCheckedChanged only once the
        // selection differs from the current primary.
        dlg.show();
    }


    /**
     * App specific root storage model for internal and external storages
     *
     */
    public class Storage {
        /**
         * rootDir may be null for an unavailable volume, and every query method handles that case.
         * cacheRootDir stays null until setupMatchingCacheDir finds a match or the main storage
         * sets it. The class is an inner class because it calls the manager's getMainStorage and
         * getPrimaryStorage.
         */
        File rootDir;
        File cacheRootDir;
        String displayedName;

        protected Storage(File pRootDir, String pDisplayedName) {
            rootDir = pRootDir;
            displayedName = pDisplayedName;
        }

        /**
         * Equality depends only on the root directory; two different instances with null roots are
         * never equal. hashCode returns 0 for a null root and the root's hash otherwise, so equal
         * storages hash alike.
         */
        @Override
        public boolean equals(Object pO) {
            if (this == pO) {
                return true;
            }

            if (pO == null || getClass() != pO.getClass()) {
                return false;
            }

            Storage storage = (Storage) pO;

            return rootDir != null && storage.rootDir != null && rootDir.equals(storage.rootDir);

        }

        /**
         * Returns -1 when the size cannot be read, including for a null root.
         */
        public long getAvailSize() {
            return P4PStorageManager.getAvailFsSize(rootDir);
        }

        public File getCacheRootDir() {
            return cacheRootDir;
        }

        public String getDisplayedName() {
            return displayedName;
        }


        public File getRootDir() {
            return rootDir;
        }

        public long getTotalSize() {
            return P4PStorageManager.getTotalFsSize(rootDir);
        }

        @Override
        public int hashCode() {
            if (rootDir == null) {
                return 0;
            }
            else {
                return rootDir.hashCode();
            }
        }

        /**
         * File.canRead and File.canWrite must both hold; a mounted storage that fails either is
         * rejected by runStorageCheck and setPrimaryStorage.
         */
        public boolean isAccessible() {
            if (rootDir == null) {
                return false;
            }

            return rootDir.canRead() && rootDir.canWrite();
        }

        /**
         * Only the exact MEDIA_MOUNTED state counts, so a read-only volume reports false.
         */
        public boolean isMounted() {
            if (rootDir == null) {
                return false;
            }
            return EnvironmentCompat.getStorageState(rootDir)
                    .equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * Uses getPrimaryStorage(false), so no events are posted. The result is false when no
         * primary storage resolves, because equals returns false for null.
         */
        public boolean isPrimary() {
            return equals(getPrimaryStorage(false));
        }

        /**
         * Matches by shared parent: a root of /x/pkg/files pairs with a cache of /x/pkg/cache
         * because both parents are /x/pkg. The first match wins. With no match, cacheRootDir keeps
         * its previous value. A null root, or a root without a parent, takes the main storage's
         * cache directory instead.
         */
        public void setupMatchingCacheDir(File[] pCaches) {
            File parent1 = rootDir == null ? null : rootDir.getParentFile();
            File parent2;
            if (parent1 == null) {
                cacheRootDir = getMainStorage(false).getCacheRootDir();
            }
            else {
                for (int i = 0; i < pCaches.length; i++) {
                    File cache = pCaches[i];
                    if (cache != null && cache.getParentFile() != null) {
                        parent2 = cache.getParentFile();
                        if (parent2.equals(parent1)) {
                            cacheRootDir = cache;
                            break;
                        }
                    }
                }
            }
        }


    }

    /**
     * One monitor per activity: onStart marks it started, registers it for both unmounted events
     * and runs the storage check, while onStop only clears the flag. Events received while stopped
     * are ignored and return false.
     */
    public static class ActivityStorageMonitor implements EvReceiver {
        /**
         * Weak, so a monitor that outlives its activity does not keep it in memory.
         */
        protected WeakReference<Activity> mActivity;
        protected boolean mStarted;

        //optional params
        protected String mCustomMainMsgText;
        /**
         * Each custom text is null by default; uiEvent then uses the matching string resource.
         */
        protected String mCustomPrimaryMsgText;
        protected String mCustomCloseBtnText;
        protected String mCustomChangeStorageText;

        protected ActivityStorageMonitor(Activity pActivity) {
            mActivity = new WeakReference<Activity>(pActivity);
        }

        /**
         * Setting mStarted and registering before runStorageCheck lets this monitor receive the
         * unmounted events the check may post. When the check passes and ZipDlManager is still the
         * inactive placeholder, the manager is set up with the primary storage and evAppInitDone
         * is posted with the app state. When the check fails, the manager is set up with a null
         * storage and evAppInitDone is still posted, on every failing onStart.
         */
        public void onStart() {
            mStarted = true;
            EV.register(EV_MAIN_STORAGE_UNMOUNTED, this);
            EV.register(EV_PRIMARY_STORAGE_UNMOUNTED, this);

            if (P4PStorageManager.runStorageCheck()) {
                if (ZipDlManager.get() instanceof InactiveZipDlManager) {
                    // The check just passed, so this normally resolves to a mounted storage; true
                    // again posts an event if the state changed in between.
                    Storage s = P4PStorageManager.get().getPrimaryStorage(true);

                    ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(),s);

                    //normal post process is: init zip dl manager / show app boot up sequence
                    AppState state = App.get().getState();
                    if(state != null){
                        EV.post("evAppInitDone",state);
                    }
                }

                //everything seems fine now, if a dialog was part of this Activity lifecycle, make sure to dismiss
                if (P4PStorageManager.getLastShownFailoverDialog() != null) {
                    // Dismisses the tracked dialog whatever activity it was shown on, since
                    // storage is now usable.
                    P4PStorageManager.getLastShownFailoverDialog().dismiss();
                }
            }
            else {
                //triggered the check, but therre was no storage available
                //-> post zip finc without init
                ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(),null);

                //normal post process is: init zip dl manager / show app boot up sequence
                AppState state = App.get().getState();
                if(state != null){
                    EV.post("evAppInitDone",state);
                }
            }
        }

        /**
         * Listener registrations stay in place; only the started flag is cleared.
         */
        public void onStop() {
            mStarted = false;
        }

        public void setmCustomChangeStorageText(String mCustomChangeStorageText) {
            this.mCustomChangeStorageText = mCustomChangeStorageText;
        }


        public void setmCustomCloseBtnText(String mCustomCloseBtnText) {
            this.mCustomCloseBtnText = mCustomCloseBtnText;
        }

        public void setmCustomMainMsgText(String mCustomMainMsgText) {
            this.mCustomMainMsgText = mCustomMainMsgText;
        }



        public void setmCustomPrimaryMsgText(String mCustomPrimaryMsgText) {
            this.mCustomPrimaryMsgText = mCustomPrimaryMsgText;
        }


        /**
         * Returns false when stopped, when the activity has been collected, or for any other
         * event; otherwise it returns mStarted, which is true here.
         */
        @Override
        public boolean uiEvent(String pEvent, Object pMsg) {
            if (!mStarted) {
                return false;
            }

            if (pEvent.equals(EV_MAIN_STORAGE_UNMOUNTED)) {
                ///////////////////////////////////////////////////////////////
                //here: not possible to use the app because the main SD card / primary storage is missing
                ///////////////////////////////////////////////////////////////

                Activity activity = mActivity.get();
                if (activity == null) {
                    return false;
                }

                String msgText = mCustomMainMsgText == null ?
                        activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp) :
                        mCustomMainMsgText;
                String closeText = mCustomCloseBtnText == null ?
                        activity.getString(R.string.p4pstorageUnmountedCloseTheApp) :
                        mCustomCloseBtnText;

                // The null change-storage text hides the neutral button: with main storage
                // missing, no alternative is offered.
                showStorageUnavailableFailoverDialog(activity, msgText, closeText, null);

            }
            else if (pEvent.equals(EV_PRIMARY_STORAGE_UNMOUNTED)) {
                ///////////////////////////////////////////////////////////////
                //here: not possible to use the app because the main SD card / primary storage has been unmounted
                ///////////////////////////////////////////////////////////////

                Activity activity = mActivity.get();
                if (activity == null) {
                    return false;
                }

                String msgText = mCustomPrimaryMsgText == null ?
                        activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp) :
                        mCustomPrimaryMsgText;
                String closeText = mCustomCloseBtnText == null ?
                        activity.getString(R.string.p4pstorageUnmountedCloseTheApp) :
                        mCustomCloseBtnText;
                String changeStorageText = mCustomChangeStorageText == null ?
                        activity.getString(R.string.p4pstorageUnmountedChangeStorage) :
                        mCustomChangeStorageText;

                // Unlike the main-storage case, this passes a change-storage label, so a
                // P4PActivity in the app process can open the options dialog.
                showStorageUnavailableFailoverDialog(activity, msgText, closeText, changeStorageText);

            }

            return mStarted;
        }

    }

    /**
     * Holds the content view and state of the storage options dialog. mCurrPrimaryStorage is fixed
     * at construction, mSelectedStorage follows the checked radio button, and mApplyButton stays
     * null until the dialog is shown.
     */
    public class StdSorageOptionsDialogView implements DialogInterface.OnShowListener,
            RadioGroup.OnCheckedChangeListener {

        protected View mView;
        protected Context mCtx;
        protected RadioGroup mRadioGroup;
        protected Storage mCurrPrimaryStorage;
        protected Button mApplyButton;
        protected Storage mSelectedStorage;
        protected AlertDialog mDialog;

        public StdSorageOptionsDialogView(Context pContext) {
            mCtx = pContext;
            LayoutInflater inf = LayoutInflater.from(pContext);
            // The throwaway FrameLayout parent lets the layout resolve its parameters while
            // attachToRoot false keeps the view unattached for setView.
            mView = inf.inflate(R.layout.p4pstorage_manager_options_dialog, new FrameLayout(pContext), false);
            mView.setTag(this);
            mRadioGroup = mView.findViewById(R.id.p4pstorageDialogRadioGroup);
            // Both start as the same value, which is null when no primary storage resolves; in
            // that case apply becomes enabled by any change of selection.
            mCurrPrimaryStorage = mSelectedStorage = getPrimaryStorage(false);//"false" - no mount required, we do not want
            //to post events when calling this
        }

        public View getView() {
            return mView;
        }

        /**
         * Scans every child rather than using checkedId, so each child must be a RadioButton
         * tagged with its Storage, as setStorageOptions adds them. Apply is enabled only when the
         * selection differs from the primary at open time.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton c = (RadioButton) group.getChildAt(i);
                if (c.isChecked()) {
                    mSelectedStorage = (Storage) c.getTag();
                }
            }

            if (mCurrPrimaryStorage != null && mCurrPrimaryStorage.equals(mSelectedStorage)) {
                //no change, disable apply
                mApplyButton.setEnabled(false);
            }
            else {
                //something has changed - enabl apply button
                mApplyButton.setEnabled(true);
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // AlertDialog creates its buttons only when shown, so the apply button is fetched
            // here; it starts disabled because the initial selection is the current primary.
            mApplyButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            mApplyButton.setEnabled(false);
        }


        protected void setDialog(AlertDialog pDialog) {
            mDialog = pDialog;
            mDialog.setOnShowListener(this);
        }

        /**
         * Builds a label per storage, either "( NOT MOUNTED )" or the total and free sizes, plus "
         * - ACTIVE" for the current primary. Unmounted or inaccessible storages are disabled. The
         * entry that isPrimary reports is checked even when it is disabled.
         */
        public void setStorageOptions(Storage[] pStorages) {
            StringBuilder tmp = new StringBuilder();
            for (int i = 0; i < pStorages.length; i++) {
                Storage curr = pStorages[i];

                // The builder is reused across iterations, so it is emptied before each label.
                tmp.setLength(0);
                tmp.trimToSize();

                tmp.append(curr.getDisplayedName());

                RadioButton btn = new AppCompatRadioButton(mCtx);

                if (!curr.isMounted() || !curr.isAccessible()) {
                    tmp.append(" ( NOT MOUNTED )");
                    btn.setEnabled(false);
                }
                else {
                    tmp.append(" ( ");
                    tmp.append(TextUtils.formatSizeSmart(curr.getTotalSize()));
                    tmp.append(" total / ");
                    tmp.append(TextUtils.formatSizeSmart(curr.getAvailSize()));
                    tmp.append(" free )");
                    if (curr.equals(mCurrPrimaryStorage)) {
                        tmp.append(" - ACTIVE");
                    }
                    btn.setEnabled(true);
                }

                btn.setTag(curr);
                btn.setText(tmp.toString());
                mRadioGroup.addView(btn);
                //setup initial state
                if (curr.isPrimary()) {
                    btn.setChecked(true);
                }
            }

            // Installed only after the loop, so the initial setChecked calls do not reach
            // onCheckedChanged while mApplyButton is still null before onShow.
            mRadioGroup.setOnCheckedChangeListener(this);
        }

    }

    /**
     * Sandbox class for handling all the crazy internal modes of the migration
     *
     */
    public static class PrimaryStorageMigrationLogic extends P4PAsyncTask<MigrationOption, Integer, MigrationResult>
            implements EvReceiver, Application.ActivityLifecycleCallbacks {

        /**
         * Progress values 0 and -1 are sentinels that onProgressUpdate turns into an indeterminate
         * or hidden bar; any other value is published together with a maximum. A real progress of
         * 0 therefore also shows as indeterminate.
         */
        public static final int INDETERMINATE_PROGRESS = 0;
        public static final int HIDE_PROGRESS = -1;
        public static final int MAX_PROGRESS = 10000;
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes are kept free on the target: with 500,000,000 bytes
         * free, a move is allowed for at most 489,514,240 bytes of data.
         */
        private static final long TARGET_STORAGE_SIZE_MARGIN = 1024 * 1024 * 10; //10mb margin for move op

        /**
         * mOld may be null when no previous primary resolved; getFormattedMsg and the mode dialog
         * handle that. mNew must be non-null, because getFormattedMsg reads its name
         * unconditionally.
         */
        protected Storage mOld;
        protected Storage mNew;
        /**
         * Set in onPostExecute; once it is non-null, uiEvent drops every further file progress
         * event.
         */
        protected volatile MigrationResult mMigrationStatus = null;
        protected MigrationProgressDialog mProgressDialog;
        protected long mMigrationDataSize = 0;
        protected int mMigrationFilesCount = 0;
        /**
         * Last decoded progress event, kept so onActivityResumed can replay it on the dialog for
         * the resumed activity.
         */
        protected FileOp.EventData mFOP;
        /**
         * Time of the last published numeric progress, used by updateProgress to limit updates to
         * about one per 50 ms.
         */
        private long mLastProgressUpdate = 0;
        /**
         * Points at the activity most recently resumed, or the one that started the migration. It
         * is cleared when that activity stops, and dialogs are built on it.
         */
        private WeakReference<Activity> mActivity;
        /**
         * The move or delete operation currently running; it is null until the background work
         * creates it.
         */
        protected FileOp mFileOp;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Clearing mFOP before replaying makes uiEvent build a fresh EventData from the saved
            // payload, just as for the first event.
            mActivity = new WeakReference<Activity>(activity);
            //no file operation progress received yet - nothing to restore
            if (mFOP == null) {
                return;
            }
            Object[] oldFopData = mFOP.data;
            mFOP = null;
            uiEvent("eventFileCopyStatuUpdate", oldFopData);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity pActivity) {

        }

        @Override
        public void onActivityStopped(Activity pActivity) {
            // Only the tracked activity matters. Its dialog is dismissed so no window stays on a
            // stopped activity, and clearing the reference makes getActivity return null, so UI
            // updates are skipped until another activity resumes.
            if (pActivity == mActivity.get()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss2();
                }
                mActivity.clear();
            }
        }

        private void updateProgress(int pCurrProgress, int pMaxProgress) {
            // Sentinels are always published. Numeric progress is published only when more than 50
            // ms have passed: after a publish at time t, a call at t+30 is dropped and one at t+51
            // goes through. The first numeric call always passes, because the timestamp starts at
            // 0.
            if (pCurrProgress == INDETERMINATE_PROGRESS || pCurrProgress == HIDE_PROGRESS) {
                publishProgress(pCurrProgress);
            }
            else {
                long now = System.currentTimeMillis();
                if (now - mLastProgressUpdate > 50) {
                    publishProgress(pCurrProgress, pMaxProgress);
                    mLastProgressUpdate = now;
                }
            }
        }

        /**
         * Skipped when no activity is tracked. It relies on mProgressDialog having been created by
         * setupProgressDialog before the posted runnable runs.
         */
        private void updateProgressMessage(final String pMessage) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setDescription(pMessage);
                }
            });
        }

        /**
         * Synchronized with itself only. Called before mFileOp exists, it throws a
         * NullPointerException that is swallowed, so the cancel button then has no effect.
         */
        public synchronized void cancelAllChanges() {
            try{
                mFileOp.cancel(true);
            }catch(Throwable t){}
        }

        /**
         * Acquire a cross app context as long as the app is in foreground
         */
        protected Activity getActivity() {
            // Returns null after the tracked activity has stopped and before another resumes;
            // callers check for that.
            return mActivity.get();
        }

        /**
         * Resolves the string resource, then fills in the same four arguments as
         * getFormattedMsg(String).
         */
        protected String getFormattedMsg(int pMsgId) {
            return getFormattedMsg(App.get().getString(pMsgId));
        }

        /**
         * The fields and lifecycle callbacks are set up before the mode dialog, so the activity is
         * tracked from the start; onPostExecute unregisters the callbacks.
         */
        protected void initMigration(Activity pActivity, Storage pOld, Storage pNew) {
            mOld = pOld;
            mNew = pNew;
            mActivity = new WeakReference<Activity>(pActivity);

            App.get()
                    .registerActivityLifecycleCallbacks(this);

            p4pStorageOnInitPrimaryStorageMigration(mOld, mNew);
        }

        /**
         * Lets the user choose how the data on the old storage is handled;
         * an unmounted old storage is left untouched.
         *
         * @param pOld
         * @param pNew
         */
        public void p4pStorageOnInitPrimaryStorageMigration(final Storage pOld, final Storage pNew) {

            // Without a mounted old storage there is nothing to move or delete, so the mode dialog
            // is skipped and the migration starts with the old data left alone.
            if (pOld == null || !pOld.isMounted()) {
                proceedWithMigration(MigrationOption.LEAVE_OLD_UNTOUCHED);
                return;
            }

            // Posted to the UI thread through App and built on the activity tracked at run time.
            // Html.fromHtml renders markup in the description, which receives the old and new
            // names as its two arguments.
            App.get()
                    .postOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(App.get()
                                    .getString(R.string.p4pstorageChooseMigrationMode));
                            b.setMessage(Html.fromHtml(String.format(App.get()
                                    .getString(R.string.p4pstorageChooseMigrationModeDescription), pOld.getDisplayedName(),
                                    pNew.getDisplayedName())));
                            // Positive moves the data, negative deletes it and neutral leaves it.
                            // Each click starts the migration before the dialog is dismissed.
                            b.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int pWhich) {
                                    proceedWithMigration(MigrationOption.MOVE_OLD_TO_NEW);
                                    pDialog.dismiss();
                                }
                            });
                            b.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int pWhich) {
                                    proceedWithMigration(MigrationOption.DELETE_OLD);
                                    pDialog.dismiss();
                                }
                            });
                            b.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int pWhich) {
                                    proceedWithMigration(MigrationOption.LEAVE_OLD_UNTOUCHED);
                                    pDialog.dismiss();
                                }
                            });

                            AlertDialog dlg = b.create();
                            dlg.show();
                        }
                    });
        }

        /**
         * Runs from onPostExecute. With no tracked activity it returns at once, which also skips
         * the evAppInitDone post at the end.
         */
        public void p4pStorageOnPrimaryStorageMigrationDone(Storage pOld, Storage pNew, MigrationResult pResult) {

            Activity a = getActivity();
            if (a == null) {
                return;
            }
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss2();
                    }

                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setCancelable(false);

                    // The switch has a case for every MigrationResult value: success, canceled and
                    // failed results each get their own title.
                    switch (pResult) {
                        case LEAVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
                            break;
                        case CANCELED_CLEAN:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
                            break;
                        case CANCELED_DIRTY:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
                            break;
                        case DELETE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
                            break;
                        case MOVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
                            break;
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            break;
                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            break;
                    }

                    b.setPositiveButton("Ok", null);
                    AlertDialog dlg = b.create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                }
            });

            // Posted whatever the result, right after the result dialog is queued for the UI
            // thread.
            EV.post("evAppInitDone", App.get().getState());
        }

        /**
         * Runs on the task's background thread. LEAVE_OLD_UNTOUCHED returns without touching any
         * files; both other options work only on the ".zips" folder under the old root. FileOp
         * progress reaches uiEvent through the registered event.
         */
        public MigrationResult p4pStorageRunPrimaryStorageDataMigration(Storage pOld, Storage pNew, MigrationOption pOption) {

            if (pOption == MigrationOption.LEAVE_OLD_UNTOUCHED) {
                return MigrationResult.LEAVE_OK;
            }

            boolean res;
            updateProgress(INDETERMINATE_PROGRESS, 0);
            updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));

            if (pOption == MigrationOption.MOVE_OLD_TO_NEW) {

                // Source and target are both the ".zips" folder, so only that folder is moved;
                // other data under the old root stays.
                File srcDir = new File(pOld.getRootDir(), ".zips");
                File targetDir = new File(pNew.getRootDir(), ".zips");

                targetDir.mkdirs();

                mFileOp = FileOp.createMove(srcDir, targetDir);
                EV.register("eventFileCopyStatuUpdate", this);

                // Free space on the new storage is read before the stat pass, minus the 10 MB
                // margin; a failed size read of -1 makes this negative, so any data counts as too
                // large.
                long newAvail = mNew.getAvailSize() - TARGET_STORAGE_SIZE_MARGIN;//10mb margin

                // runStat fills in the total size and file count that the space check and the
                // formatted messages use.
                res = mFileOp.runStat();
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();

                // A canceled stat pass reports its clean or dirty state. Any other failed stat
                // falls through to the space check and is reported as low space.
                if (!res && mFileOp.isCanceled()) {
                    if(mFileOp.getState() == FileOp.STATE.CANCELED){
                        return MigrationResult.CANCELED_CLEAN;
                    }
                    else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY){
                        return MigrationResult.CANCELED_DIRTY;

                    }
                }
                // Example: 513,802,240 usable bytes against 520,000,000 bytes of data returns low
                // space before anything is moved.
                if (!res || newAvail < mFileOp.getTotalSrcSize()) {
                    return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                }

                mFileOp.setCancelTopLevelOnly(false);
                if (mFileOp.runOp()) {
                    return MigrationResult.MOVE_OK;
                }
                else if(mFileOp.getState() == FileOp.STATE.CANCELED){
                    return MigrationResult.CANCELED_CLEAN;
                }
                else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY){
                    return MigrationResult.CANCELED_DIRTY;

                }
                // A move that fails in a state other than the two canceled ones is also reported
                // as low space, which makes doInBackground switch back to the old storage.
                return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
            }
            else if (pOption == MigrationOption.DELETE_OLD) {

                // No space check here, since deleting frees space. A stat that fails without a
                // cancel still goes on to runOp.
                File srcDir = new File(pOld.getRootDir(), ".zips");
                mFileOp = FileOp.createDelete(srcDir);
                EV.register("eventFileCopyStatuUpdate", this);

                res = mFileOp.runStat();
                if(!res && mFileOp.isCanceled()){
                    if(mFileOp.getState() == FileOp.STATE.CANCELED){
                        return MigrationResult.CANCELED_CLEAN;
                    }
                    else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY){
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                // The totals are read only after the cancel check, unlike the move branch, and are
                // used for the formatted messages.
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();

                mFileOp.setCancelTopLevelOnly(true);
                if (mFileOp.runOp()) {
                    return MigrationResult.DELETE_OK;
                }else if(mFileOp.getState() == FileOp.STATE.CANCELED){
                    return MigrationResult.CANCELED_CLEAN;
                }
                else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY){
                    return MigrationResult.CANCELED_DIRTY;

                }
            }

            // Reached when the delete fails in a state other than the two canceled ones, or for
            // any other option value; LEAVE_OK keeps the new primary storage.
            return MigrationResult.LEAVE_OK;
        }

        protected void proceedWithMigration(MigrationOption pWithOption) {
            // Only the move and delete options get a cancelable progress dialog; leaving the data
            // shows none before the result dialog.
            switch (pWithOption) {
                case MOVE_OLD_TO_NEW:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
                    break;
                case DELETE_OLD:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
                    break;
            }

            //make sure noting is running which interferes with the migration
            PdfPPDService.requestCancelAllTasks(App.get());
            // PDF tasks and zip downloads are stopped first, so neither writes to a storage while
            // the primary switches and files move.
            ZipDlManager.get()
                    .stopAllTasks();

            EV.post(EV_PRIMARY_STORAGE_WILL_CHANGE, this);
            // The option becomes pParams[0] in doInBackground.
            executeOnZipDownloadExecutor(pWithOption);
        }

        /**
         * Replaces any existing progress dialog with a new one; pCancelable decides whether it
         * gets the cancel button. Does nothing while no activity is tracked.
         */
        protected void setupProgressDialog(final String pMsg, final boolean pCancelable) {
            Activity act = getActivity();
            if (act == null) {
                return;
            }
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss2();
                    }
                    // The constructor inflates its layout from the migration's current activity,
                    // so it needs a tracked activity.
                    mProgressDialog = new MigrationProgressDialog(PrimaryStorageMigrationLogic.this, pMsg, pCancelable);
                    mProgressDialog.show2();
                }
            });
        }

        /**
         * Handles FileOp progress events until the result is known. With no activity it still
         * returns true, but without decoding, so mFOP keeps the older data for the replay in
         * onActivityResumed.
         */
        @Override
        public boolean uiEvent(String pEvent, Object pMsg) {

            if (pEvent.equals("eventFileCopyStatuUpdate")) {
                //check if everything has finished
                if (mMigrationStatus != null) {
                    return false;
                }

                Activity act = getActivity();
                if (act == null) {
                    return true;
                }

                // The first payload creates the EventData; every payload, the first included, then
                // goes through decode, and a false result leaves the dialog untouched.
                if (mFOP == null) {
                    mFOP = new FileOp.EventData((Object[]) pMsg);
                }

                if (mFOP.decode((Object[]) pMsg)) {

                    switch (mFOP.state) {
                        case CALCULATING:
                            // show2 re-shows a dialog that onActivityStopped dismissed.
                            mProgressDialog.show2();
                            if (mFOP.stateChanged) {
                                mProgressDialog.showIndeterminateProgress();
                            }
                            mProgressDialog.setFilesProgress(mFOP.filesCopied,
                                    mFOP.totalFiles);
                            return true;

                        case COPY:
                            mProgressDialog.show2();

                            if (mFOP.stateChanged) {
                                updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
                            }

                            mProgressDialog.setFilesProgress(mFOP.filesCopied,
                                    mFOP.totalFiles);
                            // Sizes are shifted into KiB so they fit an int: 3,221,225,472 bytes
                            // become 3,145,728.
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10),
                                    (int) (mFOP.totalSize >> 10));
                            return true;

                        case DELETE:
                            mProgressDialog.show2();

                            if (mFOP.stateChanged) {
                                updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
                                // The cancel button stays enabled only when the operation itself
                                // is a delete; the delete phase of a move disables it.
                                mProgressDialog.setApplyEnabled(mFOP.fileOp.getType() == FileOp.TYPE.DELETE);
                            }
                            mProgressDialog.setFilesProgress(mFOP.filesCopied,
                                    mFOP.totalFiles);
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10),
                                    (int) (mFOP.totalSize >> 10));
                            return true;

                        // A state change rebuilds the dialog without a cancel button. The counters
                        // run backwards: with 40 files and 10 copied, 30 of 40 is shown.
                        case REVERT:
                            if (mFOP.stateChanged) {
                                setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles), false);
                            }
                            mProgressDialog.setFilesProgress(mFOP.totalFiles - mFOP.filesCopied,
                                    mFOP.totalFiles);
                            mProgressDialog.setProgress(mFOP.totalFiles - mFOP.filesCopied,
                                    mFOP.totalFiles);
                            return true;

                    }

                }
            }
            return false;
        }

        /**
         * The primary storage is switched before any file work, so the preference already names
         * the new storage during migration. If setPrimaryStorage refuses, nothing else is touched.
         */
        @Override
        protected final MigrationResult doInBackground(MigrationOption... pParams) {
            MigrationOption option = pParams[0];

            if (!P4PStorageManager.get()
                    .setPrimaryStorage(mNew)) {
                return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            }

            MigrationResult res = p4pStorageRunPrimaryStorageDataMigration(mOld, mNew, option);

            //-----------------------------------------
            //on success, re-init the ZIP manager sandbox with the path of the 'new primary storage';
            //otherwise switch the primary storage back to the 'old' one
            //so that the app can still run properly.
            //-----------------------------------------

            switch (res) {
                // On success the zip manager is set up again on the new root and
                // EV_PRIMARY_STORAGE_CHANGED is posted.
                case MOVE_OK:
                case DELETE_OK:
                case LEAVE_OK:
                    //reinit notification
                    ZipDlManager.init(App.get()
                            .getApplicationContext(), mNew.getRootDir());
                    EV.post(EV_PRIMARY_STORAGE_CHANGED, mNew);
                    break;
                // Switching back fails when mOld is null or no longer mounted and accessible; the
                // new storage then stays primary. NEW_STORAGE_COULD_NOT_BE_SELECTED matches no
                // case and changes nothing.
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                case CANCELED_CLEAN:
                case CANCELED_DIRTY:
                    P4PStorageManager.get()
                            .setPrimaryStorage(mOld);
                    break;
            }

            return res;
        }

        /**
         * The arguments are the old name, or "" when there is none, the new name, the formatted
         * data size and the file count. String.format ignores extra arguments, so each message
         * uses only the positions it refers to.
         */
        protected String getFormattedMsg(String pMsg) {
            return String.format(pMsg, mOld != null ? mOld.getDisplayedName() : "", mNew.getDisplayedName(),
                    TextUtils.formatSizeSmart(mMigrationDataSize), mMigrationFilesCount);
        }

        @Override
        protected void onPostExecute(MigrationResult pResult) {
            // Runs on the UI thread. Setting mMigrationStatus before showing the result makes
            // uiEvent ignore progress events that arrive late.
            App.get()
                    .unregisterActivityLifecycleCallbacks(this);
            mMigrationStatus = pResult;
            p4pStorageOnPrimaryStorageMigrationDone(mOld, mNew, mMigrationStatus);
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Sentinels arrive as one value, numeric progress as value and maximum. Exceptions are
         * ignored, for example when mProgressDialog has not been created yet.
         */
        @Override
        protected void onProgressUpdate(Integer... pValues) {
            int prg = pValues[0];
            try {
                if (prg == HIDE_PROGRESS) {
                    mProgressDialog.hideProgressBar();
                }
                else if (prg == INDETERMINATE_PROGRESS) {
                    mProgressDialog.showIndeterminateProgress();
                }
                else {
                    int max = pValues[1];
                    mProgressDialog.setProgress(prg, max);
                }
            }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Wraps the progress AlertDialog so it can be hidden and shown again. show2 and dismiss2 check
     * the dialog state first, and the positive button, labelled with the cancel string, cancels
     * the file operation.
     */
    static class MigrationProgressDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnShowListener,DialogInterface.OnDismissListener {
        protected ProgressBar progressBar;
        protected String message;
        protected boolean cancelable;
        protected PrimaryStorageMigrationLogic migration;
        protected TextView descriptionView;
        protected TextView filesView;
        protected AlertDialog dialog;
        protected Button applyButton;

        protected MigrationProgressDialog(PrimaryStorageMigrationLogic pMigration, String pMsg,
                boolean pCancelable) {

            migration = pMigration;
            message = pMsg;
            cancelable = pCancelable;

            createDialog();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The click also closes the dialog. Any later CALCULATING, COPY or DELETE event shows
            // it again through show2.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                migration.cancelAllChanges();
            }
        }

        /**
         * Only a showing dialog is dismissed, so repeated calls do nothing.
         */
        public void dismiss2() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public void hideProgressBar() {
            progressBar.setVisibility(View.GONE);
        }


        @Override
        public void onDismiss(final DialogInterface dialog) {
        }

        /**
         * Needs a tracked activity, since both the layout and the builder use
         * migration.getActivity(). The dialog is not cancelable and gets its cancel button only
         * when cancelable is set.
         */
        protected void createDialog() {
            View v = LayoutInflater.from(migration.getActivity())
                    .inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(migration.getActivity()), false);

            descriptionView = v.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(this.message);
            progressBar = v.findViewById(R.id.p4pstorageMigrationDialogProgress);
            filesView = v.findViewById(R.id.p4pstorageMigrationDialogFiles);

            AlertDialog.Builder b = new AlertDialog.Builder(migration.getActivity());
            b.setView(v);
            b.setTitle(R.string.p4pstorageMigrationScreenTitle);
            b.setCancelable(false);
            if (cancelable) {
                b.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            }
            b.setOnDismissListener(this);

            dialog = b.create();
            dialog.setOnShowListener(this);

            dialog.setCanceledOnTouchOutside(false);
        }

        public void setApplyEnabled(boolean pApplyEnabled) {
            applyButton.setEnabled(pApplyEnabled);
        }

        /**
         * Fills the file counter string resource with the two counts, e.g. 12 and 40.
         */
        public void setFilesProgress(int pCurrFile, int pTotalFiles) {
            filesView.setText(filesView.getContext()
                    .getString(R.string.p4pstorageMigrationProgressFile, pCurrFile,
                            pTotalFiles));
        }

        public void setDescription(String pMsg) {
            descriptionView.setText(pMsg);
        }

        /**
         * The maximum is set before the progress because ProgressBar clamps progress to the
         * current maximum: with an old maximum of 100, setting 3000 first would show 100.
         */
        public void setProgress(int pCurr, int pMax) {
            progressBar.setMax(pMax);
            progressBar.setProgress(pCurr);
            progressBar.setIndeterminate(false);

            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Re-shows the existing dialog if it is hidden; the create branch covers a dialog that was
         * never built.
         */
        public void show2() {
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
            else {
                createDialog();
                dialog.show();
            }
        }

        public void showIndeterminateProgress() {
            progressBar.setIndeterminate(true);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onShow(DialogInterface pDialog) {
            // Buttons exist only after show, so the cancel button is fetched here; it is null when
            // the dialog was created without it.
            applyButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }


    }
}
