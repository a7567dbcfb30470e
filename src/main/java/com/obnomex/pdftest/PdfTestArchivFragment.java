/*
 * Shows archived PDF documents in a grid, each cell showing a cover thumbnail, the group name,
 * release date and size, and a state taken from the document's zip directory status. onResume
 * registers for "evAppInitDone" and starts app init; uiEvent passes the result to
 * onApplicationInitDone, which either shows an update or error dialog or calls loadDocs to fill
 * the adapter. A tap downloads a missing document, re-downloads an updated one or opens a complete
 * one, and a long press opens a complete one with zoom options the user can change first.
 * EditController switches into a selection mode whose confirmed selection is deleted by
 * ArchiveDeleteTask; the grid is reloaded when the delete progress dialog is dismissed.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment
	implements App.AppInitListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener, EvReceiver{
	
	/**
	 * SimpleDateFormat is not thread-safe; within this file it is only used from bind() on the UI
	 * thread.
	 */
	private static DateFormat mItemDescSdf = new SimpleDateFormat("dd.MM.yyyy");
	static DateFormat getItemDateFormat(){
		return mItemDescSdf;
	}
	
	GridView mGrid;
	String mItemDescTemplate = null;
	View mEditButton, mEditConfirmButton, mEditCancelButton;
	EditController mEditCtrl;
	ProgressDialog mDeleteProgressDialog;
	/**
	 * Replaced on every loadDocs call together with mGridAdapter.
	 */
	List<PdfDocumentArchived> mDocs;
	ArchiveGridAdapter mGridAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//trigger app init if necessary
		App.get().mainActivityOnCreate(getP4PActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		EV.register("evAppInitDone", this);
		// Listener is registered before init starts; when initApp reports true, cached thumbnails
		// are cleared and the blocking dialog stays up until onApplicationInitDone hides it.
		if(App.get().initApp(false)){ 			
			if(App.get().archive()!=null)
				App.get().archive().destroyAllCache(); //clear thumbs
			((PdfTestActivity)getActivity()).showBlockingProgressDialog();			
		}
		
	}
	
	/**
	 * Switches the screen between normal and edit mode by swapping view visibility, collects the
	 * documents tapped in edit mode, and deletes them after the user confirms. The confirm button
	 * is enabled only while at least one document is selected.
	 */
	class EditController implements View.OnClickListener, DialogInterface.OnClickListener{

		private View startEditButton;
		private View cancelEditButton;
		private View confirmButton;
		
		private View[] normalModeViews;
		private View[] editModeViews;
		
		private AlertDialog confirmDialog;
		private ProgressDialog deleteProgressDialog;
			
		/**
		 * New EditController with views and texts.
		 * Initializes all form controls.
		 * @param startEditBtn button to start editing
		 * @param cancelBtn button to cancel
		 * @param confirmBtn button to confirm and proceed
		 * @param editViews views removed in normal mode
		 * @param normalViews views removed in edit mode
		 * @param confirmMessage text to show in confirmation dialog
		 * @param deleteProgressDialog progress dialog to show during delete
		 */
		public EditController(View startEditBtn, View cancelBtn, View confirmBtn, View editViews[], View normalViews[],
				CharSequence confirmMessage, ProgressDialog deleteProgressDialog){
			
			startEditButton = startEditBtn;
			startEditButton.setOnClickListener(this);
			cancelEditButton = cancelBtn;
			cancelEditButton.setOnClickListener(this);
			confirmButton = confirmBtn;
			confirmButton.setOnClickListener(this);
			
			normalModeViews = normalViews;
			editModeViews = editViews;
			
			confirmDialog = new AlertDialog.Builder(PdfTestArchivFragment.this.getActivity())
					.setMessage(confirmMessage)
					.setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this)
					.create();

			this.deleteProgressDialog = deleteProgressDialog;
		}
		
		private boolean editMode = false;
		/**
		 * Membership depends on the documents' equals/hashCode; the set is cleared whenever edit
		 * mode is left through the cancel path.
		 */
		private HashSet selectedDocs = new HashSet();
		
		public boolean isEditing(){
			return editMode;
		}
		
		public boolean isSelected(Object item){
			return selectedDocs.contains(item);
		}
		
		/**
		 * Toggles edit mode and calls mGrid.invalidateViews().
		 * @param editing
		 */
		protected void setEditing(boolean editing){
			// invalidateViews makes every visible cell rebind, so delete marks appear or disappear
			// to match the new mode.
			editMode = editing;
			mGrid.invalidateViews();
		}
		
		/**Toggles selection on the specified item.
		 * If the item wasn't previously added, it will be added and the confirm button enabled.
		 * @param item
		 * @return true if the item was added, false if the selection was removed
		 */
		public boolean toggleSelection(PdfDocument item){
			boolean res=false;
			// remove() returns true when the item was already selected, so a second tap deselects
			// it. Example: select A (confirm enabled), select B, deselect A (still enabled),
			// deselect B (size 0, confirm disabled).
			if(selectedDocs.remove(item)){
				res = false;
				if(selectedDocs.size()==0){
					confirmButton.setEnabled(false);
					confirmButton.postInvalidate();
				}
			}
			else{
				selectedDocs.add(item);
				res = true;
				confirmButton.setEnabled(true);
				confirmButton.postInvalidate();
			}
			return res;
		}

		@Override
		public void onClick(View v) {
			if(v==startEditButton){
				for(int i=0; i<normalModeViews.length; i++)
					normalModeViews[i].setVisibility(View.GONE);
				for(int i=0; i<editModeViews.length; i++)
					editModeViews[i].setVisibility(View.VISIBLE);
				
				// The selection is empty on entering edit mode, so confirming stays impossible
				// until the first item is toggled.
				confirmButton.setEnabled(false);
				setEditing(true);
			}
			else if(v==cancelEditButton){
				for(int i=0; i<editModeViews.length; i++)
					editModeViews[i].setVisibility(View.GONE);
				for(int i=0; i<normalModeViews.length; i++)
					normalModeViews[i].setVisibility(View.VISIBLE);
				
				setEditing(false);
				selectedDocs.clear();
			}
			else if(v==confirmButton){
				confirmDialog.show();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only "yes" proceeds; "no" just closes the dialog and keeps edit mode and the current
			// selection.
			if(which == DialogInterface.BUTTON_POSITIVE){
				if(selectedDocs.size()>0){
					new ArchiveDeleteTask(selectedDocs, deleteProgressDialog).execute(new Void[]{null});
				}
				
				// Leaves edit mode through the same path as the cancel button, restoring the
				// normal views and clearing the selection.
				onClick(cancelEditButton);
			}
		}
		
	}
	
	/**
	 * Feeds mDocs to the grid. getItem returns null, so click handlers read the document from the
	 * view holder stored in each cell's tag. Position 0 uses its own cached header view, which is
	 * never handed to another position.
	 */
	class ArchiveGridAdapter extends BaseAdapter{

		private List docs;
		
		public ArchiveGridAdapter(List docs){
			this.docs = docs;
		}
		
		private View headerView;
		
		@Override
		public int getCount() {
			
			return docs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position==0){ //header
				if(headerView == null){
					headerView=LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, parent, false);
					
					ArchiveItemViewHolder holder = new ArchiveItemViewHolder(headerView);
					headerView.setTag(holder);
				}
				ArchiveItemViewHolder holder = (ArchiveItemViewHolder)headerView.getTag();
				holder.bind((PdfDocumentArchived)docs.get(position));
						
				return headerView;
			}
			
			
			// A convert view that is the header is not reused. Example: if the grid offers
			// headerView for position 5, a fresh cell is inflated so the header keeps showing
			// document 0.
			if(convertView==null || convertView==headerView){
				convertView=LayoutInflater.from(PdfTestArchivFragment.this.getActivity()).inflate(R.layout.pdftest_arch_magitem, parent, false);
				ArchiveItemViewHolder holder = new ArchiveItemViewHolder(convertView);
				convertView.setTag(holder);
			}
			
			ArchiveItemViewHolder holder = (ArchiveItemViewHolder)convertView.getTag();
			holder.bind((PdfDocumentArchived)docs.get(position));
			
			return convertView;
		}
		
	}
	/**
	 * Binds one document to a cell's views and receives thumbnail and download callbacks for it.
	 * Because cells are recycled, each callback first checks that it concerns the thumb or zip
	 * directory the holder currently shows and drops it otherwise.
	 */
	class ArchiveItemViewHolder implements ThumbListener, ZipDownloadListener{
		
		ImageView coverImage, delMarkImage;
		TextView progressText, detailsText;
		View overlay, newLabel, updateLabel, coverContainer;
		ProgressBar progressBar;
		
		ZipDir zipDir;
		Thumb thumb;
		PdfDocumentArchived doc;
		
		ArchiveItemViewHolder(View listItem){
			coverImage = listItem.findViewById(R.id.archItemCoverImageView);
			delMarkImage = listItem.findViewById(R.id.archItemDelMarkImageView);
			progressText = listItem.findViewById(R.id.archItemProgressText);
			detailsText = listItem.findViewById(R.id.archItemDetailsTextView);
			overlay = listItem.findViewById(R.id.archItemOverlay);
			newLabel = listItem.findViewById(R.id.archItemNewLabel);
			updateLabel = listItem.findViewById(R.id.archItemUpdateLabel);
			progressBar = listItem.findViewById(R.id.archItemProgressBar);
			coverContainer = listItem.findViewById(R.id.coverContainer);
		}
		
		void bind(PdfDocumentArchived doc){
			this.doc = doc;
			
			//Set details text
			detailsText.setText(this.doc.getGroup().getName()+"\n"+ (getItemDateFormat().format(this.doc.getReleaseDateFull())+" / "+ TextUtils.formatSizeToMB(doc.getPdfSize())));
			
			//Set cover image			
			Thumb thumb = ThumbsManager.get().getThumb(this.doc.getCoverUrl(false), Long.toString(this.doc.getPdfUpdate().getTime()), this);
			this.thumb = thumb;
			Bitmap bmp = thumb.getBitmap();
			if(bmp == null){
				// Clearing the image keeps a recycled cell from showing the previous document's
				// cover until thumbAvailable delivers the new one.
				coverImage.setImageBitmap(null);
			}
			else{					
				coverImage.setImageBitmap(bmp);
			}
			
			//Update status text and progress			
			zipDir = App.get().getZipDirForDoc(this.doc);
			// Hidden by default; only a complete and updated document shows it again below.
			updateLabel.setVisibility(View.INVISIBLE);
			
			// A status outside 0 to 3 matches no case and leaves the other views as the previous
			// bind left them.
			switch(zipDir.getStatus()){
			case 0: //not on the device
				progressText.setVisibility(View.INVISIBLE); 
				progressBar.setVisibility(View.INVISIBLE);
				newLabel.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.INVISIBLE);
				delMarkImage.setVisibility(View.INVISIBLE);
				
				coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				break;
			case 1:
			case 2: //download not finished
				// Resumes or attaches to the running download and registers this holder for its
				// progress, so the percent shown starts from the download's current progress.
				ZipDownload dl = zipDir.download(true); //resume download if necessary
				dl.setListener(this);
				
				newLabel.setVisibility(View.INVISIBLE);
				progressText.setText(TextUtils.getPercent(dl.getProgress(), dl.getProgressMax()));
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.VISIBLE);
				// In edit mode the delete mark is shown, and its enabled state follows whether
				// this document is in the selection.
				if(mEditCtrl.isEditing()){
					delMarkImage.setVisibility(View.VISIBLE);
					delMarkImage.setEnabled(mEditCtrl.isSelected(this.doc));
				}
				else{
					delMarkImage.setVisibility(View.INVISIBLE);
				}
				
				coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				break;
			case 3: //complete
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				newLabel.setVisibility(View.INVISIBLE);
				// An updated document keeps the overlay and plain background; a current one gets
				// the on-device background with no overlay.
				if(this.doc.isUpdated()){
					updateLabel.setVisibility(View.VISIBLE);
					overlay.setVisibility(View.VISIBLE);	
					
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				}
				else{
					overlay.setVisibility(View.INVISIBLE);
					
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
				}
				if(mEditCtrl.isEditing()){
					delMarkImage.setVisibility(View.VISIBLE);
					delMarkImage.setEnabled(mEditCtrl.isSelected(this.doc));
				}
				else{
					delMarkImage.setVisibility(View.INVISIBLE);
				}
				break;
			}
			
		}
		
		@Override
		public void thumbError(Thumb thumb, int errorCode) {
			
		}

		@Override
		public boolean thumbAvailable(Thumb thumb) {
			// Returns true only for the thumb this holder last requested; a callback for an older
			// thumb from before a rebind is ignored and returns false.
			if(this.thumb == thumb){
				Bitmap bmp = this.thumb.getBitmap();
				if(bmp!=null)
					coverImage.setImageBitmap(bmp);
				return true;
			}
			return false;
		}

		@Override
		public void onZipDownloadProgressUpdate(final ZipDownload download, final int progress,
				final int max) {
			//asynchronously call into main thread, unless the screen is gone: then it hears no more of the download
			Activity activity = PdfTestArchivFragment.this.getActivity();
			// Once the fragment is detached, the listener is removed so later progress no longer
			// reaches this holder.
			if(activity == null){
				download.setListener(null);
				return;
			}
			activity.runOnUiThread(new Runnable(){
				public void run(){
					// Skips the update if the cell was rebound to another document meanwhile.
					// Below max, only the percent text changes, e.g. progress 50 of max 200 shows
					// getPercent(50, 200); at max the progress views are hidden, the overlay is
					// kept while editing, and the on-device background is set.
					if(download.getZipDir() == zipDir){							
						if(progress < max){
							progressText.setText(TextUtils.getPercent(progress, max));
							progressText.invalidate();
						}
						else{
							progressText.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
							
							if(!mEditCtrl.isEditing())								
								overlay.setVisibility(View.INVISIBLE);
							
							coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
							overlay.postInvalidate();
						}
						// The bar is read back from the download itself rather than from the
						// callback arguments.
						progressBar.setMax(download.getProgressMax());
						progressBar.setProgress(download.getProgress());
						progressBar.invalidate();
					}
				}
			});			
		}

		@Override
		public void onZipDownloadError(final ZipDownload download, final int code) {
			//asynchronously call into main thread, unless the screen is gone
			Activity activity = PdfTestArchivFragment.this.getActivity();
			if(activity == null)
				return;
			activity.runOnUiThread(new Runnable(){
				public void run(){
					// As with progress, the error is applied only if this cell still shows the
					// failed download's zip directory.
					if(download.getZipDir() == zipDir){							
						progressText.setVisibility(View.INVISIBLE); 
						progressBar.setVisibility(View.INVISIBLE);
						newLabel.setVisibility(View.VISIBLE);
						
						// Rebinding every cell re-reads each zip directory status, so the cell
						// shows whatever state its status now reports.
						mGrid.invalidateViews();
					}
				}
			});	
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the archive layout and wires the grid's click handlers and the EditController.
		// The confirm and cancel buttons appear only in edit mode, and the edit button only in
		// normal mode.
		View root = inflater.inflate(R.layout.pdftest_act_archive, container, false);
		
		mItemDescTemplate = "%1$s / %2$s";
		
		//Set up grid view
		mGrid = root.findViewById(R.id.archGridView);
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
		
		//Set up EditController
		mEditButton = root.findViewById(R.id.archEditBtn);
		mEditCancelButton = root.findViewById(R.id.archEditCancelBtn);
		mEditConfirmButton = root.findViewById(R.id.archEditConfirmBtn);
		View[] editModeViews = new View[]{ mEditConfirmButton, mEditCancelButton };
		View[] normalModeViews = new View[]{ mEditButton };
		
		mDeleteProgressDialog = new ProgressDialog(getActivity());
		mDeleteProgressDialog.setIndeterminate(true);
		// Not cancelable, so it stays up until it is dismissed from code; this fragment's
		// onDismiss then reloads the grid.
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(getText(R.string.deleteProgressText));
		mDeleteProgressDialog.setOnDismissListener(this);
		
		mEditCtrl=new EditController(mEditButton, mEditCancelButton, mEditConfirmButton,
				editModeViews, normalModeViews, getText(R.string.deleteComfirmText), mDeleteProgressDialog);		
		
		return root;
	}

	//Document and opener options chosen in the long-click dialog
	PdfDocument mDocToOpenWithParams = null;	
	/**
	 * Opens the document picked by the last long press at page 0 without screen paint, using the
	 * zoom flags as last toggled in the dialog.
	 */
	DialogInterface.OnClickListener mOpenDialogClick = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((PdfTestActivity)PdfTestArchivFragment.this.getActivity()).openPdf(
					mDocToOpenWithParams, 0, false, pdfPortrait50zoom, pdfLandscape50zoom);
		}
	};	
	
	DialogInterface.OnMultiChoiceClickListener mOpenOptsClickListener = new DialogInterface.OnMultiChoiceClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Indexes follow the items array built in onItemLongClick: 0 is portrait, 1 is
			// landscape.
			switch(which){
			case 0:
				pdfPortrait50zoom = isChecked;
				break;
			case 1:
				pdfLandscape50zoom = isChecked;
				break;
			}
		}		
	};	
	
	/**
	 * Seeded from the document group's properties on each long press, then changed by the dialog's
	 * checkboxes.
	 */
	boolean pdfPortrait50zoom, pdfLandscape50zoom;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ArchiveItemViewHolder holder = (ArchiveItemViewHolder)view.getTag();
		//Is the item in edit mode?
		if(mEditCtrl.isEditing()){			
			//Items not present on the device can't be selected.
			if(holder.zipDir.getStatus()!=0){
				mEditCtrl.toggleSelection(holder.doc);				
			}
		}
		else{ //normal status
			
			//Is the item status "not present"?
			int status = holder.zipDir.getStatus();			
			// Status 0 starts a download; status 3 either removes an updated document from the
			// archive and its zip directory and downloads it again, or opens it with the group's
			// zoom flags. Status 1 and 2 taps only refresh the grid.
			if(status == 0){				
				//Download now
				Log.i("PDF_DOWNLOAD", ((ArchiveItemViewHolder)view.getTag()).zipDir.getUrl());				
				App.get().downloadDoc(holder.doc);
			}
			else if (status == 3){
				if(holder.doc.isUpdated()){
					//Remove and download now
					App.get().archive().removeDocument(holder.doc);
					holder.zipDir.delete();
					App.get().downloadDoc(holder.doc);
				}
				else{ //Open the PDF
					((PdfTestActivity)getActivity()).openPdf(
							holder.doc, 0, false, holder.doc.getGroup().getProperties().getFlagPdfPortrait50Zoom(),
							holder.doc.getGroup().getProperties().getFlagPdfLandscape50Zoom());					
				}
			}
		}	
		
		// Rebinds cells so a freshly started download shows its progress views right away.
		mGrid.invalidateViews();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		//Is the item in edit mode?
		if(mEditCtrl.isEditing()){
			return false;
		}
		else{ //no, it is in normal mode
			//Long click will open the pdf with the optional doc opener params
			ArchiveItemViewHolder holder = (ArchiveItemViewHolder)view.getTag();
			int status = holder.zipDir.getStatus();
			// The dialog's checkboxes start from the group's zoom flags and write back into the
			// fields through mOpenOptsClickListener.
			if(status == 3){
				//run open dialog
				mDocToOpenWithParams = holder.doc;
				pdfPortrait50zoom = mDocToOpenWithParams.getGroup().getProperties().getFlagPdfPortrait50Zoom();
				pdfLandscape50zoom = mDocToOpenWithParams.getGroup().getProperties().getFlagPdfLandscape50Zoom();

				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				CharSequence[] items = { "pdfPortrait50zoom", "pdfLandscape50zoom"};
				boolean[] initBools = { pdfPortrait50zoom, pdfLandscape50zoom };
				
				ad.setMultiChoiceItems(items, initBools, mOpenOptsClickListener);					
				ad.setPositiveButton("Open", mOpenDialogClick);
				ad.create().show();

				return true;
			}
			else{
				return false;
			}
		}
	}

	
	protected void loadDocs(){
		// Merges the archive's documents with the state's start-page documents, passing the result
		// of abo(); a new adapter replaces the old one each time.
		mDocs = App.get().archive().getDocumentsMerged(App.get().getState().getStartPageDocs(), false, App.get().abo());
		
		//Create adapter
		mGridAdapter = new ArchiveGridAdapter(mDocs);
		mGrid.setAdapter(mGridAdapter);
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		loadDocs();
	}

	
	/*
	 * App init is signalled via event.
	 */
	
	public void refreshContent(View caller){
		// Marks the state invalid and runs init with true instead of onResume's false; as there, a
		// true result clears thumbnails and shows the blocking dialog.
		App.get().getState().invalidate(); //mark state as invalid
		if(App.get().initApp(true)){
			App.get().archive().destroyAllCache(); //clear thumbs
			((PdfTestActivity)getActivity()).showBlockingProgressDialog();	
		}
	}
	
	@Override
	public void onApplicationInitDone(AppState appState) {
		((PdfTestActivity)this.getActivity()).hideBlockingProgressDialog();
		if(appState.getStatusCode()==AppState.STATUS_FORCED_UPDATE){ //version too old
			MainJSON mainJson = appState.getMainJSON();
			((PdfTestActivity)this.getActivity()).launchForcedUpdateDialog(
					null, mainJson.getUpdateText(), mainJson.getAndroidStoreLink());
			return;
		}
		else if(appState.getStatusCode()==AppState.STATUS_NETWORK_ERROR){ //network error
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(getActivity());		
			alertDialog.setMessage(getText(R.string.networkError).toString());
			alertDialog.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PdfTestArchivFragment.this.getActivity().finish();
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					PdfTestArchivFragment.this.getActivity().finish();
				}
			});
			alertDialog.create().show();
			return;
		}
		else if(appState.getStatusCode()==AppState.STATUS_LOADING_ERROR){ //loading error
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setMessage(R.string.appLoadingError);
			alertDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});			
			
			alertDialog.create().show();
		
			return;
		}
		else{ //status should be success
			
			loadDocs();
		}
	}

	@Override
	public boolean uiEvent(String id, Object data) {
		// Events arriving while the fragment is detached are ignored; after handling, the return
		// value is whether it is still attached.
		if(!isAdded())
			return false;
		if(id.equals("evAppInitDone")){
			onApplicationInitDone((AppState)data);
			return isAdded();
		}
		return false;
	}
}
