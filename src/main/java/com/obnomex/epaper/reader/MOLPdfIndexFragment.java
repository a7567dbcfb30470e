package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The PDF reader's index drawer: the articles page by page, with a header where the page or section changes;
 * a tap opens the article.
 */
public class MOLPdfIndexFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private final List<PdfMedia.PdfArticleJson> mArticles = new ArrayList<>();
    private final List<String> mHeaders = new ArrayList<>();

    /** the article's title without HTML, else its topline; null if it has neither */
    public static String getTitleForArticle(PdfMedia.PdfArticleJson article) {
        String title = TextUtils.removeHtmlTags(article.getContent("title"));
        if (title == null || title.length() == 0) {
            title = TextUtils.removeHtmlTags(article.getContent("topline"));
        }
        return title != null && title.length() > 0 ? title : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_pdf_index, container, false);
        mListView = ret.findViewById(R.id.pdfIndexListView);
        mListView.setEmptyView(ret.findViewById(R.id.pdfIndexEmptyText));
        mListView.setOnItemClickListener(this);
        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadContent();
    }

    /** lists the articles of the reader's issue anew */
    public void reloadContent() {
        mArticles.clear();
        mHeaders.clear();
        PdfMedia media = getActivity() instanceof PdfReaderActivity ? ((PdfReaderActivity) getActivity()).getPdfMedia() : null;
        String lastHeader = null;
        for (int i = 0; media != null && i < media.getPagesCount(); i++) {
            List<PdfMedia.PdfMediaItem> items = media.getMediaForPage(i);
            if (items == null) {
                continue;
            }
            for (PdfMedia.PdfMediaItem item : items) {
                if (item instanceof PdfMedia.PdfArticleJson) {
                    PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;
                    String section = article.getContent("resort");
                    String header = getString(R.string.pdf_index_page_header, article.getPageNo() + 1)
                            + (section != null && section.length() > 0 ? " · " + section : "");
                    mArticles.add(article);
                    mHeaders.add(header.equals(lastHeader) ? null : header);
                    lastHeader = header;
                }
            }
        }
        if (mListView != null) {
            mListView.setAdapter(new IndexAdapter());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PdfReaderActivity reader = (PdfReaderActivity) getActivity();
        if (reader != null && PdfArticleViewActivity.showArticle(reader, mArticles.get(position), reader.getPdfMedia())
                && reader instanceof MOLPdfReaderActivity) {
            ((MOLPdfReaderActivity) reader).hideIndex();
        }
    }

    private class IndexAdapter extends ArrayAdapter<PdfMedia.PdfArticleJson> {
        IndexAdapter() {
            super(requireContext(), R.layout.pdf_index_item, mArticles);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.pdf_index_item, parent, false);
            TextView header = v.findViewById(R.id.pdfIndexItemHeader);
            String h = mHeaders.get(position);
            header.setText(h);
            header.setVisibility(h != null ? View.VISIBLE : View.GONE);
            String title = getTitleForArticle(mArticles.get(position));
            ((TextView) v.findViewById(R.id.pdfIndexItemTitle)).setText(title != null ? title : "");
            return v;
        }
    }
}
