package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.R;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The article view's index drawer: the articles with their pages; the current one is marked, a tap shows one.
 */
public class MOLArticleIndexFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private final List<PdfArticleJson> mArticles = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_article_index, container, false);
        mListView = ret.findViewById(R.id.articleIndexListView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<String> titles = new ArrayList<>();
        mArticles.clear();
        MOLArticleActivity activity = (MOLArticleActivity) requireActivity();
        for (PdfMediaItem item : activity.getArticles()) {
            if (item instanceof PdfArticleJson) {
                PdfArticleJson article = (PdfArticleJson) item;
                String title = MOLPdfIndexFragment.getTitleForArticle(article);
                mArticles.add(article);
                titles.add(getString(R.string.article_index_item, article.getPageNo() + 1, title != null ? title : ""));
            }
        }
        mListView.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_activated_1, titles));
    }

    /** marks the article shown */
    public void updateCurrentArticle(PdfArticleJson article) {
        int idx = mArticles.indexOf(article);
        if (mListView != null && idx >= 0) {
            mListView.setItemChecked(idx, true);
            mListView.setSelection(idx);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MOLArticleActivity activity = (MOLArticleActivity) getActivity();
        if (activity != null) {
            activity.setCurrentArticle(mArticles.get(position));
            activity.hideIndex();
        }
    }
}
