package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4plib.R;
import com.obnomex.permissions.PermissionHandler;

import java.io.File;
import java.util.Date;

/**
 * Base of the PDF reader: the issue's properties as the opener put them into the intent (PdfReader.Opener,
 * P4PActivity.preparePdfOpener), the current pages, and the dialogs of the reader.
 */
public class PdfReaderBaseActivity extends AppCompatActivity
{
	protected String mPdfFilePath;
	protected String mPdfDocumentJson;
	protected boolean mPdfPortrait50Zoom;
	protected boolean mPdfLandscape50Zoom;
	protected boolean mPdfHasMedia;
	protected boolean mPdfSendPageByEmail;
	protected String mPdfBookmarksPreffix;
	/** pages of a preview, Integer.MAX_VALUE = the whole issue as a preview, -1 = no preview */
	protected int mPdfPreviewMaxPages;
	protected String mPdfTitle;
	protected int mPdfGroupId;
	protected Date mPdfReleaseDate;
	protected int mPdfIssueId;
	protected String mPPDZipUrlTemplate;
	protected String mPPDAkamaiZipUrlTemplate;
	protected boolean mSecureDownload;
	protected String mPdfAVCustomTemplatePath;

	/** the pages on screen: raw page indices, logical page indices, printed page numbers */
	protected int[] mCurrRawPagesIdx;
	protected int[] mCurrLogicalPagesIdx;
	protected int[] mCurrLogicalPagesNo;

	protected Dialog mPreviewModeDialog;
	protected ProgressDialog mBlockingProgress;
	private boolean mIsResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		readPropertiesFromIntent();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mIsResumed = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mIsResumed = false;
	}

	@Override
	protected void onDestroy()
	{
		hideBlockingProgress();
		super.onDestroy();
	}

	/** the answers to permission requests go to the PermissionHandler (e.g. the storage for sharing pages) */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void readPropertiesFromIntent()
	{
		Intent intent = getIntent();
		mPdfFilePath = intent.getStringExtra("PDF_PATH");
		mPdfDocumentJson = intent.getStringExtra("PDF_DOCUMENT");
		mPdfPortrait50Zoom = intent.getBooleanExtra("PDF_PORTRAIT_50_ZOOM", false);
		mPdfLandscape50Zoom = intent.getBooleanExtra("PDF_LANDSCAPE_50_ZOOM", false);
		mPdfHasMedia = intent.getBooleanExtra("PDF_HAS_MEDIA", false);
		mPdfSendPageByEmail = intent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", false);
		mPdfBookmarksPreffix = intent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		mPdfPreviewMaxPages = intent.getIntExtra("PDF_PREVIEW_MAX_PAGES", -1);
		mPdfTitle = intent.getStringExtra("PDF_TITLE");
		mPdfGroupId = intent.getIntExtra("PDF_GROUP_ID", -1);
		mPdfReleaseDate = intent.hasExtra("PDF_RELEASE_DATE") ? new Date(intent.getLongExtra("PDF_RELEASE_DATE", 0)) : null;
		mPdfIssueId = intent.getIntExtra("PDF_ISSUE_ID", -1);
		mPPDZipUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
		mPPDAkamaiZipUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
		mSecureDownload = intent.getBooleanExtra("ppdSecureDownload", false);
		mPdfAVCustomTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");
	}

	/** copies the issue's properties into the intent of a child activity (article view) */
	protected void writePropertiesToIntent(Intent intent)
	{
		intent.putExtra("PDF_PATH", mPdfFilePath);
		intent.putExtra("PDF_DOCUMENT", mPdfDocumentJson);
		intent.putExtra("PDF_PORTRAIT_50_ZOOM", mPdfPortrait50Zoom);
		intent.putExtra("PDF_LANDSCAPE_50_ZOOM", mPdfLandscape50Zoom);
		intent.putExtra("PDF_HAS_MEDIA", mPdfHasMedia);
		intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", mPdfSendPageByEmail);
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", mPdfBookmarksPreffix);
		if (mPdfPreviewMaxPages >= 0)
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", mPdfPreviewMaxPages);
		intent.putExtra("PDF_TITLE", mPdfTitle);
		intent.putExtra("PDF_GROUP_ID", mPdfGroupId);
		if (mPdfReleaseDate != null)
			intent.putExtra("PDF_RELEASE_DATE", mPdfReleaseDate.getTime());
		intent.putExtra("PDF_ISSUE_ID", mPdfIssueId);
		intent.putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
		intent.putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);
		intent.putExtra("ppdSecureDownload", mSecureDownload);
		intent.putExtra("pdfAVCustomTemplatePath", mPdfAVCustomTemplatePath);
	}

	/** the PDF file, or the folder of a page-by-page issue */
	public String getPdfFilePath()
	{
		return mPdfFilePath;
	}

	public File getPdfFile()
	{
		return new File(mPdfFilePath);
	}

	/** the issue's folder */
	public File getPdfDir()
	{
		File file = getPdfFile();
		return file.isDirectory() ? file : file.getParentFile();
	}

	/** the issue's id, -1 if unknown */
	public int getPdfIssueId()
	{
		return mPdfIssueId;
	}

	public int getPdfGroupId()
	{
		return mPdfGroupId;
	}

	public Date getPdfReleaseDate()
	{
		return mPdfReleaseDate;
	}

	public int[] getCurrRawPageIdx()
	{
		return mCurrRawPagesIdx;
	}

	public int[] getCurrLogicalPageIdx()
	{
		return mCurrLogicalPagesIdx;
	}

	public int[] getCurrLogicalPageNo()
	{
		return mCurrLogicalPagesNo;
	}

	public String getPPDZipUrlTemplate()
	{
		return mPPDZipUrlTemplate;
	}

	public String getPPDAkamaiZipUrlTemplate()
	{
		return mPPDAkamaiZipUrlTemplate;
	}

	public boolean isSecureDownload()
	{
		return mSecureDownload;
	}

	/** the issue is delivered page by page */
	public boolean isPPDMode()
	{
		return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
	}

	public boolean isPdfPreviewMode()
	{
		return mPdfPreviewMaxPages >= 0;
	}

	/** shown on the last page of a preview: buy (back to the kiosk) or go on reading */
	public Dialog getPreviewModeDialog()
	{
		if (mPreviewModeDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pdfPreviewModePopupTitle);
			builder.setMessage(R.string.pdfPreviewModePopupMsg);
			builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, null);
			builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					exit();
				}
			});
			mPreviewModeDialog = builder.create();
			mPreviewModeDialog.setCanceledOnTouchOutside(false);
		}
		return mPreviewModeDialog;
	}

	public boolean getPdfPortrait50Zoom()
	{
		return mPdfPortrait50Zoom;
	}

	public boolean getPdfLandscape50Zoom()
	{
		return mPdfLandscape50Zoom;
	}

	public boolean getPdfHasMedia()
	{
		return mPdfHasMedia;
	}

	public boolean getPdfSendPageByEmail()
	{
		return mPdfSendPageByEmail;
	}

	/** file name prefix of the issue's local bookmarks, null = no local bookmarks */
	public String getPdfBookmarksPreffix()
	{
		return mPdfBookmarksPreffix;
	}

	public String getPdfTitle()
	{
		return mPdfTitle;
	}

	/** search with the server's word index of the issue when it has one */
	public boolean isServerTextSearchEnabled()
	{
		return true;
	}

	/** search in the PDF's own text */
	public boolean isLocalTextSearchEnabled()
	{
		return true;
	}

	public void showBlockingProgress(int msgRes)
	{
		showBlockingProgress(msgRes, null);
	}

	/** a progress dialog that blocks the reader; with a listener the user may cancel it */
	public void showBlockingProgress(int msgRes, DialogInterface.OnCancelListener onCancel)
	{
		hideBlockingProgress();
		mBlockingProgress = new ProgressDialog(this);
		mBlockingProgress.setMessage(getText(msgRes));
		mBlockingProgress.setIndeterminate(true);
		mBlockingProgress.setCanceledOnTouchOutside(false);
		mBlockingProgress.setCancelable(onCancel != null);
		mBlockingProgress.setOnCancelListener(onCancel);
		mBlockingProgress.show();
	}

	/** may be called from any thread */
	public void hideBlockingProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mBlockingProgress != null && mBlockingProgress.isShowing())
					mBlockingProgress.dismiss();
				mBlockingProgress = null;
			}
		});
	}

	public AlertDialog showMsgOkDialog(int title, int msg, int okBtn, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != 0)
			b.setTitle(title);
		if (msg != 0)
			b.setMessage(msg);
		b.setPositiveButton(okBtn != 0 ? okBtn : android.R.string.ok, listener);
		AlertDialog ad = b.create();
		ad.show();
		return ad;
	}

	public void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	protected boolean isResumedAux()
	{
		return mIsResumed;
	}

	/** leaves the reader */
	public void exit()
	{
		finish();
	}

	/** whether a subclass animates its own transitions; the base has none */
	protected boolean supportsCustomAnimations()
	{
		return false;
	}
}
