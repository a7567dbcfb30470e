/*
 * Base activity for the app's screens. A static stack shared by all instances tracks which
 * activity was resumed most recently, so App always knows the current one. It shows blocking
 * progress, error, toast and save-App-ID dialogs, plus hello and in-app message dialogs. It builds
 * PDF and HTML reader openers: openReader picks the reader by document type, and prepare*Opener
 * chooses the zip directory, start page, preview limit and page-by-page extras. Lifecycle
 * callbacks pass push opens, payment results and permission results to library singletons, and
 * onDestroy ends the process only when a shutdown flag was set.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class P4PActivity extends AppCompatActivity implements App.AppInitListener, ProgressDialogProvider
{
	public static final String TAG = "P4PActivity";
	/**
	 * Key in the default preferences marking that the save-App-ID dialog has been shown; the
	 * dialog's show listener writes it, and non-forced calls of showSaveAppIdDialog skip the
	 * dialog once it is set.
	 */
	private static final String SAVE_APP_ID_DIALOG_SHOWN_PREF = "SaveAppIdDialogShown";
	/**
	 * Static stack shared by every instance. onResume moves an instance to the top, onStop pops it
	 * only while it is on top, and onDestroy removes it from anywhere. After each change App's
	 * current activity is set to the new top, or to null when the stack is empty.
	 */
	private static final Stack<P4PActivity> mP4PActivityStack = new Stack<>();
	/**
	 * Static, so the loaded-from-cache message appears at most once per process across all
	 * activities; handleINIT_OK_CACHED clears it after the first show.
	 */
	protected static boolean mShouldShowLoadedFromCacheMsg = true;
	/**
	 * True between onResume and onPause; exposed through isResumedAux.
	 */
	private boolean mIsResumed = false;
	private InputMethodManager mInputMethodManager;
	protected P4PStorageManager.ActivityStorageMonitor mStorageMonitor;
	private ProgressDialog mProgressDialog;
	private AlertDialog mSaveAppIdDialog;
	private AlertDialog mUpdateIssuePopup;
	/**
	 * Origin fragment, document and tag are captured by issueUpdatePopupShow and read by the
	 * popup's click handler. The fragment is cleared after use, so later clicks fall back to this
	 * activity's own handlers.
	 */
	private P4PFragment mUpdateIssuePopupOriginFragment;
	private PdfDocument mUpdateIssuePopupPdfDocument;
	private Object mUpdateIssuePopupTag;
	/**
	 * Most recent toast dialog. Its own timer resets it to null only while it still refers to that
	 * dialog, and onDestroy dismisses it if it is still showing.
	 */
	protected AlertDialog mToastDialog = null;
	/**
	 * Set only when new in-app messages are shown as a floating dialog, so the next
	 * layoutShowNewInappMessages call can dismiss it before showing another.
	 */
	protected InAppMessageDialogFragment mCurrentlyShownInappMessagesDialogFragment = null;
	/**
	 * Measured on first use by initDisplayMetricsIfNeeded and reused as is afterwards.
	 */
	DisplayMetrics mDisplayMetrics;
	/**
	 * When true, onDestroy ends the whole process with System.exit(0) after the normal cleanup.
	 */
	private boolean mKillProcessOnDestroy = false;
	
	//<editor-fold desc="In App Messages helpers">
	private void setDialogFullScreen(InAppMessageDialogFragment dialogFragment){};
	
	/**
	 * Subclass hook for a custom fragment. The layout id is not used here; the layout reaches the
	 * fragment through the "dialogLayoutResId" argument instead.
	 */
	protected InAppMessageDialogFragment createInAppMessageDialogFragment(int layoutId) {
		return new InAppMessageDialogFragment();
	}
	private boolean inAppDialogShouldBeFullScreen(){
		// Full screen is decided only by whether the configured layout is the fullscreen layout
		// resource.
		return C.INAPP_MESSAGE_DIALOG_LAYOUT == R.layout.in_app_message_dialog_fullscreen;
	}
	
	protected boolean helloMessageDialogShouldBeFullScreen(){
		return C.HELLO_MESSAGE_DIALOG_LAYOUT == R.layout.hello_message_dialog_fullscreen;
	}

	
	
	/** 
	 * Tell app update is forced. App will be unusable.
	 * 
	 */
	protected void launchForcedUpdateDialog(String title, String msg, final String url)
	{
		// Non-cancelable dialog with a single button. The click opens the URL as a new task and
		// then finishes; a null or empty URL only finishes. Show errors are swallowed.
		try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			if (title != null)
				alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(msg);
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// The else-if is the exact negation of this test, so every click finishes the
					// activity.
					if (url != null && url.length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						browserIntent.setData(Uri.parse(url));
						startActivity(browserIntent);
						finish();
					}else if(url == null || url.length() == 0){
						finish();
					}
				}
			});
			
			// prevent back/etc button to provide access to the rest of app
			alertDialogBuilder.setCancelable(false);
			
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		catch (Throwable e)
		{
			;
		}

		// Set outside the try, so the process ends on destroy even if the dialog failed to show.
		mKillProcessOnDestroy = true;
		
	};	

	/**
	 * System.exit runs later, in onDestroy, after super.onDestroy and the stack cleanup.
	 */
	public void finishWithProcessShutdownOnDestroy(){
		mKillProcessOnDestroy = true;
		finish();
	}
	
	
		
	//<editor-fold desc="P4PActivity lifecycle methods">
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The update popup and the progress dialog are created here, so the null checks in the
		// progress methods only matter before onCreate. The storage monitor created here is driven
		// by onStart and onStop.
		super.onCreate(savedInstanceState);

		// init activity components
		
		this.mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);	
		
		mUpdateIssuePopup = this.issueUpdatePopupInit();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.app_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		mStorageMonitor = P4PStorageManager.createMonitor(this);
		
		// Handles a push notification open in the launch intent; onNewIntent does the same for
		// intents that arrive later.
		P4PLife.get().processPushOpen(this, this.getIntent());
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// PayLib gets the first chance; when it consumes the result, super is not called.
		if(PayLib.get().handleOnActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		P4PLife.get().processPushOpen(this, intent);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// remove returns true only if this instance was still present, for example left below the
		// top after onStop, and only then is the current activity recomputed.
		if (mP4PActivityStack.remove(this))
			App.get().setCurrentActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
		
		// A dialog still showing would otherwise outlive the window of the finished activity.
		if (mToastDialog != null && mToastDialog.isShowing())
			mToastDialog.dismiss();

		// Runs last, so stack cleanup and dismissal are done before the process ends.
		if (mKillProcessOnDestroy)
			System.exit(0);
	};
	
	

	@Override
	protected void onPause()
	{
		super.onPause();
		
		mIsResumed = false;
		// The rating manager may not exist, so it is fetched and null-checked before being told
		// about the pause.
		if (P4PPopupRatingManager.get() != null)
			P4PPopupRatingManager.get().onApplicationPause(this);

	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mIsResumed = true;
		// Removing before pushing keeps at most one entry per instance and moves this one to the
		// top.
		mP4PActivityStack.remove(this);
		mP4PActivityStack.push(this);
		App.get().setCurrentActivity(this);
		
		if (P4PPopupRatingManager.get() != null)
			P4PPopupRatingManager.get().onApplicationResume(this);
	};
	
	@Override
	protected void onStart()
	{
		super.onStart(); 
		
		// The global monitor and the storage monitor are started and stopped in step with the
		// activity's visible lifetime.
		GlobalAppMonitor.componentStart(this); 
		mStorageMonitor.onStart();
	};
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		GlobalAppMonitor.componentStop(this);
		// Pops only when this instance is on top. If another activity already resumed and pushed
		// itself, this one stays until onDestroy removes it.
		if (mP4PActivityStack.size() > 0 && mP4PActivityStack.peek() == this)
		{
			mP4PActivityStack.pop();
			App.get().setCurrentActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
		}
		mStorageMonitor.onStop();
	};
	//</editor-fold>
	
	public void toastShort(final CharSequence str)
	{
		// Posted to the decor view so callers on any thread can use it; the toast itself is made
		// on the UI thread.
		this.postOnMainView(new UITask()
		{
			@Override
			protected void doTask()
			{
				Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected boolean isResumedAux()
	{
		return mIsResumed;
	}
	

	/**
	 * Empty hook for subclasses, called on the main view through fireOnApplicationInitDone.
	 */
	@Override
	public void onApplicationInitDone(AppState state)
	{
		
	}

	@Override
	public boolean onSearchRequested()
	{
		// Returning false stops the platform search UI from opening.
		return false;
	}

	@Override
	public void showBlockingProgressDialog()
	{
		// Null only before onCreate has run.
		if (mProgressDialog == null)
			return;
		// Resets the message because the string overload may have left custom text.
		mProgressDialog.setMessage(getText(R.string.app_loading));
		mProgressDialog.show();
	}
	
	public ProgressDialog getLoadingProgressDialog(){
		return mProgressDialog;
	}
	
	public void showBlockingProgressDialog(String msg)
	{
		if (mProgressDialog == null)
			return;
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	@Override
	public void hideBlockingProgressDialog()
	{
		// Skips destroyed activities, and the try swallows dismiss failures such as a window
		// already detached.
		if (mProgressDialog == null || isDestroyed()) {
			return;
		}

		
		try{
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}catch(Exception e){}
	}
	
	protected void handleINIT_OK_CACHED() 
	{
		try
		{
			// The flag is cleared after the show call, so if showing throws it stays set and a
			// later call retries.
			if (mShouldShowLoadedFromCacheMsg)
			{
				showMsgOkDialog(0, R.string.appLoadedFromCache, R.string.OK, null);
				mShouldShowLoadedFromCacheMsg = false;
			}
		}
		catch (Throwable e)
		{
			;
		}
	}
	
	protected void handleINIT_ERROR_NO_NETWORK()
	{
		try
		{
			// Both the button and cancelling end the activity and then the process.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
			alertDialogBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					finishWithProcessShutdownOnDestroy();
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					finishWithProcessShutdownOnDestroy();
				}
			});
			
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		catch (Throwable e)
		{
			;
		}
	}
	
	protected void handleINIT_ERROR()
	{
		try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// Same flow as the no-network case: any dismissal ends the process.
			alertDialogBuilder.setMessage(R.string.appLoadingError);
			alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					finishWithProcessShutdownOnDestroy();
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					finishWithProcessShutdownOnDestroy();
				}
			});
			
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		catch (Throwable e)
		{
			;
		}
	}
	/**
	 * Unlike the other init errors, this only finishes the activity and does not set the process
	 * shutdown flag.
	 */
	protected void handleINIT_ERROR_AMAZON_ENV_MISSING()
	{
		try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
			alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					finish();
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					finish();
				}
			});
			
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		catch (Throwable e)
		{
			;
		}
	}
	
	
	//</editor-fold>
	
	
	//<editor-fold desc="PDF/HTML openers">
	
	/**
	 * Creates & configures HtmlReaderOpener with params found in doc & settings
	 * 
	 * @param doc
	 *            pdf doc
	 * @param startPageIdx
	 *            start page index or -1 for last read page
	 * @param isPreviewMode
	 * @return HtmlReaderOpener or NULL (if no preview is available)
	 */
	public HtmlReader.Opener prepareHtmlOpener(PdfDocument doc, int startPageIdx, boolean isPreviewMode)
	{
		// Preview mode with zero preview pages yields null. The preview zip dir is used in preview
		// mode and the full one otherwise.
		PdfGroup docGroup = doc.getGroup();
		if (isPreviewMode && docGroup.getProperties().getPagesReview() == 0)
			return null; // no preview opening
		
		ZipDir zipDir;
		App app = App.get();
		zipDir = isPreviewMode ? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
		
		HtmlReader.Opener htmlOpener = HtmlReader.opener(this, zipDir.getDir()); 
		htmlOpener.setPdfDocument(doc);
		
		// bookmarks
		htmlOpener.setHtmlBookmarksPreffix(BookmarksManager.genFileNamePreffixForDoc(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime()));
		
		// -1 means resume. The local last-read page is set first, and a cloud bookmark, when
		// enabled and non-negative, overwrites it: for example local 5 and cloud 8 give a start of
		// 8. Values below -1 leave the opener's default.
		if (startPageIdx == -1)
		{
			int startRawPageIdx;
			if (C.USES_LOCAL_LAST_READ_PAGE)
			{
				if ((startRawPageIdx = HtmlReader.get().getLastReadPageIdx(doc.getId(), 0)) >= 0)
					htmlOpener.setHtmlStartPageIdx(startRawPageIdx);
			}
			if (C.USES_CLOUD_BOOKMARKS)
			{
				if ((startRawPageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx(doc.getId())) >= 0)
					htmlOpener.setHtmlStartPageIdx(startRawPageIdx);	
			}
		}
		else if (startPageIdx >= 0)
			htmlOpener.setHtmlStartPageIdx(startPageIdx);
		
		if (isPreviewMode)
		{
			// Zero was already rejected above, so a positive value caps the pages and any other
			// value opens the full HTML.
			int previewModePages = docGroup.getProperties().getPagesReview();
			if (previewModePages > 0)
				htmlOpener.setHtmlPreviewModeMaxPages(previewModePages);
			else
				htmlOpener.setHtmlPreviewModeFullHtml();
		}
		
		// Group id, release time and issue id go into the intent so the reader can identify the
		// issue.
		htmlOpener.getIntent().putExtra("HTML_GROUP_ID", doc.getGroupId());
		htmlOpener.getIntent().putExtra("HTML_RELEASE_DATE", doc.getReleaseDateFull().getTime());
		htmlOpener.getIntent().putExtra("HTML_ISSUE_ID", doc.getId());

		boolean isSecure = App.get().isSecureDownload();
		
		// Page-by-page extras are added only outside preview, and only when the document flag, the
		// group flag and the build flag all allow it. Here, unlike the PDF path, no PagesMap.json
		// check is made.
		if(!isPreviewMode && doc.getFlagPageByPage()
				&& doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF)
		{
			htmlOpener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
			
			if(doc.isOnAkamai()){
				htmlOpener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
			}
			
			htmlOpener.getIntent().putExtra("ppdSecureDownload", isSecure);
		}
		
		return htmlOpener;
	}
	
	/**
	 * Creates & configures PdfReaderOpener with params found in doc & settings
	 * 
	 * @param doc
	 *            pdf doc
	 * @param startPageIdx
	 *            start page index or -1 for last read page
	 * @param isPreviewMode
	 * @return PdfReaderOpener or NULL (if no preview is available or no pdf was found)
	 */
	public PdfReader.Opener preparePdfOpener(PdfDocument doc, int startPageIdx, boolean isPreviewMode) 
	{
		// Delegates with the start index treated as a logical page index.
		return preparePdfOpener(doc, startPageIdx, false, isPreviewMode);
	}
	
	public PdfReader.Opener preparePdfOpener(PdfDocument doc, int startPageIdx, boolean startPageIdxIsRawIdx, boolean isPreviewMode)
	{
		PdfGroup docGroup = doc.getGroup();
		
		// prepare template
		AvHtmlTemplateUpdateTask updateAvTemplateTask = new AvHtmlTemplateUpdateTask(docGroup.getParentGroupOrSelf());
		// Started before the preview check, so the template for the parent group (or the group
		// itself) is refreshed even when null is returned.
		updateAvTemplateTask.start();
		
		if (isPreviewMode && docGroup.getProperties().getPagesReview() == 0)
			return null; // no preview opening
		
		// find pdf
		PdfReader.Opener pdfOpener = null;
		
		ZipDir zipDir;
		App app = App.get();
		zipDir = isPreviewMode ? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
		
		boolean isSecure = App.get().isSecureDownload();
		// Page-by-page mode needs PagesMap.json in the directory. The opener is then given the
		// directory itself, not a single PDF file.
		if(!isPreviewMode && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF && pdfDirContainsPagesMapFile(zipDir))
		{
			pdfOpener = PdfReader.opener(this, zipDir.getDir());
			pdfOpener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
			
			if(doc.isOnAkamai()){
				pdfOpener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
			}
			
			pdfOpener.getIntent().putExtra("ppdSecureDownload", isSecure);
		}
		else
		{
			// Otherwise the directory is scanned for "<id>.pdf", for example id 1234 gives
			// "1234.pdf". Whichever of that file or PagesMap.json comes first in listFiles order
			// decides between single-file and directory mode.
			File[] zipDirFiles = zipDir.listFiles();
			String pdfFileName = Integer.toString(doc.getId()) + ".pdf";
			for (int i = 0; i < zipDirFiles.length; i++)
			{
				if (zipDirFiles[i].getName().equals(pdfFileName))
				{
					pdfOpener = PdfReader.opener(this, zipDirFiles[i]);
					break;
				}
				else if(zipDirFiles[i].getName().equals("PagesMap.json"))
				{
					// Finding PagesMap.json here switches to directory mode with page-by-page
					// extras, even when the flags above were off.
					pdfOpener = PdfReader.opener(this, zipDir.getDir());
					pdfOpener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
					
					if(doc.isOnAkamai()){
						pdfOpener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
					}
					
					pdfOpener.getIntent().putExtra("ppdSecureDownload", isSecure);
					break;
				}
			}
		}
		
		// Null when neither the PDF file nor PagesMap.json was found.
		if (pdfOpener == null)
			return null;
		
		// params
		pdfOpener.setPdfDocument(doc);
		// The zoom, media and send-by-email options are copied from the group properties and the
		// document flags.
		pdfOpener.setPdfPortrait50Zoom(doc.getGroup().getProperties().getFlagPdfPortrait50Zoom());
		pdfOpener.setPdfLandscape50Zoom(doc.getGroup().getProperties().getFlagPdfLandscape50Zoom());
		pdfOpener.setPdfHasMedia(doc.getFlagHasMedia());
		pdfOpener.setPdfSendPageByEmail(doc.getGroup().getProperties().getFlagSendPageViaEmail());
		pdfOpener.setPdfBookmarksPreffix(BookmarksManager.genFileNamePreffixForDoc(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime()));
		
		// -1 means resume. The local last-read page sets a logical index and the cloud bookmark
		// sets a raw index, so both may be set in one call.
		if (startPageIdx == -1)
		{
			int startLogicalPageIdx;
			if (C.USES_LOCAL_LAST_READ_PAGE)
			{
				if ((startLogicalPageIdx = PdfReader.get().getLastReadPageIdx(doc.getId(), 0)) >= 0)
					pdfOpener.setPdfStartLogicalPageIdx(startLogicalPageIdx);
			}
			if (C.USES_CLOUD_BOOKMARKS)
			{
				int startRawPageIdx;
				if ((startRawPageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx(doc.getId())) >= 0)
					pdfOpener.setPdfStartRawPageIdx(startRawPageIdx);	
			}
		}
		else if (startPageIdx >= 0)
		{
			// Cloud bookmarks pass raw indexes; all other callers pass logical ones.
			if (startPageIdxIsRawIdx)
				pdfOpener.setPdfStartRawPageIdx(startPageIdx);
			else
				pdfOpener.setPdfStartLogicalPageIdx(startPageIdx);
		}
		
		if (isPreviewMode)
		{
			int previewModePages = docGroup.getProperties().getPagesReview();
			if (previewModePages > 0)
				pdfOpener.setPdfPreviewModeMaxPages(previewModePages);
			else
				pdfOpener.setPdfPreviewModeFullPdf();
		}
		
		// The title is the group name followed by the release date, formatted with
		// C.SDF_dd_dot_MM_dot_yyyy.
		pdfOpener.setPdfTitle(docGroup.getName() + " " + C.SDF_dd_dot_MM_dot_yyyy.format(doc.getReleaseDateFull()));
		
		pdfOpener.getIntent().putExtra("PDF_GROUP_ID", doc.getGroupId());
		pdfOpener.getIntent().putExtra("PDF_RELEASE_DATE", doc.getReleaseDateFull().getTime());
		pdfOpener.getIntent().putExtra("PDF_ISSUE_ID", doc.getId()); 
		
		// avHtmlTemplate
		if (docGroup.getAvTemplateUrl() != null)
			pdfOpener.getIntent().putExtra("pdfAVCustomTemplatePath", PdfReader.getArticleViewHtmlTemplateDir(docGroup.getParentGroupIdOrSelfId()).getAbsolutePath());
		
		return pdfOpener;
	}
	
	
	public boolean openPdf(PdfDocument doc, int startPageIdx, boolean isPreviewMode)
	{
		// False when no opener could be prepared; otherwise the opener's own open result.
		PdfReader.Opener pdfOpener = preparePdfOpener(doc, startPageIdx, isPreviewMode);
		if (pdfOpener == null)
			return false;
		return pdfOpener.open();
	}
	
	public boolean openPdf(CloudBookmark cb)
	{
		// Bookmarks always open in full mode, with the raw page index.
		PdfReader.Opener pdfOpener = preparePdfOpener(cb.getPdfDocument(), cb.getRawPageIdx(), true, false);
		if (pdfOpener == null)
			return false;
		return pdfOpener.open();
	}
	
	public boolean openHtml(PdfDocument doc, int startPageIdx, boolean isPreviewMode)
	{
		HtmlReader.Opener htmlOpener = prepareHtmlOpener(doc, startPageIdx, isPreviewMode);
		if (htmlOpener == null)
			return false;
		return htmlOpener.open();
	}
	
	public boolean openHtml(CloudBookmark cb)
	{
		// Preview is false here, so the opener is not null for the zero-preview reason. The raw
		// index is used as the HTML start page, and the bookmark JSON goes along in the intent.
		HtmlReader.Opener htmlOpener = prepareHtmlOpener(cb.getPdfDocument(), cb.getRawPageIdx(), false);
		htmlOpener.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", cb.toJSONObject().toString());
		return htmlOpener.open();
	}
	
	
	public boolean openReader(PdfDocument doc, int startPageIdx, boolean isPreviewMode)
	{
		// Dispatches by document type; a null document or one that is neither PDF nor HTML gives
		// false.
		if (doc == null)	
			return false;
		if (doc.isTypePdf())
			return openPdf(doc, startPageIdx, isPreviewMode);
		else if (doc.isTypeHtml())
			return openHtml(doc, startPageIdx, isPreviewMode);
		return false;
	}
	
	public boolean openReader(CloudBookmark cb)
	{
		PdfDocument doc = cb.getPdfDocument();
		if (doc == null)
			return false;
		if (doc.isTypePdf())
			return openPdf(cb);
		else if (doc.isTypeHtml())
			return openHtml(cb);
		return false;
			
	}
	

	private boolean pdfDirContainsPagesMapFile(ZipDir dir)
	{
		// Linear scan of the zip directory listing for the pages map file.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].getName().equals("PagesMap.json"))
				return true;
		}
		return false;
	}
	
	//</editor-fold>
	

	//<editor-fold desc="Utilities">
	public void hideKeyboard(View view)
	{
		// Uses the window token of the given view, so any view attached to the window works.
		mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	public void setUiNightMode(boolean nightMode)
	{
		// Delegates to App, which holds the night-mode state.
		App.get().setUiNightMode(nightMode);
	}
	
	public void postOnMainView(UITask task)
	{
		// The task is bound to this activity and queued on the decor view, so it runs on the UI
		// thread. The invalidate then requests a redraw.
		task.setActivity(this);
		getWindow().getDecorView().post(task);
		getWindow().getDecorView().postInvalidate();
		
	}
	
	public void postDelayedOnMainView(UITask task, int delayMillis)
	{
		task.setActivity(this);
		// The post result is logged; the delayed invalidate comes 10 ms after the task is due.
		boolean result = getWindow().getDecorView().postDelayed(task, delayMillis);
		Log.i(TAG, "postDelayedOnMainView( " + task.toString() + ", " + delayMillis + " ): " + result);
		getWindow().getDecorView().postInvalidateDelayed(delayMillis + 10);
		
	}
	
	public void runOnUIThreadDelayed(final UITask task, final int delayMillis)
	{
		task.setActivity(this);
		// A new thread sleeps and then hands the task to the UI thread. If the sleep throws, the
		// task is never run.
		Thread t = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					Thread.sleep(delayMillis);
					runOnUiThread(task);
				}
				catch (Throwable e)
				{
					;
				}
			}
		});
		t.start();
		
	}
	//</editor-fold>
	
	//<editor-fold desc="Show messages helpers - public">
	/**
	 * Shows dialog message <i>OK</i> dialog <br>
	 * @param title - pass 0 for no title
	 * @param msg - pass 0 for no message
	 * @param okBtn - pass 0 for the default OK text
	 * @return the shown dialog
	 */
	public AlertDialog showMsgOkDialog(int title, int msg, int okBtn, DialogInterface.OnClickListener listener)
	{
		// Zero ids leave out the title or message; a zero button id falls back to the platform OK
		// text.
		AlertDialog.Builder b = new AlertDialog.Builder(P4PActivity.this);
		if (title != 0)
			b.setTitle(title);
		if (msg != 0)
			b.setMessage(msg);
		if (okBtn == 0)
			b.setPositiveButton(android.R.string.ok, listener);
		else
			b.setPositiveButton(okBtn, listener);
		AlertDialog ad = b.create();
		ad.show();
		return ad;
	}
	
	/**
	 * Shows dialog message <i>OK</i> dialog <br>
	 * @param title - pass null for no title
	 * @param msg - pass null for no message
	 * @param okBtn - pass null for the default OK text
	 * @return the shown dialog
	 */
	public AlertDialog showMsgOkDialog(String title, String msg, String okBtn, DialogInterface.OnClickListener listener)
	{
		// Null values leave out the title or message; a null button text falls back to the
		// platform OK text.
		AlertDialog.Builder b = new AlertDialog.Builder(P4PActivity.this);
		if (title != null)
			b.setTitle(title);
		if (msg != null)
			b.setMessage(msg);
		if (okBtn == null)
			b.setPositiveButton(android.R.string.ok, listener);
		else
			b.setPositiveButton(okBtn, listener);
		AlertDialog ad = b.create();
		ad.show();
		return ad;
	}
	
	/**
	 * Shows insufficient disk space dialog with some msg
	 * @param title
	 * @param msg
	 * @param okBtn
	 * @param listener
	 * @return the shown dialog
	 */
	public AlertDialog showMsgInsufficientDiskSpaceDialog(String title, String msg, String okBtn, DialogInterface.OnClickListener listener)
	{
		// Currently identical to the plain OK dialog with the given strings.
		return showMsgOkDialog(title, msg, okBtn, listener);
	}
	
	/**
	 * Shows dialog offering to save the APP-ID by e-mail <br>
	 * Can show it forced or only once per app install
	 * @param forced
	 */
	public void showSaveAppIdDialog(boolean forced)
	{
		// Throws when App-ID is disabled. Non-forced calls return early once the shown flag is
		// set.
		if (!C.USE_APPID)
			throw new IllegalStateException("App does not use App-ID");
		if (!forced)
		{
			SharedPreferences prefs = getSharedPreferences(C.DEFAULT_PREFERENCES, MODE_PRIVATE);
			if (prefs.getBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, false) == true)
				return;
		}		
		
		// Built once per activity and then reused; its show listener writes the flag again on
		// every show.
		if (mSaveAppIdDialog != null)
		{
			mSaveAppIdDialog.show();
			return;
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.saveAppIdPopupTitle);
		b.setMessage(R.string.saveAppIdPopupMsg);
		b.setCancelable(false);
		b.setNegativeButton(R.string.Cancel, null);
		b.setPositiveButton(R.string.saveAppIdPopupSaveBtn, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Empty recipient, so the user picks the address; the body embeds the current
				// App-ID.
				String to = "";
				String subject = getString(R.string.saveAppIdMailSubject);
				String body = getString(R.string.saveAppIdMailBody, Settings.get().getAppId());
		    	Intent intent = new Intent(Intent.ACTION_SENDTO);
		    	intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    	intent.putExtra(Intent.EXTRA_TEXT, body);
		    	try 
		    	{
		    	    startActivity(intent);
		    	}
		    	catch (ActivityNotFoundException e) 
		    	{
		    		// No app handles mailto, so an information dialog is shown instead.
		    		showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
		    	}
				
			}
		});
		mSaveAppIdDialog = b.create();
		mSaveAppIdDialog.setCanceledOnTouchOutside(false);
		mSaveAppIdDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				SharedPreferences prefs = getSharedPreferences(C.DEFAULT_PREFERENCES, MODE_PRIVATE);
				// commit writes synchronously, so the flag is stored before the dialog is used.
				prefs.edit().putBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, true).commit();
			}
		});
		mSaveAppIdDialog.show();
	}
	
	
	/**
	 * Shows toast message during a @param duration 
	 * @param title
	 * @param msgResource
	 * @param duration (ms)
	 * @return the shown dialog
	 */
	public AlertDialog showToastDialog(int title, int msgResource, int duration)
	{
		// Dialog without buttons. Each show starts a thread that sleeps for the duration in
		// milliseconds and then dismisses it on the UI thread.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != 0)
			b.setTitle(title);
		if (msgResource != 0)
			b.setMessage(msgResource);
		mToastDialog = b.create();
		mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{	
			@Override
			public void onShow(DialogInterface dialog) 
			{
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(duration);
						}
						catch (Throwable e)
						{
							;
						}
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								dialog.dismiss();
								// Cleared only if still the same dialog, so a newer toast dialog
								// created meanwhile stays tracked.
								if (mToastDialog == dialog)
									mToastDialog = null;
							}
						});
					}
				}.start();
			}
		});
		mToastDialog.show();
		return mToastDialog;
	}
	//</editor-fold>

	
	//<editor-fold desc="AppInterface methods">
	
	/**
	 * Opens URL in default browser
	 * @param url
	 */
	public void openUrlInBrowser(String url)
	{
		// No handler check is made, so ActivityNotFoundException reaches the caller when no
		// browser can handle the URL.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults)
	{
		// PermissionHandler gets the first chance; super runs only for requests it did not
		// process.
		boolean processed = PermissionHandler.get().processOnRequestPermissionsResult(requestCode,permissions,grantResults);
		if(!processed){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	
	
	public boolean getHelloMessageBtnVisibility() {
		HelloMessage hm = App.get().getState().getMainJSON().getHelloMessageObject();
		if(hm != null){
			// True if a normal or update message exists. Otherwise an EOL message counts only when
			// some valid abo at the Settings time, of print or regular abo type, belongs to an EOL
			// group.
			boolean normalOrReleaseMessageShow = hm.getNormalMessage()!= null || hm.getUpdateMessage() != null;
			
			if (!normalOrReleaseMessageShow && hm.getEolMessage() != null) {
				boolean eolMessageShow = false;
				try {
					for (AboModel.Item abo : App.get().abo().getAllValidAbos(Settings.get().getTime())) {
						if(abo instanceof AboModel.PrintAboItem ||  abo instanceof AboModel.AboItem) {
							PdfGroup g = App.get().getState().getPdfPlaces().findEolGroupById(abo.getGroupId());
							if (g != null) {
								eolMessageShow = true;
							}
						}
					}
				} catch (Throwable e) {;}
				
				if (eolMessageShow) {
					normalOrReleaseMessageShow = true;
				}
			}
			
			return normalOrReleaseMessageShow;
		}else{
			return false;
		}
		
	}

	public boolean getInappMessageBtnVisibility() {
		if (InappMsgService.isEnabled()) {
			// Counts all messages, not only pending ones, so the button stays visible after
			// messages were read.
			int messagesNum = InappMsgService.get().getAllMessages().size();
			if(messagesNum  > 0){
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}
	
	public void layoutShowAllHelloMessages(View view) {
		if (C.HELLO_MESSAGE_DIALOG_LAYOUT != 0) {
			AppState state = App.get().getState();
			if (state != null && state.isValid()) {

				// Shows everything regardless of the shouldShow flags, and marks the normal and
				// update messages shown even when they are null.
				HelloMessage hm = App.get().getState().getMainJSON().getHelloMessageObject();
				if (hm != null) {
					String normalMessageString = hm.getNormalMessage();
					hm.setNormalMessageShowed();
					
					String updateMessageString = hm.getUpdateMessage();
					hm.setUpdateMessageShowed();
					
					String eolMessageString = hm.getEolMessage();
					if(eolMessageString != null) {
						boolean eolMessageShow = false;
						try {
							for (AboModel.Item abo : App.get().abo().getAllValidAbos(Settings.get().getTime())) {
								if(abo instanceof AboModel.PrintAboItem ||  abo instanceof AboModel.AboItem) {
									PdfGroup g = App.get().getState().getPdfPlaces().findEolGroupById(abo.getGroupId());
									if (g != null) {
										eolMessageShow = true;
									}
								}
							}
						} catch (Throwable e) {;}

						// The EOL text is kept and marked shown only when a matching EOL group was
						// found; otherwise it is dropped.
						if (eolMessageShow) {
							hm.setEolMessageShowed();
						} else {
							eolMessageString = null;
						}
					}
					

					if (updateMessageString != null || normalMessageString != null || eolMessageString != null) {
						InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.HELLO_MESSAGE_DIALOG_LAYOUT);

						Bundle args = new Bundle();
						args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
						args.putString("updateMessageString", updateMessageString);
						args.putString("helloMessageString", normalMessageString);
						args.putString("eolMessageString", eolMessageString);
						
						if(helloMessageDialogShouldBeFullScreen()){
							args.putBoolean("shouldDialogBeFullScreen", true);
						}

						dialogFragment.setArguments(args);

						dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

						// With a container id the fragment replaces the container content;
						// otherwise it is shown as a floating dialog with an empty tag.
						if (C.HELLO_MESSAGE_CONTAINER_ID != 0) {
							getSupportFragmentManager().beginTransaction().replace(C.HELLO_MESSAGE_CONTAINER_ID, dialogFragment).commit();
						} else {
							dialogFragment.show(getSupportFragmentManager(), "");
						}

					}
				}

			}
		}
	}

	public void layoutShowAllInappMessages(View view){
		if(C.INAPP_MESSAGE_DIALOG_LAYOUT != 0){
			AppState state = App.get().getState();
			if(state != null && state.isValid()){

				// Cast to ArrayList because putParcelableArrayList needs that type.
				ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getAllMessages();
				if(pendingMessages != null && pendingMessages.size() > 0){
					InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.INAPP_MESSAGE_DIALOG_LAYOUT);

					Bundle args = new Bundle();
					args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
					args.putParcelableArrayList("pendingMessages", pendingMessages);
					if(inAppDialogShouldBeFullScreen()){
						args.putBoolean("shouldDialogBeFullScreen", true);
					}

					dialogFragment.setArguments(args);

					dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

					if (C.INAPP_MESSAGE_CONTAINER_ID != 0) {
						// Added to the container, not replacing it, unlike the hello and
						// new-message variants.
						getSupportFragmentManager().beginTransaction().add(C.INAPP_MESSAGE_CONTAINER_ID, dialogFragment).commit();
					} else {
						dialogFragment.show(getSupportFragmentManager(), "");
					}

				}
			}
		}
	}

	public void layoutShowNewInappMessages(View view){
		if(C.INAPP_MESSAGE_DIALOG_LAYOUT != 0){
			// Dismisses the previously tracked floating dialog first, so two new-message dialogs
			// are never stacked.
			if(mCurrentlyShownInappMessagesDialogFragment != null &&  mCurrentlyShownInappMessagesDialogFragment.isAdded()) {
				mCurrentlyShownInappMessagesDialogFragment.dismiss();
				mCurrentlyShownInappMessagesDialogFragment = null;
			}

			AppState state = App.get().getState();
			if(state != null && state.isValid()) {
				ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getPendingMessages();

				//filter out coupons from pending messages
				Iterator<InappMessage> iterator = pendingMessages.iterator();
				while(iterator.hasNext()){
					InappMessage message = iterator.next();
					// Messages of type "COUPON" are taken out of the list before it is shown.
					if(message.getType().equals("COUPON")){
						iterator.remove();
					}
				}

				if(pendingMessages != null && pendingMessages.size() > 0){
					InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.INAPP_MESSAGE_DIALOG_LAYOUT);

					Bundle args = new Bundle();
					args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
					args.putParcelableArrayList("pendingMessages", pendingMessages);
					if(inAppDialogShouldBeFullScreen()){
						args.putBoolean("shouldDialogBeFullScreen", true);
					}

					dialogFragment.setArguments(args);

					dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

					if (C.INAPP_MESSAGE_CONTAINER_ID != 0) {
						getSupportFragmentManager().beginTransaction().replace(C.INAPP_MESSAGE_CONTAINER_ID, dialogFragment).commit();
					} else {
						dialogFragment.show(getSupportFragmentManager(), "");
						// Only the floating dialog is tracked for later dismissal; a fragment
						// placed in the container is not.
						mCurrentlyShownInappMessagesDialogFragment = dialogFragment;
					}
				}
			}
		}
	}
	
	public void layoutShowNewHelloMessages(View view) {
		if (C.HELLO_MESSAGE_DIALOG_LAYOUT != 0) {
			AppState state = App.get().getState();
			if (state != null && state.isValid()) {

				HelloMessage hm = state.getMainJSON().getHelloMessageObject();
				if (hm != null) {
					// The first-start message is used when it exists and App reports a first
					// start. Otherwise the normal message is used only if shouldShowNormalMessage
					// allows it, and each message chosen is marked shown.
					String normalMessageString = hm.getFirstStartMessage();
					if(normalMessageString != null && App.get().isAppFirstStart()){
						normalMessageString = hm.getFirstStartMessage();
						hm.setNormalMessageShowed();
					}else{
						if(hm.shouldShowNormalMessage()){
							normalMessageString = hm.getNormalMessage();
							hm.setNormalMessageShowed();
						}else{
							normalMessageString = null;
						}
					}
					
					String eolMessageString = null;
					// EOL needs both its shouldShow flag and a valid abo in an EOL group, scanned
					// the same way as for the button visibility.
					if (hm.shouldShowEolMessage()) {
						eolMessageString = hm.getEolMessage();
						if(eolMessageString != null) {
							boolean eolMessageShow = false;
							try {
								for (AboModel.Item abo : App.get().abo().getAllValidAbos(Settings.get().getTime())) {
									if(abo instanceof AboModel.PrintAboItem ||  abo instanceof AboModel.AboItem) {
										PdfGroup g = App.get().getState().getPdfPlaces().findEolGroupById(abo.getGroupId());
										if (g != null) {
											eolMessageShow = true;
										}
									}
								}
							} catch (Throwable e) {;}
	
							if (eolMessageShow) {
								hm.setEolMessageShowed();
							} else {
								eolMessageString = null;
							}
						}
					} else {
						eolMessageString = null;
					}

					String updateMessageString = null;
					// The update message is included and marked shown only when its flag allows
					// it.
					if (hm.shouldShowUpdateMessage()) {
						updateMessageString = hm.getUpdateMessage();
						hm.setUpdateMessageShowed();
					}
					

					if (updateMessageString != null || normalMessageString != null || eolMessageString != null) {
						InAppMessageDialogFragment dialogFragment = createInAppMessageDialogFragment(C.HELLO_MESSAGE_DIALOG_LAYOUT);

						Bundle args = new Bundle();
						args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
						args.putString("updateMessageString", updateMessageString);
						args.putString("helloMessageString", normalMessageString);
						args.putString("eolMessageString", eolMessageString);
						
						if(helloMessageDialogShouldBeFullScreen()){
							args.putBoolean("shouldDialogBeFullScreen", true);
						}

						dialogFragment.setArguments(args);

						dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

						if (C.HELLO_MESSAGE_CONTAINER_ID != 0) {
							// Added into the container, whereas layoutShowAllHelloMessages
							// replaces its content.
							getSupportFragmentManager().beginTransaction().add(C.HELLO_MESSAGE_CONTAINER_ID, dialogFragment).commit();
						} else {
							dialogFragment.show(getSupportFragmentManager(), "");
						}

					}
				}

			}
		}
	}	
	
	public void setupHelloMessageBtnVisibility(View view, int btnId, int defaultVisibility){
		// The single-id and no-view overloads all end in the view-plus-array version; a null view
		// means the search runs over the activity's own hierarchy.
		setupHelloMessageBtnVisibility(view, new int []{btnId}, defaultVisibility);
	}
	
	public void setupHelloMessageBtnVisibility(int btnId, int defaultVisibility){
		setupHelloMessageBtnVisibility(new int []{btnId}, defaultVisibility);
	}
	
	public void setupHelloMessageBtnVisibility(int [] btnIds,int defaultVisibility){
		setupHelloMessageBtnVisibility(null, btnIds, defaultVisibility);
	}
	
	public void setupHelloMessageBtnVisibility(View view, int [] btnIds,int defaultVisibility){
		// Visibility is computed once before the loop. Ids not found are skipped; found buttons
		// become VISIBLE, or take defaultVisibility such as View.GONE.
		boolean shouldShowHelloMsgBtn = getHelloMessageBtnVisibility();

		for (int i = 0; i < btnIds.length; i++) {
			View btn;
			if(view == null){
				btn = findViewById(btnIds[i]);
			}else{
				btn = view.findViewById(btnIds[i]);
			}
			
			if(btn != null){
				if(shouldShowHelloMsgBtn){
					btn.setVisibility(View.VISIBLE);
				}else{
					btn.setVisibility(defaultVisibility);
				}
			}
		}
	};
	
	
	public void setupInappMessageBtnVisibility(View view, int btnId, int defaultVisibility){
		setupInappMessageBtnVisibility(view, new int []{btnId}, defaultVisibility);
	}
	
	public void setupInappMessageBtnVisibility(int btnId, int defaultVisibility){
		setupInappMessageBtnVisibility(new int []{btnId}, defaultVisibility);
	}
	
	public void setupInappMessageBtnVisibility(int [] btnIds,int defaultVisibility){
		setupInappMessageBtnVisibility(null, btnIds, defaultVisibility);
	}
	
	public void setupInappMessageBtnVisibility(View view, int [] btnIds,int defaultVisibility){
		// Same pattern as the hello button, driven by whether any in-app message exists.
		boolean shouldShowInappMsgBtn = getInappMessageBtnVisibility();

		for (int i = 0; i < btnIds.length; i++) {
			View btn;
			if(view == null){
				btn = findViewById(btnIds[i]);
			}else{
				btn = view.findViewById(btnIds[i]);
			}
			
			if(btn != null){
				if(shouldShowInappMsgBtn){
					btn.setVisibility(View.VISIBLE);
				}else{
					btn.setVisibility(defaultVisibility);
				}
			}
		}
	};


	public int getScreenWidthPx(){
		// Pixel size of the default display, from the cached metrics.
		initDisplayMetricsIfNeeded();
		return mDisplayMetrics.widthPixels;
	};

	public int getScreenHeightPx(){
		initDisplayMetricsIfNeeded();
		return mDisplayMetrics.heightPixels;
	};
	
	private void initDisplayMetricsIfNeeded(){
		if(mDisplayMetrics == null){
			mDisplayMetrics = new DisplayMetrics();
			// Filled from the default display of the window manager.
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		}
	};
	
	
	//</editor-fold>
	
	
	//-------------------------------------------------------------------------
	//<editor-fold desc="3. App Issue Update Popup methods">
	
	protected AlertDialog issueUpdatePopupInit()
	{
		// List dialog built from the options array. Index 0 updates, but only with network, and
		// shows a toast otherwise; index 1 opens. Each choice goes to the origin fragment if set,
		// or to this activity's handler.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		b.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
				case 0:
					if (Settings.hasNetwork())
					{
						if (mUpdateIssuePopupOriginFragment == null)
							issueUpdatePopupOnUpdate(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
						else
						{
							mUpdateIssuePopupOriginFragment.issueUpdatePopupOnUpdate(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
							mUpdateIssuePopupOriginFragment = null;
						}
					}
					else
						Toast.makeText(P4PActivity.this.getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
					break;
				case 1:
				{
					if (mUpdateIssuePopupOriginFragment == null)
						issueUpdatePopupOnOpen(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
					else
					{
						mUpdateIssuePopupOriginFragment.issueUpdatePopupOnOpen(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
						mUpdateIssuePopupOriginFragment = null;
					}
				}
				break;
				}
			}
		});
		b.setTitle(R.string.updateIssuePopupMessage);
		return b.create();
	}
	
	protected void issueUpdatePopupOnOpen(PdfDocument doc, Object objTag)
	{
		// Opens from page 0 in full mode; any document that is not a PDF goes to the HTML reader.
		if (doc.isTypePdf())
			openPdf(doc, 0, false);
		else
			openHtml(doc, 0, false);
	}
	
	protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object objTag)
	{
		try
		{
			// The archive entry, archive cache, zip dir and bookmarks are removed before the
			// download starts. An archived document is then marked as updated, and failures are
			// only logged.
			App.get().archive().removeDocument(doc);
			App.get().archive().destroyAllCache();
			App.get().getZipDirForDoc(doc).delete();
			if(BookmarksManager.get() != null)
				BookmarksManager.get().removeBookmarksForDoc(doc.getId());
			App.get().downloadDoc(doc);
			if (doc instanceof PdfDocumentArchived)
				((PdfDocumentArchived) doc).markUpdateDone();
		}
		catch (Throwable e)
		{
			Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", e);
		}
	}
	
	protected boolean issueUpdatePopupShow(PdfDocument doc, Object objTag)
	{
		return issueUpdatePopupShow(null, doc, objTag);
	}
	
	protected boolean issueUpdatePopupShow(P4PFragment originFragment, PdfDocument doc, Object objTag)
	{
		// Stored before any check, so the click handler can route to the fragment.
		mUpdateIssuePopupOriginFragment = originFragment;
		
		try
		{
			// Without network the issue just opens and false is returned.
			if (!Settings.hasNetwork())
			{
				issueUpdatePopupOnOpen(doc, objTag);
				return false;
			}
			
			// status 3: the issue is already downloaded
			if (App.get().getZipDirForDoc(doc).getStatus() == 3)
			{
				if (mUpdateIssuePopup != null && !mUpdateIssuePopup.isShowing())
				{
					mUpdateIssuePopupTag = objTag;
					mUpdateIssuePopupPdfDocument = doc;	
					mUpdateIssuePopup.show();
					return true;
				}
			}
			else
			{
				// Any other status re-downloads directly without asking, the same way as
				// issueUpdatePopupOnUpdate but without marking an archived document.
				App.get().archive().removeDocument(doc);
				App.get().archive().destroyAllCache();
				App.get().getZipDirForDoc(doc).delete();
				if(BookmarksManager.get() != null)
					BookmarksManager.get().removeBookmarksForDoc(doc.getId());
				App.get().downloadDoc(doc);
			}
		}
		catch (Throwable e)
		{
			Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", e);
		}
		return false;
	}
	
	
	//</editor-fold>
	
	//-------------------------------------------------------------------------
	//<editor-fold desc="3. Feedback methods">
	
	/**
	 * Launches Email activity
	 * 
	 * @param sendItemStrId
	 *            e.g. - should be "Error message text" in english translations
	 * @param emailTitleStrId
	 *            e.g. - should be "Please send email" in english translations
	 * @return true if succesfull launched / false if not (error situation)
	 */
	public boolean launchFeedbackEmailActivity(int sendItemStrId, int emailTitleStrId, int emailBodyTemplateStrId)
	{
		String emailBody = "";
		
		AppState state;
		MainJSON mainJSON;
		
		if ((state = App.get().getState()) == null)
			return false;
		if ((mainJSON = state.getMainJSON()) == null)
		{
			return false;
		}
		// Recipient lookup: the user's country code, then the default country when that gives
		// null, then App's default when still null or empty. For example, a country entry of ""
		// skips the default country and ends at App's default.
		String to = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
		if (to == null)
			to = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
		if (to == null || to.length() == 0)
			to = App.get().getDefaultFeedbackEmail();
		
		if (emailBodyTemplateStrId != 0)
		{
			// The user id is the feedback UDID, followed by " / " and the App-ID when App-ID is
			// enabled. The format arguments are app version, OS, hardware, user id, the send-item
			// text and an empty sixth value.
			String userId = Settings.get().getUDIDForFeedback() + (C.USE_APPID ? " / " + Settings.get().getAppId() : "");
			emailBody = String.format(getResources().getText(emailBodyTemplateStrId).toString(), App.get().getAppVersionFull(),
					C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), userId,
					getString(sendItemStrId), "");
		}

    	// ACTION_SENDTO with mailto data. Returns false when no app can handle it, true once the
    	// activity is started.
    	Intent intent = new Intent(Intent.ACTION_SENDTO);
    	intent.setData(Uri.parse("mailto:")); // only email apps should handle this
    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    	if (emailTitleStrId != 0)
    		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(emailTitleStrId));
    	intent.putExtra(Intent.EXTRA_TEXT, emailBody);
    	try 
    	{
    	    startActivity(intent);
    	    return true;
    	}
    	catch (ActivityNotFoundException e) 
    	{
    		return false;
    	}
	}
	
	protected boolean launchFeedbackEmailActivity2(int sendItemStrId, int emailTitleStrId, int emailBodyTemplateStrId)
	{
		String emailBody = "";
		
		AppState state;
		MainJSON mainJSON;

		if ((state = App.get().getState()) == null)
			return false;
		if ((mainJSON = state.getMainJSON()) == null)
		{
			return false;
		}
		String to = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
		if (to == null)
			to = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
		if (to == null || to.length() == 0)
			to = App.get().getDefaultFeedbackEmail();
		
		
		if (emailBodyTemplateStrId != 0)
		{
			// This variant puts the App-ID into the sixth format argument through its own resource
			// template; it stays empty when App-ID is disabled.
			String userId = Settings.get().getUDIDForFeedback();
			
			String appIdStr = "";
			if(C.USE_APPID){
				appIdStr = getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());
			}
			
			emailBody = String.format(getResources().getText(emailBodyTemplateStrId).toString(), App.get().getAppVersionFull(),
					C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(), userId,
					getString(sendItemStrId), appIdStr);
		}
		
    	// Same intent flow and result values as launchFeedbackEmailActivity.
    	Intent intent = new Intent(Intent.ACTION_SENDTO);
    	intent.setData(Uri.parse("mailto:")); // only email apps should handle this
    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    	if (emailTitleStrId != 0)
    		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(emailTitleStrId));
    	intent.putExtra(Intent.EXTRA_TEXT, emailBody);
    	try 
    	{
    	    startActivity(intent);
    	    return true;
    	}
    	catch (ActivityNotFoundException e) 
    	{
    		return false;
    	}
	}
	//</editor-fold>
	
	public class OnApplicationInitDoneUITask extends UITask
	{
		protected AppState mState;
		
		public OnApplicationInitDoneUITask(AppState state)
		{
			
		}
		
		@Override
		protected void doTask()
		{
			
		}
	}
	
	final void fireOnApplicationInitDone(final AppState state)
	{
		// Delivered on the main view; a null state drops the callback.
		postOnMainView(new UITask()
		{
			@Override
			protected void doTask()
			{
				if (state != null)
					onApplicationInitDone(state);
			}
		});
	}
	
}
