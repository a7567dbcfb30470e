/*
 * Shows an issue either as a purchase offer or, in download mode, as a cover with download
 * controls. Each onResume resolves the requested issue from the arguments and chooses which
 * document to sell, which may be a parent issue. updateProducts then attaches a BuyItem to each
 * purchase button's tag and asks PayLib for store data. payLibItemDataLoaded fills in sku items
 * and prices before updateBuyButtons redraws the buttons. A tap starts a purchase guarded by
 * mPurchaseInProgress, and payLibPurchaseResult finalizes it. The evDocAccessUpdated event closes
 * the dialog once the chosen document becomes accessible.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.base.BaseDialogFragment;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as click listener, PayLib item-data and purchase listener, event receiver
 * and insets listener, so every callback below shares the same fields.
 */
public class BuyDialogFragment extends BaseDialogFragment implements
		View.OnClickListener, EvReceiver, PayLib.PayLibItemDataListener, PayLib.PayLibPurchaseListener, ProgressDialogProvider, OnApplyWindowInsetsListener {
	
	private static final boolean DBG = false;
	private static final String DBG_TAG = "BuyFragment";
	
	/**
	 * Argument keys read in onResume; a missing issue id is looked up as -1.
	 */
	public static final String EXTRA_ISSUE_ID = "issueId"; 
	public static final String EXTRA_MODE = "dialogMode";
	public static final String EXTRA_PARENT_ISSUE_ID = "parentIssueId";
	
	/**
	 * getMode falls back to 0, so arguments without a mode open in buy mode; any value other than
	 * these two makes onResume dismiss.
	 */
	public static final int BUY_MODE = 0;
	public static final int DOWNLOAD_MODE = 1;
	
	/**
	 * Static and built only once, on the first onCreateView, so later instances reuse the pattern
	 * and locale chosen at that time.
	 */
	static SimpleDateFormat simpleDateFormat;
	
	/**
	 * mDocument is the requested issue, mParentDocument an optional preferred parent, and
	 * mDocumentToBuy the issue whose products are actually offered; the last can differ from
	 * mDocument.
	 */
	private PdfDocument mDocument;
	private PdfDocument mParentDocument;
	private PdfDocument mDocumentToBuy;
	
	/**
	 * Set by showBlockingProgressDialog and cleared by hideBlockingProgressDialog; onClick ignores
	 * purchase taps while it is true.
	 */
	boolean mPurchaseInProgress = false;

    /**
     * Filled only while empty, so products are built once per fragment instance;
     * payLibItemDataLoaded also matches store results against it.
     */
    private List<BuyItem> mAvailableItems = new ArrayList<>();

	/**
	 * Cover holder that always uses the big cover, formats dates with the shared pattern and
	 * routes cover taps to resume a download.
	 */
	private class DocumentViewHolder extends PdfDocumentViewHolder {

		public DocumentViewHolder(View view) {
			super(view);
		}

		@Override
		protected String getDateText(PdfDocument pdfDocument) {
            return simpleDateFormat.format(pdfDocument.getReleaseDateFull());
		}

		@Override
		protected Fragment getFragment() {
			return BuyDialogFragment.this;
		}

		@Override
		protected boolean bigCover(PdfDocument pdfDocument) {
			return true;
		}

		@Override
		public void onClick(View v) {
			// Cancelling stops the running download, hides the progress view and resets the button
			// label.
			if (v == mDownloadCancelButton) {
				// user canceld download
				mZip.download(true).stop();
				mDownloadView.setVisibility(View.INVISIBLE);
				mReadDownloadBtn.setText(R.string.download);
			} else {
				onViewClicked(v);
			}
		}

		/**
		 * coverImage clicked
		 */
		@Override
		public void onViewClicked(View v) {
			// A cover tap restarts the download only when the cancel button exists and is not
			// visible.
			if (v == mCoverImageView) {
				if (mDownloadCancelButton != null && mDownloadCancelButton.getVisibility() != View.VISIBLE) {
					resumeDownload();
				}
			}
		}

		/**
		 * Downloads mDocument rather than mDocumentToBuy; the read button in onClick also lands
		 * here.
		 */
		public void resumeDownload() {
			App.get().downloadDoc(BuyDialogFragment.this.mDocument);
			mReadDownloadBtn.setText(R.string.buy_read_button);
		}

		/**
		 * update document download status
		 */
		@Override
		protected void updateDocumentState() {
			// The base update runs first so the holder's own state is current before the finished
			// status closes the dialog.
			super.updateDocumentState();

			// status 3: download finished
			if (mZip.getStatus() == 3) {
				 dismiss();
			}
		}
	}

	protected TextView mReadDownloadBtn;

	protected Button mSingleIssueButton;
	
	protected Button mAbo30Button;
	protected Button mAbo90Button;
	protected Button mAbo180Button;
	protected Button mAbo365Button;
	
	protected Button mLoginButton;
	
	protected View mDatenschutzButton;
	protected View mAGBButton;
	
	protected View mReadLayout;
	protected View mBuyLayout;
	protected View mAboInfo;
	protected TextView mAboInfoTextView;
	
	protected TextView mTitleView;
	protected View mHeaderLayout;
	protected View mMainLayout;
	
	private DocumentViewHolder mDocumentHolder;

	private int getMode() {
		if (getArguments() != null) {
			return getArguments().getInt(EXTRA_MODE, 0);
		}
		return 0;
	}
	
	/**
	 * A button is shown with its price when its tag holds a BuyItem and is enabled only once a
	 * store sku has been attached; without a tag it becomes GONE. The work is posted to the UI
	 * thread, because payLibItemDataLoaded can call this as well.
	 */
	private void updateBuyButtons() {
		// Without an activity there is no UI to update.
		if (getActivity() == null) return;
		
		runOnUiThread(() -> {
            try {
                if (mSingleIssueButton.getTag() != null && mSingleIssueButton.getTag() instanceof BuyItem) {
                    BuyItem buyItem = (BuyItem) mSingleIssueButton.getTag();

                    mSingleIssueButton.setText(getString(R.string.buy_single_issue_button, buyItem.product.getPrice()));
                    mSingleIssueButton.setVisibility(View.VISIBLE);
                    mSingleIssueButton.setEnabled(buyItem.skuItem != null);
                } else {
                    mSingleIssueButton.setVisibility(View.GONE);
                }

                if (mAbo30Button.getTag() != null && mAbo30Button.getTag() instanceof BuyItem) {
                    BuyItem buyItem = (BuyItem) mAbo30Button.getTag();

                    mAbo30Button.setText(getString(R.string.buy_abo30_button, buyItem.product.getPrice()));
                    mAbo30Button.setVisibility(View.VISIBLE);
                    mAbo30Button.setEnabled(buyItem.skuItem != null);
                } else {
                    mAbo30Button.setVisibility(View.GONE);
                }

                if (mAbo90Button.getTag() != null && mAbo90Button.getTag() instanceof BuyItem) {
                    BuyItem buyItem = (BuyItem) mAbo90Button.getTag();

                    mAbo90Button.setText(getString(R.string.buy_abo90_button, buyItem.product.getPrice()));
                    mAbo90Button.setVisibility(View.VISIBLE);
                    mAbo90Button.setEnabled(buyItem.skuItem != null);
                } else {
                    mAbo90Button.setVisibility(View.GONE);
                }

                if (mAbo180Button.getTag() != null && mAbo180Button.getTag() instanceof BuyItem) {
                    BuyItem buyItem = (BuyItem) mAbo180Button.getTag();

                    mAbo180Button.setText(getString(R.string.buy_abo180_button, buyItem.product.getPrice()));
                    mAbo180Button.setVisibility(View.VISIBLE);
                    mAbo180Button.setEnabled(buyItem.skuItem != null);
                } else {
                    mAbo180Button.setVisibility(View.GONE);
                }

                if (mAbo365Button.getTag() != null && mAbo365Button.getTag() instanceof BuyItem) {
                    BuyItem buyItem = (BuyItem) mAbo365Button.getTag();

                    mAbo365Button.setText(getString(R.string.buy_abo365_button, buyItem.product.getPrice()));
                    mAbo365Button.setVisibility(View.VISIBLE);
                    mAbo365Button.setEnabled(buyItem.skuItem != null);
                } else {
                    mAbo365Button.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
	}
	
	private void updateLoginButton() {
		// INVISIBLE keeps the button's space when no external login exists. With external login,
		// the button shows only while no external subscription is known, and is GONE otherwise.
		if (BaseApp.get().hasExternalSSO() == false) {
			mLoginButton.setVisibility(View.INVISIBLE);
		} else if (ExternalAbo.getAllAbos().isEmpty()) {
			mLoginButton.setVisibility(View.VISIBLE);
		} else {
			mLoginButton.setVisibility(View.GONE);
		}
	}
	
	private void updateProducts() {
		// With no target document, all purchase buttons are disabled and no store request is made.
		if (mDocumentToBuy == null) {
			mSingleIssueButton.setEnabled(false);
			mAbo30Button.setEnabled(false);
			mAbo90Button.setEnabled(false);
			mAbo180Button.setEnabled(false);
			mAbo365Button.setEnabled(false);

			return;
		}
		
		//get products for document
		if (mAvailableItems.size() == 0) {
			//get single purchase item
			final AboProduct singleProduct = mDocumentToBuy.getSinglePurchaseProduct();
			
			// A single-issue product goes on the single-issue button's tag; without one, the tag
			// is cleared and the button later becomes GONE.
			if (singleProduct != null) {
				final BuyItem buyItem = new BuyItem();
				buyItem.product = singleProduct;
				buyItem.pdfDocument = mDocumentToBuy;

				// add item to button tag
				mSingleIssueButton.setTag(buyItem);

				 mAvailableItems.add(buyItem);

			} else {
				mSingleIssueButton.setTag(null);
			}

			// Subscription tags start cleared so that only the types found below get a visible
			// button.
			mAbo30Button.setTag(null);
			mAbo90Button.setTag(null);
			mAbo180Button.setTag(null);
			mAbo365Button.setTag(null);

			final PdfGroup pdfGroup = mDocumentToBuy.getGroup();
			
			// Subscriptions are offered only when the document to buy is its group's latest issue;
			// older issues get the single purchase alone.
			if (pdfGroup.getLatestDoc().equals(mDocumentToBuy)) {
				final List<AboProduct> itemList = pdfGroup.getProductsAvailable();
				
				for (AboProduct product : itemList) {

					// Each subscription type maps to one button. If two products share a type,
					// both join the list but the later one wins the tag.
					switch (product.getType()) {
					case ABO_30: {
						final BuyItem buyItem = new BuyItem();
						buyItem.product = product;
						buyItem.pdfDocument = mDocumentToBuy;

						// add item to button tag
						mAbo30Button.setTag(buyItem);

						mAvailableItems.add(buyItem);
						break;
					}
					case ABO_90: {
						final BuyItem buyItem = new BuyItem();
						buyItem.product = product;
						buyItem.pdfDocument = mDocumentToBuy;

						// add item to button tag
						mAbo90Button.setTag(buyItem);

						mAvailableItems.add(buyItem);
						break;
					}
					case ABO_180: {
						final BuyItem buyItem = new BuyItem();
						buyItem.product = product;
						buyItem.pdfDocument = mDocumentToBuy;

						// add item to button tag
						mAbo180Button.setTag(buyItem);

						mAvailableItems.add(buyItem);
						break;
					}
					case ABO_365: {
						final BuyItem buyItem = new BuyItem();
						buyItem.product = product;
						buyItem.pdfDocument = mDocumentToBuy;

						// add item to button tag
						mAbo365Button.setTag(buyItem);

						mAvailableItems.add(buyItem);
						break;
					}
					// Other product types get no button.
					default:break;
					}
				}
			}
			
			// All collected skus go to the store in one request with the country locale; the
			// answer arrives in payLibItemDataLoaded.
			if (mAvailableItems.size() > 0) {

				List<AboProduct> products = new ArrayList<>();
				for (BuyItem item : mAvailableItems) {
					products.add(item.product);
				}

				PayLib.get().loadItemData(this, AboProduct.getSkus(products), Settings.get().getLocaleForCountryCode());
			}
		}
	}

	@Override
	protected String getTitle() {
		return getString(R.string.buy_title);
	}

	@Override
	public void hideBlockingProgressDialog() {
		// Clearing the flag and redrawing re-enables every button whose item already has a sku.
		mPurchaseInProgress = false;
		updateBuyButtons();
	}

	@NonNull
	@Override
	public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
		// The main layout takes the system bar bottom inset as bottom padding and the header takes
		// the top inset, replacing their old values. For example, a 48px navigation bar gives the
		// main layout 48px of bottom padding. The insets are always returned unconsumed.
		if (v == mMainLayout) {
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);

			return insets;
		} else if (v == mHeaderLayout) {
			v.setPadding(v.getPaddingLeft(), insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, v.getPaddingRight(), v.getPaddingBottom());

		}

		return insets;
	}

	@Override
	public void onClick(final View v) {
		if (v == mSingleIssueButton || v == mAbo30Button || v == mAbo90Button || v == mAbo180Button || v == mAbo365Button) {
			// The flag blocks a second purchase while one is running, and the tag check skips
			// buttons that have no product.
			if (mPurchaseInProgress == false && v.getTag() != null && v.getTag() instanceof BuyItem) {
				// Buttons are disabled before the purchase starts. A null result means no purchase
				// was started, so the UI is restored at once; otherwise payLibPurchaseResult ends
				// it.
				showBlockingProgressDialog();

				final BuyItem buyItem = (BuyItem) v.getTag();
				// The PurchaseTag comes back as userData in payLibPurchaseResult, where it is
				// handed to finalizePurchaseSuccess.
				if (App.get().purchaseWithPayLib(getActivity(), this, buyItem.product, buyItem.skuItem, new PurchaseTag(buyItem.product, buyItem.pdfDocument, buyItem.skuItem)) == null) {
					hideBlockingProgressDialog();
				}

				// Each purchase button maps to its own fixed tracking category. The tracking label
				// is the document label, a "|" and the price, and it is sent even when no purchase
				// started.
				String aboType = "";

				// track document for category
				if (v == mSingleIssueButton) {
					aboType = "Einzelausgabe";
				} else if (v == mAbo30Button) {
					aboType = "Monatsabo";
				} else if (v == mAbo90Button) {
					aboType = "3Monateabo";
				} else if (v == mAbo180Button) {
					aboType = "6Monateabo";
				} else if (v == mAbo365Button) {
					aboType = "Jahresabo";
				}

				BaseApp.get().getGA().trackEvent("buttonClick", "Ausgabe kaufen", aboType,
						GA.getDocumentTrackingLabel(buyItem.pdfDocument) + "|" + buyItem.product.getPrice());
			}
		} else if (v == mLoginButton) {
			// The dialog closes before the menu opens on its login entry.
			dismiss();
			getMainActivity().showMenu(true, "showLogin");
			getMainActivity().hideSearchFragment(true);

			BaseApp.get().getGA().trackEvent("buttonClick", "Ausgabe kaufen", "Anmelden f\u00fcr Abonnenten", GA.getDocumentTrackingLabel(mDocumentToBuy));
		} else if (v == mDatenschutzButton) {
			// The privacy page source is chosen in order: the privacyUrl parameter from the main
			// JSON, then the local privacy text asset, then the app's default URL. Null or empty
			// values fall through to the next source.
			Bundle fragmentArgs = new Bundle();
			fragmentArgs.putString("extraTitle", getString(R.string.menu_datenschutz_button));

			String url = null;

			if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
				url = App.get().getState().getMainJSON().getParameter("privacyUrl");
			}
			
			if (url != null && url.length() > 0) {
				fragmentArgs.putString("extraUrl", url);
			} else {
				String data = App.get().getTextAssetManager().getText("privacy");
				if (data != null && data.length() > 0) {
					fragmentArgs.putString("extraData", data);
				} else {
					//fall back to the app's default privacy url
					fragmentArgs.putString("extraUrl", BaseApp.get().getPrivacyUrl());
				}
			}
			
			DatenschutzWebViewFragment privacyFragment = new DatenschutzWebViewFragment();
			privacyFragment.setArguments(fragmentArgs);

			getMainActivity().showModalFragment(privacyFragment);
		} else if (v == mAGBButton) {
			// Same source order as the privacy page, using the termsOfUse keys and a plain
			// WebViewFragment.
			Bundle fragmentArgs = new Bundle();
			fragmentArgs.putString("extraTitle", getString(R.string.menu_agb_button));

			String url = null;

			if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
				url = App.get().getState().getMainJSON().getParameter("termsOfUseUrl");
			}
			
			if (url != null && url.length() > 0) {
				fragmentArgs.putString("extraUrl", url);
			} else {
				String data = App.get().getTextAssetManager().getText("termsOfUse");
				if (data != null && data.length() > 0) {
					fragmentArgs.putString("extraData", data);
				} else {
					//fall back to the app's default terms url
					fragmentArgs.putString("extraUrl", BaseApp.get().getAGBUrl());
				}
			}
			
			WebViewFragment termsFragment = new WebViewFragment();
			termsFragment.setArguments(fragmentArgs);

			getMainActivity().showModalFragment(termsFragment);
		} else if (v == mReadDownloadBtn) {
			mDocumentHolder.resumeDownload();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		if (simpleDateFormat == null) {
			// Created here because getString needs a context, and before the holder that formats
			// dates with it.
			simpleDateFormat = new SimpleDateFormat(getString(R.string.buy_date_format), Locale.getDefault());
		}
		
		View view = inflater.inflate(R.layout.buy_fragment, container, false);
		
		mDocumentHolder = new DocumentViewHolder(view.findViewById(R.id.buy_item));

		mTitleView = view.findViewById(R.id.navigation_TitleTextView);
		
		mHeaderLayout = view.findViewById(R.id.buy_TitleLayout);
		mMainLayout = view.findViewById(R.id.main_container);
		
		mSingleIssueButton = view.findViewById(R.id.buy_singleIssueButton);
		mSingleIssueButton.setOnClickListener(this);
		
		mAbo30Button = view.findViewById(R.id.buy_abo30Button);
		mAbo30Button.setOnClickListener(this);

		mAbo90Button = view.findViewById(R.id.buy_abo90Button);
		mAbo90Button.setOnClickListener(this);

		mAbo180Button = view.findViewById(R.id.buy_abo180Button);
		mAbo180Button.setOnClickListener(this);
		
		mAbo365Button = view.findViewById(R.id.buy_abo365Button);
		mAbo365Button.setOnClickListener(this);
		
		mLoginButton = view.findViewById(R.id.buy_loginButton);
		mLoginButton.setOnClickListener(this);
		// Only hides the button early; in buy mode updateLoginButton sets its final state.
		if (BaseApp.get().hasExternalSSO() == false) {
			mLoginButton.setVisibility(View.INVISIBLE);
		}
		
		mDatenschutzButton = view.findViewById(R.id.buy_datenschutzButton);
		mDatenschutzButton.setOnClickListener(this);
		mAGBButton = view.findViewById(R.id.buy_agbButton);
		mAGBButton.setOnClickListener(this);
		
		mReadLayout = view.findViewById(R.id.buy_readButtonsLayout);

		mReadDownloadBtn = view.findViewById(R.id.buy_readButton);
		mReadDownloadBtn.setOnClickListener(this);

		mBuyLayout = view.findViewById(R.id.buy_buyButtonsLayout);
		
		mAboInfo = view.findViewById(R.id.buy_infoLayout);
		
		mAboInfoTextView = view.findViewById(R.id.buy_aboInfoTextView);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getArguments() != null) {
			// Looked up again on every resume, so both documents reflect the current state.
			mDocument = App.get().getState().getPdfPlaces().findDocumentById(getArguments().getInt(EXTRA_ISSUE_ID, -1));
			mParentDocument = App.get().getState().getPdfPlaces().findDocumentById(getArguments().getInt(EXTRA_PARENT_ISSUE_ID, -1));
		}

		// Without the requested issue there is nothing to show.
		if (mDocument == null) {
			dismiss();
			return;
		}
		
		// Reset so that each resume selects the document to buy afresh.
		mDocumentToBuy = null;
		
		AboProduct singleBuy = mDocument.getSinglePurchaseProduct();
		
		// When the issue has no paid single product (none or a free one), a parent issue is sought
		// to sell instead.
		if (singleBuy == null || singleBuy.isFreeIssueProduct()) {
			//find parent documents
			List<PdfDocument> parentDocs = BaseApp.get().regionModel().getParentDocs(mDocument);
			
			//sort
			Collections.sort(parentDocs, PdfDocument.RELEASE_DATE_COMPARATOR);
			
			//get same parent doc
			for (PdfDocument parentDoc : parentDocs) {
				// The first pass over the date-sorted parents takes only the parent whose id
				// matches mParentDocument and that has a single product.
				singleBuy = parentDoc.getSinglePurchaseProduct();
				if (singleBuy == null) {
					continue;
				}
				if (mParentDocument != null && mParentDocument.getId() == parentDoc.getId()) {
					//over region selection priority
					mDocumentToBuy = parentDoc;
					break;
				}
			}
			
			// The second pass takes the first parent that has a product and belongs to a selected
			// region.
			if (mDocumentToBuy == null) {
				//find first that is selected region
				PdfDocument firstParent = null;
				AboProduct firstParentAbo = null;
				for (PdfDocument pdf : parentDocs) {
					final AboProduct product = pdf.getSinglePurchaseProduct();
					// firstParent moves along until a parent with a product is met. Example: A has
					// no product, B has one in an unselected region, C has one in a selected
					// region. A is stored, then replaced by B, and C is chosen; if C were
					// unselected, B would be the fallback.
					if (firstParentAbo == null) {
						firstParent = pdf;
						firstParentAbo = product;
					}
					if (product == null || !BaseApp.get().regionModel().isSelectedRegionPdfGroup(pdf.getGroup())) {
						continue;
					}
					
					mDocumentToBuy = pdf;
					
					break;
				}
				
				if (mDocumentToBuy == null && firstParent != null) {
					mDocumentToBuy = firstParent;
				}
			}
		}
		
		// With no suitable parent, the requested issue itself is offered.
		if (mDocumentToBuy == null) {
			mDocumentToBuy = mDocument;
		}
		
		if (getMode() == BUY_MODE) {
			// The cover shows the document to buy, but the access check below uses the requested
			// issue.
			mDocumentHolder.setPdfDocument(mDocumentToBuy);

			//if the issue is already accessible, there is nothing to buy
			if (App.get().abo().hasDocAccess(mDocument)) {
				dismiss();
				return;
			}
			
			mReadLayout.setVisibility(View.GONE);
			mBuyLayout.setVisibility(View.VISIBLE);
			
			updateLoginButton();
			updateProducts();
			updateBuyButtons();
			
			// Registration lets uiEvent react to access and login changes while the dialog is
			// open.
			EV.register("evDocAccessUpdated", this);
			EV.register("evLoginStateChanged", this);
			
			// A null parameter shows the default info text, an empty one hides the block, and any
			// other value is rendered as HTML.
			final String aboInfoText = App.get().getState().getMainJSON().getParameter("aboInfoText");
			if (aboInfoText != null) {
				if (aboInfoText.length() > 0) {
					mAboInfoTextView.setText(Html.fromHtml(aboInfoText));
					mAboInfo.setVisibility(View.VISIBLE);
				} else {
					mAboInfoTextView.setText(null);
					mAboInfo.setVisibility(View.GONE);
				}
			} else {
				mAboInfoTextView.setText(R.string.buy_info_text);
				mAboInfo.setVisibility(View.VISIBLE);
			}
			
			mTitleView.setText(R.string.buy_title);
		} else if (getMode() == DOWNLOAD_MODE) {
			// Download mode always shows the requested issue, not a parent.
			mDocumentHolder.setPdfDocument(mDocument);
			
			mTitleView.setText(R.string.buy_read_title);
			
			mReadLayout.setVisibility(View.VISIBLE);
			mBuyLayout.setVisibility(View.GONE);
			
			mAboInfo.setVisibility(View.GONE);
		} else {
			dismiss();
		}
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registered once the views exist; the two requests trigger a first insets pass so padding
		// is right from the start.
		ViewCompat.setOnApplyWindowInsetsListener(mMainLayout, this);
		ViewCompat.setOnApplyWindowInsetsListener(mHeaderLayout, this);

		ViewCompat.requestApplyInsets(mMainLayout);
		ViewCompat.requestApplyInsets(mHeaderLayout);
	}

	@Override
	public void payLibItemDataLoaded(List<SkuItem> skuItems) {

		// A null result leaves the buttons unchanged.
		if (skuItems == null) return;

		for (int i = 0; i < skuItems.size(); ++i) {

			final SkuItem skuItem = skuItems.get(i);

			for (BuyItem item : mAvailableItems) {
				// Store skus match products by id, ignoring case. The match attaches the sku,
				// which enables the button, and replaces the product price with the store price
				// shown on the button.
				if (item.product != null && item.product.getProductId().equalsIgnoreCase(skuItem.getName())) {

					item.skuItem = skuItem;

					// update price
					item.product.setPrice(skuItem.getPrice());
				}
			}
		}

		updateBuyButtons();
	}

	@Override
	public void payLibPurchaseResult(String reqId, SkuItem item, boolean success, Object userData) {
		// Finalizing runs only on success, because the && skips it on failure.
		boolean purchaseFinalized = success && App.get().finalizePurchaseSuccess((PurchaseTag) userData, item.getTransactionId(), false);

		// Fired whatever the outcome, so uiEvent can dismiss once access has actually been
		// granted.
		App.get().fireDocAccessUpdated();

		final boolean pFinalized = purchaseFinalized;
		getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideBlockingProgressDialog();

				// Only a finalized purchase closes the dialog; otherwise the buttons are
				// re-enabled for another try.
				if (pFinalized) {
					dismiss();
				}
			}
		});

	}

	@Override
	public void showBlockingProgressDialog() {
		mPurchaseInProgress = true;
		mSingleIssueButton.setEnabled(false);
		mAbo30Button.setEnabled(false);
		mAbo90Button.setEnabled(false);
		mAbo180Button.setEnabled(false);
		mAbo365Button.setEnabled(false);
	}

	@Override
	public boolean uiEvent(final String event, final Object source) {
		// Events are ignored, returning false, while the fragment is detached or being removed.
		if (isAdded() == false || isRemoving()) {
			return false;
		}
		
		if (event != null && event.equals("evDocAccessUpdated")) {
			// Checks mDocumentToBuy, which may be a parent issue, whereas onResume checks the
			// requested issue.
			if (mDocumentToBuy != null && App.get().abo().hasDocAccess(mDocumentToBuy)) {
				dismiss();
			}
		} else if (event != null && event.equals("evLoginStateChanged")) {
			updateLoginButton();
		}

		return true;
	}

    @Override
    public int getStatusColor() {
        return R.color.colorBackground;
    }

	/**
	 * Links a button to its product and document; skuItem stays null until the store data arrives,
	 * and until then the button is disabled.
	 */
	private final class BuyItem {
		AboProduct product;
		PdfDocument pdfDocument;
		SkuItem skuItem;
	}
}
