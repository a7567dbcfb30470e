/*
 * Shows a publication's articles one per page in a swipeable pager, with a left drawer index and a
 * top bar whose buttons toggle the index, share by mail, print, pin a cloud bookmark and open a
 * text-size popup. Changing article by swiping (onPageSelected) or from elsewhere
 * (setCurrentArticle) keeps mCurrentArticle, mSelectedArticleIdx and mPageNo in step, then
 * refreshes the index highlight, the pin state, the reading-time tracker and the tracking calls.
 * Each page is an embedded fragment that renders the article HTML in a WebView, injects a photo
 * gallery and places a native ad container where the page's script reports its ad slot. Bookmark
 * lookups and changes run in AsyncTasks whose results set the pin button's activated state. A
 * configuration change rebuilds the top bar in place and rewires every button reference, because
 * the old views are removed.
 */
package com.obnomex.epaper.reader;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.obnomex.epaper.gui.LockableViewPager;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.epaper.model.WebEvent;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;
import com.obnomex.util.print.PrintUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also serves as its own drawer listener and as the click listener for every top-bar
 * button; onClick tells them apart by comparing the clicked view with the stored field references.
 */
public class MOLArticleActivity extends PdfArticleViewActivity implements DrawerLayout.DrawerListener, View.OnClickListener {

    public static final boolean DBG = false;
    public static final String DBG_TAG = "MOLArticleActivity";

    /**
     * Value of the "CustomSetOfArticles" extra that makes decodeCustomArticleJsonList gather every
     * article of the issue instead of the default set.
     */
    public static final String EXTRA_OPEN_ALL_ITEMS = "allItems";

    protected DrawerLayout mDrawerLayout;

    /**
     * The top-bar views are looked up again in onConfigurationChanged because the bar is
     * re-inflated there, so these references always point at the bar currently attached.
     */
    private View mIndexButton, mShareButton, mPrintButton, mTextSizeButton, mPinButton;
    /**
     * Optional font-size bound buttons in the layout; every use checks them for null because
     * findViewById may return nothing for them.
     */
    private View mPdfArticleFontMax, mPdfArticleFontMin;
    private String mGroupName;

    private ArticleTimeTracker mTimeTracker;

    /**
     * Weak reference to the text-size popup that is showing, so onConfigurationChanged can dismiss
     * it; set in showPopup and cleared on dismiss.
     */
    private WeakReference<TextSizePopup> mTextSizePopup = null;

    @Override
    public ArticleFragment createArticleFragment() {
        return new MOLArticleFragment();
    }

    /**
     * Null until an article is selected, restored in onResume or set by a page change;
     * getCurrentArticle falls back to the first article in that gap.
     */
    private PdfArticleJson mCurrentArticle = null;
    /**
     * Prefix for tracking labels, read from the intent in readPropertiesFromIntent; getGALabel
     * appends the page number to it.
     */
    protected String mGaTrackingLabel;

    public PdfArticleJson getCurrentArticle() {
        // Returns null only when nothing is selected and the article list is empty.
        return mCurrentArticle == null && mArticles.size() > 0 ? (PdfArticleJson) mArticles.get(0) : mCurrentArticle;
    }

    /**
     * Returns true when the intent asks for all items and the document is loaded; outList is then
     * filled, and the selected index extra on args is remapped to a position in that list.
     */
    @Override
    protected boolean decodeCustomArticleJsonList(List<PdfMediaItem> outList, Intent args) {
        if (EXTRA_OPEN_ALL_ITEMS.equals(args.getStringExtra("CustomSetOfArticles")) && mPdfMedia != null) {
            // Pages are walked in order, so outList holds the issue's articles in page order;
            // pages with no media are skipped, as are entries that are not JSON articles.
            for (int i = 0; i < mPdfMedia.getPagesCount(); i++) {
                if (mPdfMedia.getMediaForPage(i) != null) {
                    for (PdfMediaItem item : mPdfMedia.getMediaForPage(i)) {
                        if (item instanceof PdfArticleJson) {
                            outList.add(item);
                        }
                    }
                }
            }


            // This index refers to the media list of the page the reader came from, not to the
            // full list built above.
            int selectedMediaIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);

            // Decodes the originating page's media again so the index can be resolved to an item.
            // For example, media [image, articleA] with index 1 selects articleA.
            List<PdfMediaItem> currentMedia = mPdfMedia.decodeMediaFromJson(mPageMedia, mRawPageIdx);
            PdfMediaItem selectedItem = currentMedia.remove(selectedMediaIdx);

            // Finds the selected article in the full list by article id and stores its position as
            // the new selected index. If articleA is preceded by seven articles on earlier pages,
            // the extra becomes 7. With no match the page-local index stays in place.
            for (Object o : outList) {
                if (o instanceof PdfArticleJson && selectedItem instanceof PdfArticleJson) {
                    PdfArticleJson a = (PdfArticleJson) o;
                    if (a.getArticleId() == ((PdfArticleJson) selectedItem).getArticleId()) {
                        args.putExtra("pdfSelectedMediaIdx", outList.indexOf(o));
                        break;
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Builds a label of the form "<tracking label>|S.<page>" with a 1-based page number; for a
     * label "X" and page index 2 it returns "X|S.3". A null item gives an empty string.
     */
    public String getGALabel(PdfArticleJson item) {
        if (item != null) {
            return mGaTrackingLabel + "|S." + (item.getPageNo() + 1);
        } else {
            return "";
        }
    }

    /**
     * Reads a flag passed by the caller through the intent; defaults to false when the extra is
     * absent.
     */
    public boolean isBeilagePdf() {
        return getIntent().getBooleanExtra("PDF_IS_BEILAGE", false);
    }

    /**
     * Null when the caller did not pass a cover URL.
     */
    public String getCoverUrl() {
        return getIntent().getStringExtra("PDF_COVER_URL");
    }

    /**
     * Pager callback for a swipe or a programmatic page change; positions outside the article list
     * are ignored.
     */
    @Override
    public void onPageSelected(int position) {
        if (mArticles != null && position >= 0 && position < mArticles.size()) {
            PdfArticleJson oldArticle = mCurrentArticle;
            mCurrentArticle = (PdfArticleJson) mArticles.get(position);

            // Screen tracking fires only when the article id actually changes, so re-selecting the
            // same article (for example after setCurrentArticle has already set it) does not count
            // twice.
            boolean trackScreen = oldArticle == null || mCurrentArticle == null || mCurrentArticle.getArticleId() != oldArticle.getArticleId();

            mSelectedArticleIdx = position;
            mPageNo = mCurrentArticle.getPageNo();
            if (getIndexFragment() != null)
                getIndexFragment().updateCurrentArticle(mCurrentArticle);

            // Looks up the bookmark state off the main thread; the pin button is updated when the
            // task finishes.
            new BookmarkStateTask().execute(mCurrentArticle);

            // Restarts the reading-time measurement for the newly shown position.
            getTimeTracker().startReading(mSelectedArticleIdx);

            if (trackScreen && mCurrentArticle != null) {
                String title = mCurrentArticle != null ? MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle) : "";
                // Screen name is the fixed prefix plus the page label, then the article title when
                // it is non-empty.
                BaseApp.get().getGA().trackScreen("Lesemodus|Textansicht|" + getGALabel(mCurrentArticle) + (title != null && title.length() != 0 ? "|" + title : ""));

                String firstAuthor = mCurrentArticle.getContent("author");
                // The author field may contain HTML, so it is converted to plain text and prefixed
                // with a separator; an empty or missing author adds nothing.
                firstAuthor = firstAuthor != null && firstAuthor.length() > 0 ? "|" + Html.fromHtml(firstAuthor.trim()).toString() : "";

                BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Leseansicht", getGALabel(mCurrentArticle) + (title != null && title.length() != 0 ? "|" + title : "") + firstAuthor);
            }
        }
    }

    /**
     * Closes the left drawer with animation and clears the index button's activated state; does
     * nothing when it is already closed.
     */
    public void hideIndex() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT, true);
            mIndexButton.setActivated(false);
        }
    }

    /**
     * Opening also pushes the current article to the index so the list highlights the right entry.
     */
    public void showIndex() {
        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.openDrawer(Gravity.LEFT, true);
            getIndexFragment().updateCurrentArticle(getCurrentArticle());
            mIndexButton.setActivated(true);
        }
    }

    public boolean isIndexShown() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * The index fragment is found by the tag string resource, so it returns null until a fragment
     * with that tag has been added.
     */
    public MOLArticleIndexFragment getIndexFragment() {
        return (MOLArticleIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    /**
     * The superclass changes mSize first, so the checks below see the new size. At the last size
     * index (13 with fourteen sizes) the increase button is disabled, and decrease is re-enabled
     * after leaving the minimum.
     */
    @Override
    public void layoutOnIncFontSize(View v) {
        super.layoutOnIncFontSize(v);

        if (mPdfArticleFontMax != null && mSize == mArticleJsonHtmlTemplateFontSizes.length - 1) {
            mPdfArticleFontMax.setEnabled(false);
        }

        if (mPdfArticleFontMin != null && !mPdfArticleFontMin.isEnabled()) {
            mPdfArticleFontMin.setEnabled(true);
        }

        BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Font+", mGaTrackingLabel);

        // Stores the new size index so loadFontSize returns it on the next start or configuration
        // change.
        saveFontSize(mSize);
    }

    /**
     * Mirror of the increase handler: at size index 0 the decrease button is disabled, and
     * increase is re-enabled after leaving the maximum.
     */
    @Override
    public void layoutOnDecFontSize(View v) {
        super.layoutOnDecFontSize(v);

        if (mPdfArticleFontMin != null && mSize == 0) {
            mPdfArticleFontMin.setEnabled(false);
        }

        if (mPdfArticleFontMax != null && !mPdfArticleFontMax.isEnabled()) {
            mPdfArticleFontMax.setEnabled(true);
        }

        BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Font-", mGaTrackingLabel);

        saveFontSize(mSize);
    }

    @Override
    public void onClick(View v) {

        if (v == mIndexButton) {
            if (isIndexShown())
                hideIndex();
            else
                showIndex();
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Index", mGaTrackingLabel);
        } else if (v == mShareButton) {
            try {
                PdfArticleJson article = getCurrentArticle();

                // Each field is stripped of HTML because the message is assembled as simple HTML
                // below and then converted once with Html.fromHtml.
                String topline = TextUtils.removeHtmlTags(article.getContent().optString("topline", null));
                String title = TextUtils.removeHtmlTags(article.getContent().optString("title", null));
                String subtitle = TextUtils.removeHtmlTags(article.getContent().optString("subtitle", null));
                String teaser = TextUtils.removeHtmlTags(article.getContent().optString("teaser", null));
                // Html.fromHtml treats raw newlines as plain whitespace, so the converted body's
                // line breaks are turned back into <br/> tags to survive the second conversion.
                String plainBody = Html.fromHtml(article.getContent().optString("body", "")).toString().replaceAll("\n", "<br/>").trim();
                String imgfile = article.getContent().optString("image", null);

                // The image name is resolved against the media directory; a file that does not
                // exist means no attachment.
                if (imgfile != null) {
                    File img = new File(getMediaDir(), imgfile);
                    if (img.exists())
                        imgfile = img.getAbsolutePath();
                    else
                        imgfile = null;
                }

                String msgString = "";

                if (topline != null)
                    msgString += topline + "<br/>" + "<br/>";

                if (title != null)
                    msgString += title + "<br/>" + "<br/>";

                // The subtitle is skipped when the body already begins with it, so it does not
                // appear twice in the message.
                if (subtitle != null && (plainBody == null || !plainBody.startsWith(subtitle)))
                    msgString += subtitle + "<br/>" + "<br/>";

                if (teaser != null)
                    msgString += teaser + "<br/>" + "<br/>";

                if (plainBody != null)
                    msgString += plainBody + "<br/>" + "<br/>";

                // Appends a footer built from the group name, the release date as dd.MM.yyyy and
                // the 1-based page number.
                if (msgString.length() > 0) {
                    String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(getPdfReleaseDate());
                    msgString += getString(R.string.av_share_page_email_subject, mGroupName, dateString, "" + (article.getPageNo() + 1));
                }

                // The rendered article HTML is attached only if the loader still has it cached;
                // otherwise the mail carries plain text only.
                PdfArticleJsonHtmlLoader.Article jsonArticle = getArticleJsonLoader().getCachedArticleByUniqueId(article.getUniqueKey());
                String htmlBody = jsonArticle != null ? jsonArticle.getHtml(false) : null;

                String subject = article.getContent().optString("title", null);

                // Falls back to the subtitle when the title is missing or empty, and then to an
                // empty subject.
                if (subject == null || subject.length() == 0)
                    subject = article.getContent().optString("subtitle", "");

                // Line-break tags become newlines before the remaining tags are stripped, so a
                // multi-line title keeps its breaks as text.
                subject = TextUtils.removeHtmlTags(subject.replaceAll("<br\\s*/?>", "\n"));

                // This SENDTO mailto intent only serves to find the mail apps; the chooser below
                // offers ACTION_SEND intents aimed at each of those apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgString));
                if (htmlBody != null)
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);

                if (imgfile != null && imgfile.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(imgfile);
                        Uri attachedUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        intent.putExtra(Intent.EXTRA_STREAM, attachedUri);
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imgfile));
                    }
                }

                // Each matching mail activity gets its own explicit ACTION_SEND intent carrying
                // the same subject, text, HTML and attachment, wrapped in a LabeledIntent with
                // that app's label and icon.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);

                List<LabeledIntent> intentList = new ArrayList<>();
                for (int ii = 0; ii < resInfo.size(); ii++) {
                    Intent normalIntent = new Intent(Intent.ACTION_SEND);
                    ActivityInfo activityInfo = resInfo.get(ii).activityInfo;
                    ComponentName comp = new ComponentName(activityInfo.packageName, activityInfo.name);
                    normalIntent.setComponent(comp);
                    normalIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    normalIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgString));
                    if (htmlBody != null)
                        normalIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);

                    if (imgfile != null && imgfile.length() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File file = new File(imgfile);
                            Uri attachedUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

                            normalIntent.putExtra(Intent.EXTRA_STREAM, attachedUri);
                        } else {
                            normalIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imgfile));
                        }
                    }
                    intentList.add(new LabeledIntent(normalIntent, resInfo.get(ii).activityInfo.packageName, resInfo.get(ii).loadLabel(getPackageManager()), resInfo.get(ii).icon));
                }

                // The last labeled intent becomes the chooser's main target and the rest are
                // passed as initial intents. With no mail app installed the list is empty,
                // remove(-1) throws, and the catch shows the no-email dialog.
                Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), getString(R.string.share_mail_choose_app));
                LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivity(openInChooser);

            } catch (Throwable t) {
                showMsgOkDialog(0, R.string.NoEmail, R.string.OK, null);
            }

            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Teilen", mGaTrackingLabel);

        } else if (v == mPrintButton) {
            try {
                WebView webView = mCurrArticleFragment.getArticleWebView();

                // The print job name comes from the article title, or the app name plus "_article"
                // when there is none.
                String title = mCurrentArticle != null ? MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle) : null;
                if (title == null || title.length() == 0)
                    title = getString(R.string.app_name) + "_article";

                // Newlines are removed and spaces turned into underscores, so "Big News\n Today"
                // becomes "Big_News_Today".
                PrintUtils.printHTMLContent(title.replace("\n", "").trim().replace(" ", "_").trim(), this, webView);
            } catch (Throwable t) {
                // Any printing failure is only logged, and the print event is still tracked below.
                t.printStackTrace();
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Print", mGaTrackingLabel);

        } else if (v == mPinButton) {
            // The button is toggled at once for feedback; each task's result then sets it to the
            // state reported by the bookmark manager, or false on failure.
            if (mPinButton.isActivated()) {
                mPinButton.setActivated(false);
                // unpin article
                new RemoveBookmarkTask().execute(mCurrentArticle);
            } else {
                mPinButton.setActivated(true);
                // pin article
                new AddBookmarkTask().execute(mCurrentArticle);
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Speichern auf Merkliste", mGaTrackingLabel);
        } else if (v == mTextSizeButton) {
            // close index if shown
            if (isIndexShown())
                hideIndex();

            // The index is closed first so the drawer does not cover the popup that drops down
            // from the text-size button.
            new TextSizePopup(this).showPopup(mTextSizeButton);
        }
    }

    /**
     * Reads whether the given article is bookmarked in the cloud and mirrors it on the pin button.
     * The result is false when cloud bookmarks are disabled, when the parameter is not a JSON
     * article, when an id is missing or when any exception occurs.
     */
    class BookmarkStateTask extends AsyncTask {

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (C.USES_CLOUD_BOOKMARKS) {
                    Object object = params[0];

                    // -1 marks an unknown id; a lookup needs the group id, issue id and article
                    // key all present.
                    int groupId = -1, issueId = -1;
                    String bookmarkKey = null;

                    if (object instanceof PdfArticleJson) {
                        PdfArticleJson bookmarkedObj = (PdfArticleJson) object;
                        groupId = getPdfGroupId();
                        issueId = bookmarkedObj.getDocumentId();
                        // An article without its own document id falls back to the issue id of the
                        // open document.
                        if (issueId == -1)
                            issueId = getPdfIssueId();
                        bookmarkKey = bookmarkedObj.getArticleStringId();
                    }

                    if (groupId != -1 && issueId != -1 && bookmarkKey != null) {
                        return CloudBookmarksManager.get().hasAvBookmark(groupId, issueId, bookmarkKey);
                    }
                }
            } catch (Throwable t) {

            }
            return false;
        }

        /**
         * mPinButton is read when the task finishes, so after a configuration change the result
         * lands on the re-inflated button.
         */
        protected void updateBookmarkButton(Boolean hasBookmark) {
            mPinButton.setActivated(hasBookmark);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateBookmarkButton((Boolean) result);
        }
    }

    /**
     * Adds a cloud bookmark for the article, then reads the state back so the pin button shows
     * what the manager actually holds.
     */
    class AddBookmarkTask extends AsyncTask {

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (C.USES_CLOUD_BOOKMARKS) {
                    Object bookmarkedObj = params[0];

                    int groupId = -1, issueId = -1;
                    String bookmarkKey = null;

                    if (bookmarkedObj instanceof PdfArticleJson) {
                        PdfArticleJson article = (PdfArticleJson) bookmarkedObj;
                        groupId = getPdfGroupId();
                        issueId = article.getDocumentId();
                        if (issueId == -1)
                            issueId = getPdfIssueId();
                        bookmarkKey = article.getArticleStringId();
                    }

                    if (groupId != -1 && issueId != -1 && bookmarkKey != null) {
                        CloudBookmarksManager.get().setAvBookmark(groupId, issueId, bookmarkKey);
                        return CloudBookmarksManager.get().hasAvBookmark(groupId, issueId, bookmarkKey);
                    }
                }
            } catch (Throwable t) {

            }
            return false;
        }

        /**
         * The confirmation message appears only when the bookmark is confirmed; a failed add just
         * leaves the button inactive.
         */
        protected void updateBookmarkButton(Boolean pinned) {
            mPinButton.setActivated(pinned);
            if (pinned)
                BaseApp.get().popups().newMsg(R.string.pdf_bookmark_added).setNegativeBtn(getString(R.string.ok), null).show(MOLArticleActivity.this);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateBookmarkButton((Boolean) result);
        }
    }

    /**
     * Removes the article's cloud bookmark and reads the state back. A successful removal
     * therefore returns false, as does any failure, and either way the button ends inactive.
     */
    class RemoveBookmarkTask extends AsyncTask {

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (C.USES_CLOUD_BOOKMARKS) {
                    Object bookmarkedObj = params[0];

                    int groupId = -1, issueId = -1;
                    String bookmarkKey = null;

                    if (bookmarkedObj instanceof PdfArticleJson) {
                        PdfArticleJson article = (PdfArticleJson) bookmarkedObj;
                        groupId = getPdfGroupId();
                        issueId = article.getDocumentId();
                        if (issueId == -1)
                            issueId = getPdfIssueId();
                        bookmarkKey = article.getArticleStringId();
                    }

                    if (groupId != -1 && issueId != -1 && bookmarkKey != null) {
                        CloudBookmarksManager.get().unsetAvBookmark(groupId, issueId, bookmarkKey);
                        return CloudBookmarksManager.get().hasAvBookmark(groupId, issueId, bookmarkKey);
                    }
                }
            } catch (Throwable t) {

            }
            return false;
        }

        protected void updateBookmarkButton(Boolean pinned) {
            mPinButton.setActivated(pinned);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateBookmarkButton((Boolean) result);
        }
    }

    /**
     * Tells the superclass not to use its custom page animations.
     */
    @Override
    protected boolean supportsCustomAnimations() {
        return false;
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

    }

    /**
     * Runs for drawer opens from a swipe as well as from showIndex, so the button state and index
     * highlight stay right either way.
     */
    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        mIndexButton.setActivated(true);
        // update currently showed article in index
        getIndexFragment().updateCurrentArticle(getCurrentArticle());
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        mIndexButton.setActivated(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Selects an article given by object, such as from the index. Objects not in mArticles are
     * ignored, since indexOf then returns -1.
     */
    public void setCurrentArticle(PdfMedia.PdfArticleJson article) {
        int pos = mArticles.indexOf(article);

        if (pos != -1) {
            PdfArticleJson oldArticle = mCurrentArticle;
            mSelectedArticleIdx = pos;
            mCurrentArticle = article;

            // Computed before the new value is used, so tracking fires only when the article id
            // changes.
            boolean trackScreen = oldArticle == null || article == null || article.getArticleId() != oldArticle.getArticleId();

            mPageNo = mCurrentArticle.getPageNo();

            // The fields are updated before the pager moves. If the pager reports the move through
            // onPageSelected, that callback finds the same article id and skips duplicate screen
            // tracking.
            mPager.setCurrentItem(pos, true);

            new BookmarkStateTask().execute(mCurrentArticle);

            if (getIndexFragment() != null) {
                getIndexFragment().updateCurrentArticle(mCurrentArticle);
            }

            getTimeTracker().startReading(mSelectedArticleIdx);

            if (trackScreen && mCurrentArticle != null) {
                String title = mCurrentArticle != null ? MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle) : "";
                BaseApp.get().getGA().trackScreen("Lesemodus|Textansicht|" + getGALabel(mCurrentArticle) + (title != null && title.length() != 0 ? "|" + title : ""));

                String firstAuthor = mCurrentArticle.getContent("author");
                firstAuthor = firstAuthor != null && firstAuthor.length() > 0 ? "|" + Html.fromHtml(firstAuthor.trim()).toString() : "";

                BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Leseansicht", getGALabel(mCurrentArticle) + (title != null && title.length() != 0 ? "|" + title : "") + firstAuthor);
            }
        }
    }

    /**
     * Restores the current article from the saved index when it was not yet set, keeping mPageNo
     * consistent with it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCurrentArticle == null && mArticles != null && mArticles.size() > mSelectedArticleIdx && mSelectedArticleIdx >= 0) {
            mCurrentArticle = (PdfArticleJson) mArticles.get(mSelectedArticleIdx);
            mPageNo = mCurrentArticle.getPageNo();
        }

        // The rating manager is told about every resume and pause of this screen.
        PopupRatingManager.INSTANCE.onApplicationResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PopupRatingManager.INSTANCE.onApplicationPause(this);
    }

    /**
     * Runs after every resume, so the current article's screen and reading events are tracked
     * again each time the screen returns to the foreground, not only on article changes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (getIndexFragment() != null) {
            getIndexFragment().updateCurrentArticle(getCurrentArticle());
        }

        if (mCurrentArticle != null) {
            String title = mCurrentArticle != null ? MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle) : "";
            BaseApp.get().getGA().trackScreen("Lesemodus|Textansicht|" + getGALabel(mCurrentArticle) + (title != null && title.length() != 0 ? "|" + title : ""));

            String firstAuthor = mCurrentArticle.getContent("author");
            firstAuthor = firstAuthor != null && firstAuthor.length() > 0 ? "|" + Html.fromHtml(firstAuthor.trim()).toString() : "";

            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Leseansicht", getGALabel(mCurrentArticle) + (title != null && title.length() != 0 ? "|" + title : "") + firstAuthor);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Makes the superclass use the HTML template directory as the WebView base URL.
        USE_HTML_TEMPLATE_DIR_AS_BASE_URL = true;
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * Re-inflates the top bar for the new configuration and puts it at the old bar's child index
     * so the order among siblings stays the same. All button fields are then looked up again,
     * because the previous references belong to the removed views.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int insertIdx;
        ViewGroup parent;

        View currentTopBar = findViewById(R.id.pdfOverlayTopBarLayout);

        if (currentTopBar != null) {
            parent = (ViewGroup) currentTopBar.getParent();
            View newTopBar = LayoutInflater.from(this).inflate(R.layout.article_topbar, parent, false);

            newTopBar.setId(R.id.pdfOverlayTopBarLayout);

            ViewGroup.LayoutParams lP = newTopBar.getLayoutParams();
            // With these flags the bar scrolls off with the content and comes back on any downward
            // scroll, matching how the new bar is expected to behave inside an AppBarLayout.
            if (lP instanceof AppBarLayout.LayoutParams)
                ((AppBarLayout.LayoutParams) lP).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

            insertIdx = parent.indexOfChild(currentTopBar);

            parent.removeView(currentTopBar);
            parent.addView(newTopBar, insertIdx);

            mIndexButton = findViewById(R.id.article_menuButton);
            mIndexButton.setOnClickListener(this);
            // The new index button takes its activated state from the drawer, which survives the
            // re-inflation.
            mIndexButton.setActivated(mDrawerLayout.isDrawerOpen(Gravity.LEFT));

            mShareButton = findViewById(R.id.article_shareButton);
            mShareButton.setOnClickListener(this);

            mPrintButton = findViewById(R.id.article_printButton);
            mPrintButton.setOnClickListener(this);
            mPrintButton.setEnabled(PrintUtils.isPrintingAvailable());

            mPinButton = findViewById(R.id.article_pinButton);
            mPinButton.setOnClickListener(this);

            // The old bar has already been detached, but its pin button still holds the last
            // state; it is copied when present, and the bookmark state is fetched again otherwise.
            View oldPinButton = currentTopBar.findViewById(R.id.article_pinButton);

            if (oldPinButton != null) {
                mPinButton.setActivated(oldPinButton.isActivated());
            } else {
                new BookmarkStateTask().execute(mCurrentArticle);
            }

            mTextSizeButton = findViewById(R.id.article_fontSizeButton);
            if (mTextSizeButton != null)
                mTextSizeButton.setOnClickListener(this);

            // The open popup is anchored to the removed text-size button, so it is dismissed.
            if (mTextSizePopup != null && mTextSizePopup.get() != null)
                mTextSizePopup.get().dismissPopup();

            mPdfArticleFontMax = findViewById(R.id.pdfArticleFontMax);
            mPdfArticleFontMin = findViewById(R.id.pdfArticleFontMin);

            // Restores the bound buttons' disabled state from the stored size: index 13 disables
            // increase and 0 disables decrease.
            if (loadFontSize() == mArticleJsonHtmlTemplateFontSizes.length - 1) {
                if (mPdfArticleFontMax != null)
                    mPdfArticleFontMax.setEnabled(false);
            } else if (loadFontSize() == 0) {
                if (mPdfArticleFontMin != null)
                    mPdfArticleFontMin.setEnabled(false);
            }
        }
    }

    /**
     * Main setup, run unless the activity is already finishing. It defines the font-size steps,
     * inflates the layout, wires the top-bar buttons and drawer listener, and attaches the pager
     * adapter.
     */
    @Override
    protected void onCreateSpec(Bundle savedInstanceState) {
        if (isFinishing())
            return;

        // Fourteen CSS font-size steps, indexes 0 to 13, where index 2 is 100%; mSize and the
        // stored font size are indexes into this array.
        mArticleJsonHtmlTemplateFontSizes = new String[]{"73%", "86%", "100%", "113%", "126%", "140%", "153%", "166%", "180%", "193%", "206%", "220%", "233%", "246%"};

        setContentView(R.layout.article_activity);

        mTablet = App.get().ANDROID_TABLET();

        mIndexButton = findViewById(R.id.article_menuButton);
        mIndexButton.setOnClickListener(this);

        mShareButton = findViewById(R.id.article_shareButton);
        mShareButton.setOnClickListener(this);

        mPrintButton = findViewById(R.id.article_printButton);
        mPrintButton.setOnClickListener(this);
        mPrintButton.setEnabled(PrintUtils.isPrintingAvailable());

        mPinButton = findViewById(R.id.article_pinButton);
        mPinButton.setOnClickListener(this);

        mTextSizeButton = findViewById(R.id.article_fontSizeButton);
        if (mTextSizeButton != null)
            mTextSizeButton.setOnClickListener(this);

        mPdfArticleFontMax = findViewById(R.id.pdfArticleFontMax);
        mPdfArticleFontMin = findViewById(R.id.pdfArticleFontMin);

        if (loadFontSize() == mArticleJsonHtmlTemplateFontSizes.length - 1) {
            if (mPdfArticleFontMax != null)
                mPdfArticleFontMax.setEnabled(false);
        } else if (loadFontSize() == 0) {
            if (mPdfArticleFontMin != null)
                mPdfArticleFontMin.setEnabled(false);
        }

        mDrawerLayout = findViewById(R.id.articleDrawerLayout);

        // scrim color shown over the content while the drawer is open
        mDrawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
        mDrawerLayout.addDrawerListener(this);

        mAdapter = createArticlePagerAdapter();

        mPager = findViewById(R.id.pdfArticleViewPager);
        // The view system does not save the pager's state; the selected position comes from the
        // activity's own fields instead.
        mPager.setSaveEnabled(false);
        mPager.setAdapter(mAdapter);
        // The activity receives page changes through onPageSelected.
        mPager.setOnPageChangeListener(this);
    }

    /**
     * Created lazily on first use from the article list and issue id that exist at that moment.
     */
    @Override
    public ArticleTimeTracker getTimeTracker() {
        if (mTimeTracker == null) {
            mTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getPdfIssueId());
        }
        return mTimeTracker;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the drawer listener so the drawer holds no reference to the destroyed
        // activity.
        if (mDrawerLayout != null)
            mDrawerLayout.removeDrawerListener(this);
        super.onDestroy();
    }

    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();

        Intent args = getIntent();

        // The extra key names must match exactly what the launching screen puts into the intent.
        mGaTrackingLabel = args.getStringExtra("gaArticleTrackingLAbel");
        mGroupName = args.getStringExtra("GROUP_NAME");
    }

    /**
     * One pager page. It loads an article into a WebView, adds a photo gallery once the page has
     * loaded, and positions a native ad container over the slot that the page's script reports.
     * mContentLoaded and mAdIsLoaded together control when the ad may be shown or must be hidden.
     */
    public static class MOLArticleFragment extends ArticleFragment implements View.OnLayoutChangeListener {
        private FrameLayout mAdContainer;
        private boolean mAdIsLoaded;
        /**
         * False from the start of a page load until it finishes, so ad and gallery work waits for
         * the loaded DOM.
         */
        private boolean mContentLoaded;

        private BaseWebViewClient mWebViewClient = new BaseWebViewClient() {

            @Override
            public FragmentActivity getActivity() {
                return MOLArticleFragment.this.getActivity();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared on every new load, so later callbacks do not call page script before it
                // exists.
                mContentLoaded = false;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mContentLoaded = true;

                PdfArticleViewActivity a = (PdfArticleViewActivity) getActivity();

                // The ad call is posted to run after this callback returns. Without a loaded ad,
                // the page's own advertisement slot is hidden.
                if (mWebView != null && a != null) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdIsLoaded) {
                                showAdContainer();
                            } else {
                                mWebView.loadUrl("javascript:hideAdvertisement()");
                            }
                        }
                    });
                    // mIdx is this page's position in the activity's article list.
                    PdfMediaItem item = a.getArticles().get(mIdx);

                    try {
                        // The item's "content" field is itself a JSON string, so it is parsed a
                        // second time to reach the images array.
                        JSONObject jo = new JSONObject(item.getItemJsonObject().getString("content"));
                        JSONArray images = jo.optJSONArray("images");
                        StringBuilder sb = new StringBuilder("javascript:");

                        int galleryCount = 0;

                        if (images != null) {
                            MOLArticleActivity outerActivity = (MOLArticleActivity) getActivity();
                            for (int i = 0; i < images.length(); i++) {
                                JSONObject jObj = images.optJSONObject(i);
                                if (jObj != null) {
                                    String photo = jObj.optString("src", "");
                                    String desc = jObj.optString("desc", "");
                                    // escape for use inside a single-quoted JS string
                                    desc = desc.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");

                                    // Only images whose file exists in the media directory are
                                    // added. A backslash in the path is escaped before the quote,
                                    // so the quote's escape is not doubled.
                                    File imgFile = new File(outerActivity.getMediaDir(), photo);
                                    if (imgFile.exists()) {
                                        ++galleryCount;
                                        photo = "file://" + imgFile.getAbsolutePath().replace("\\", "\\\\").replace("'", "\\'");

                                        sb.append("addGalleryImage('" + photo + "', '" + desc + "')").append(";\n");
                                    }
                                }

                            }
                        }

                        // The gallery starts only with at least two available images; with one or
                        // none, no script is injected. For three listed images of which two exist,
                        // galleryCount is 2 and the gallery runs.
                        if (galleryCount > 1) {
                            sb.append("runGallery();\n");
                            view.loadUrl(sb.toString());
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // Links the base client does not handle open in a WebViewFragment dialog added to the
            // back stack, so Back closes it. Returning true in both branches means the article
            // WebView never navigates away.
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true;
                } else {
                    Bundle args = new Bundle();
                    args.putString("extraUrl", url);
                    WebViewFragment f = new WebViewFragment();
                    f.setArguments(args);
                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.addToBackStack(null);
                    f.show(trans, "articleModalDialog");
                    return true;
                }
            }
        };

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page index comes from saved state after recreation and from the fragment
            // arguments otherwise, both under "fragmentIdxARG".
            if (savedInstanceState != null) // fragment was restored from saved state
                mIdx = savedInstanceState.getInt("fragmentIdxARG");
            else
                mIdx = getArguments().getInt("fragmentIdxARG");

            View ret = inflater.inflate(R.layout.fragment_pdf_article, container, false);

            mWebView = ret.findViewById(R.id.webView);
            mWebView.setBackgroundResource(R.color.white);

            mWebView.setWebViewClient(mWebViewClient);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.setWebChromeClient(new WebChromeClient());

            // "obnoMex" is the object that the page script calls back through in showAdContainer;
            // "appInterface" receives the page's postMessage events.
            mWebView.addJavascriptInterface(new AppInterface(), "obnoMex");
            mWebView.addJavascriptInterface(new JsInterface(), "appInterface");

            return ret;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The padding captured once keeps repeated inset dispatches from adding up. With 16 px
            // of initial padding and a 48 px bar, the bottom stays 64 px on each pass.
            final int initialBottom = mWebView.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(mWebView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Apply the insets paddings to the view.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), initialBottom + insets.bottom);

                // Return CONSUMED if you don't want the window insets to keep passing
                // down to descendant views.
                return windowInsets;
            });

            // Asks for an inset pass right away, so the padding is applied without waiting for the
            // next system change.
            ViewCompat.requestApplyInsets(mWebView);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A new view starts with no ad loaded.
            mAdIsLoaded = false;
        }

        /**
         * Hides the ad container for JSON articles. If the page has already loaded, the slot is
         * hidden right away, since onPageFinished will not run again for that load.
         */
        @Override
        protected void setup() {
            super.setup();

            PdfArticleViewActivity a = (PdfArticleViewActivity) getActivity();

            // init ad container
            if (mAdContainer != null && a != null && !mAdIsLoaded && a.getArticles() != null && mIdx < a.getArticles().size() && mIdx >= 0) {
                PdfMediaItem item = a.getArticles().get(mIdx);
                if (item instanceof PdfArticleJson) {
                    mAdContainer.setVisibility(View.INVISIBLE);

                    if (mContentLoaded)
                        mWebView.loadUrl("javascript:hideAdvertisement()");
                }
            }
        }

        /**
         * Touch events forwarded from the page lock the pager while a touch is active in the page
         * and unlock it when the touch ends, so gestures inside the article are not taken as page
         * swipes. Other event names and types are ignored.
         */
        private void onWebEvent(WebEvent event) {

            if ("originalEvent".equals(event.getName())) {
                JSONObject eventData = (JSONObject) event.getData();

                try {
                    switch (eventData.getString("type")) {
                        case "touchstart":
                            if (getViewPager() != null) {
                                getViewPager().setUserInputEnabled(false);
                            }
                            break;
                        case "touchend":
                            if (getViewPager() != null) {
                                getViewPager().setUserInputEnabled(true);
                            }
                            break;
                    }

                } catch (JSONException e) {
                }
            }

        }

        /**
         * Null once the fragment is detached from its activity.
         */
        private LockableViewPager getViewPager() {
            if (getActivity() != null)
                return getActivity().findViewById(R.id.pdfArticleViewPager);
            else
                return null;
        }

        /**
         * Each layout change after both content and ad are ready makes the ad's placement run
         * again.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mContentLoaded && mAdIsLoaded)
                showAdContainer();
        }

        @Override
        public void onResume() {
            super.onResume();

            // A page that has already loaded is reloaded on resume when the stored size index is
            // within the five largest steps; with fourteen sizes that is index 9 or higher.
            if (mContentLoaded && getActivity() != null && getActivity() instanceof MOLArticleActivity) {
                MOLArticleActivity activity = (MOLArticleActivity) getActivity();
                if (activity.loadFontSize() >= activity.mArticleJsonHtmlTemplateFontSizes.length - 5) {
                    reloadArticle(mIdx);
                }
            }
        }

        /**
         * Passes the container's measured size in dp to the page, then asks the page where it
         * placed the ad. The answer comes back through AppInterface.onAdPositionChanged.
         */
        private void showAdContainer() {
            if (mContentLoaded) {
                if (mAdIsLoaded) {
                    float density = getResources().getDisplayMetrics().density;
                    // Measured pixels are divided by the density to get CSS pixels: 600x500 px at
                    // density 2.0 gives 300x250.
                    int adWidth = (int) (mAdContainer.getMeasuredWidth() / density);
                    int adHeight = (int) (mAdContainer.getMeasuredHeight() / density);

                    boolean layoutChanged = false;

                    // When the container is not measured yet, 300x250 is sent and a layout is
                    // requested so a real size is available on the next pass.
                    if (adWidth <= 0) {
                        adWidth = 300;
                        layoutChanged = true;
                    }

                    if (adHeight <= 0) {
                        adHeight = 250;
                        layoutChanged = true;
                    }

                    String jsUrl = "javascript:showAdvertisement(" + adWidth + "," + adHeight + ");";
                    mWebView.loadUrl(jsUrl);
                    mWebView.loadUrl("javascript:obnoMex.onAdPositionChanged(JSON.stringify(getAdvertisement()));");

                    if (layoutChanged) {
                        mWebView.requestLayout();
                    }
                }
            }
        }

        /**
         * Receives messages that the page's script posts as JSON text; messages that fail to parse
         * or that WebEvent cannot read are dropped.
         */
        public final class JsInterface {

            @JavascriptInterface
            @SuppressWarnings("unused")
            public void postMessage(String message) {
                try {
                    JSONObject messageJson = new JSONObject(message);

                    WebEvent event = WebEvent.Companion.fromJSON(messageJson);

                    if (event != null) {
                        onWebEvent(event);
                    }
                } catch (JSONException e) {
                }
            }

        }

        /**
         * Receives the ad slot's position from the page script as JSON with numeric x and y and
         * width and height strings such as "300px".
         */
        public final class AppInterface {

            @JavascriptInterface
            @SuppressWarnings("unused")
            public void onAdPositionChanged(String json) {
                try {
                    final JSONObject position = new JSONObject(json);

                    // JavaScript interface methods are not called on the UI thread, so the layout
                    // change is posted to the WebView's thread.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                float density = getResources().getDisplayMetrics().density;
                                // CSS pixels are scaled to device pixels: with density 2.0, x 10
                                // becomes 20 and a width of "300px" becomes 600.
                                int x = (int) (position.optInt("x") * density);
                                int y = (int) (position.optInt("y") * density);

                                String widthString = position.optString("width");
                                String heightString = position.optString("height");

                                int width = (int) (Integer.parseInt(widthString.replace("px", "")) * density);
                                int height = (int) (Integer.parseInt(heightString.replace("px", "")) * density);

                                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mAdContainer.getLayoutParams();

                                // Layout params are set only when a value differs, so an unchanged
                                // position does not request another layout and restart the cycle
                                // through onLayoutChange.
                                if (lp.x != x || lp.y != y || lp.width != width || lp.height != height) {
                                    lp.x = x;
                                    lp.y = y;
                                    lp.width = width;
                                    lp.height = height;
                                    mAdContainer.setLayoutParams(lp);
                                }
                            } catch (Throwable t) {
                                // IGNORE
                            }
                        }
                    });
                } catch (JSONException ignored) {
                }
            }

        }

    }

    /**
     * Popup of increase and decrease buttons, anchored below the text-size button. Each click
     * changes the activity's font size and keeps the popup's own buttons enabled or disabled at
     * the ends of the size range.
     */
    class TextSizePopup implements View.OnClickListener {
        protected View contentView, fontDecButton, fontIncButton;
        protected PopupWindow popupWindow;

        public TextSizePopup(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(R.layout.article_textsize_popup, null);

            fontIncButton = contentView.findViewById(R.id.articleTextSize_fontIncButton);
            fontIncButton.setOnClickListener(this);
            fontDecButton = contentView.findViewById(R.id.articleTextSize_fontDecButton);
            fontDecButton.setOnClickListener(this);
        }

        /**
         * Requires showPopup to have run first, since popupWindow is created there. The shared
         * reference is cleared only if it still points to this popup and not a newer one.
         */
        protected void dismissPopup() {
            popupWindow.dismiss();
            if (mTextSizePopup != null && mTextSizePopup.get() == this) {
                mTextSizePopup = null;
            }
        }

        public View getContentView() {
            return contentView;
        }

        public void showPopup(final View anchor) {
            PopupsHelper.AnchoredPopup popup = BaseApp.get().popups().windowPopup(getContentView(), getResources().getDimensionPixelSize(R.dimen.share_popup_width), 0, getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical), getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));
            popupWindow = popup.build(MOLArticleActivity.this, anchor);

            // A tap on the popup's background closes it and clears the anchor's activated state.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    anchor.setActivated(false);
                }
            });

            // Also handles dismissal from outside touches or the system, keeping the anchor state
            // and the shared reference in step.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setActivated(false);
                    if (mTextSizePopup != null && mTextSizePopup.get() == TextSizePopup.this) {
                        mTextSizePopup = null;
                    }
                }
            });

            popup.showAsDropdown(MOLArticleActivity.this, anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            anchor.setActivated(true);

            // Registered only after the popup is shown, so onConfigurationChanged can dismiss it.
            mTextSizePopup = new WeakReference<>(this);
        }

        @Override
        public void onClick(View v) {
            // mSize has changed by the time the bounds are checked: reaching index 13 disables
            // increase, and any increase re-enables decrease.
            if (v == fontIncButton) {
                layoutOnIncFontSize(v);
                if (mSize == mArticleJsonHtmlTemplateFontSizes.length - 1) {
                    fontIncButton.setEnabled(false);
                }

                if (!fontDecButton.isEnabled()) {
                    fontDecButton.setEnabled(true);
                }
            } else if (v == fontDecButton) {
                layoutOnDecFontSize(v);

                // Reaching index 0 disables decrease, and any decrease re-enables increase.
                if (mSize == 0) {
                    fontDecButton.setEnabled(false);
                }

                if (!fontIncButton.isEnabled()) {
                    fontIncButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentArticle != null) {
            // The result code is the raw page index plus one, so the first page yields 1 rather
            // than 0, which equals RESULT_CANCELED; index 4 gives 5. No result is set when no
            // article is current.
            setResult(mCurrentArticle.getRawPageIdx() + 1);
        }

        super.onBackPressed();
    }
}
