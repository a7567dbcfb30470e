/*
 * Hosts the archive grid fragment and provides the dialogs it relies on: a blocking "loading"
 * progress dialog shown and hidden through ProgressDialogProvider, a non-cancelable forced-update
 * dialog, and PDF opening with separate 50% zoom flags for portrait and landscape. Cancelling the
 * progress dialog finishes the activity without an exit animation. When the update dialog has no
 * link, confirming it runs the ForcedUpdateCheck test against the app's main JSON and lists each
 * reported failure in a further dialog.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements
		ProgressDialogProvider {
	
	/**
	 * Builds an opener for the given page via preparePdfOpener, applies both zoom flags to it
	 * before calling open(), and returns whatever open() reports.
	 */
	protected boolean openPdf(PdfDocument doc,
			int pageIdx,
			boolean screenPaint,
			boolean portrait50zoom,
			boolean landscape50zoom){
		PdfReader.Opener opener = preparePdfOpener(doc, pageIdx, screenPaint);
		opener.setPdfPortrait50Zoom(portrait50zoom);
		opener.setPdfLandscape50Zoom(landscape50zoom);
		return opener.open();
	}
	
	public void finishFromLayout(View view) {	
		finishWithoutAnim();
	}
	
	protected void finishWithoutAnim(){
		finish();
        // overridePendingTransition only affects the transition that was just requested, so it has
        // to come right after finish() to suppress the exit animation.
        overridePendingTransition(0, 0);
	}
	
	@Override
	protected void launchForcedUpdateDialog(String newVersion, String updateText,
			final String link) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		if(newVersion!=null)
			alertDialog.setTitle(newVersion);
		alertDialog.setMessage(updateText);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// A non-empty link is opened in an external viewer with FLAG_ACTIVITY_NEW_TASK and
				// this activity closes; a null or empty link hides the progress dialog and runs
				// the update-check test instead.
				if (link != null && link.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(link));
					startActivity(intent);
					finishWithoutAnim();
				} else if (link == null || link.length() == 0) {
					hideBlockingProgressDialog();
					runForceUpdateCheck(PdfTestActivity.this);
				}
			}
		});
		// Not cancelable, so the OK button is the only way out of the dialog.
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}
	
	
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//noinspection deprecation
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishWithoutAnim();
			}
		});
		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, and adding again would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PdfTestArchivFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public void showBlockingProgressDialog() {
		// Guards against calls made before onCreate has created the dialog.
		if (mProgressDialog == null) {
			return;
		}
		mProgressDialog.show();
	}

	@Override
	public void hideBlockingProgressDialog() {
		// Dismisses only when the dialog exists and is showing, so repeated hide calls do nothing.
		if(mProgressDialog == null || !mProgressDialog.isShowing())
			return;
		mProgressDialog.dismiss();
	}
	
	
	//###TEST
	
	static void runForceUpdateCheck(PdfTestActivity activity){
		activity.forceUpdateCheckTest();
	}
	
	private void forceUpdateCheckTest(){
		// Failures are joined one per line; an empty list produces a dialog with an empty message.
		ArrayList<String> fails = ForcedUpdateCheck.forceUpdateCheckTest(App.get().getState().getMainJSON());
		AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
		alertDialog.setTitle("ForceUpdateCheck test results");
		alertDialog.setMessage(TextUtils.join("\n", fails));
		alertDialog.create().show();		
	}

	
}
