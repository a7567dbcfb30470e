/*
 * Looks up an offline document by the id and product type in its start intent, searching the
 * brochure service's or the publication service's offline list. It then shows the document's title
 * above a vertical list of its pages. The lookup fills mPages, which the inner adapter reads for
 * both the item count and each page image. When nothing matched, the activity finishes before any
 * layout is set.
 */
package com.obnomex.epaper;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import de.weekli.weekliwebwidgets.services.WISBrochureDocument;
import de.weekli.weekliwebwidgets.services.WISBrochureService;
import de.weekli.weekliwebwidgets.services.WISDefinitions.ProductType;
import de.weekli.weekliwebwidgets.services.WISPage;
import de.weekli.weekliwebwidgets.services.WISPublicationDocument;
import de.weekli.weekliwebwidgets.services.WISPublicationService;

/**
 * Shows a Weekli document stored offline (extras "brochureIdTag", "productTypeTag"): its title and its pages.
 */
public class WeekliOfflineViewerActivity extends AppCompatActivity {

    private List<WISPage> mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras default to 0 for both id and product type; a type that matches neither
        // branch leaves mPages null.
        int id = getIntent().getIntExtra("brochureIdTag", 0);
        int productType = getIntent().getIntExtra("productTypeTag", 0);
        String title = null;
        if (productType == ProductType.WISProductTypeBrochure.getValue()) {
            for (WISBrochureDocument doc : WISBrochureService.getInstance().offlineDocuments(this)) {
                // There is no break, so if several offline documents share the id, the last one in
                // the list supplies the title and pages.
                if (doc.getId() == id) {
                    title = doc.getTitle();
                    mPages = doc.getPages();
                }
            }
        } else if (productType == ProductType.WISProductTypePublication.getValue()) {
            for (WISPublicationDocument doc : WISPublicationService.getInstance().offlineDocuments(this)) {
                if (doc.getId() == id) {
                    title = doc.getTitle();
                    mPages = doc.getPages();
                }
            }
        }
        // Finishing here keeps the adapter from ever reading a null page list.
        if (mPages == null) {
            finish();
            return;
        }
        setContentView(R.layout.weekli_offline_viewer);
        ((TextView) findViewById(R.id.weekliViewer_title)).setText(title);
        RecyclerView pagesView = findViewById(R.id.weekliViewer_pages);
        pagesView.setLayoutManager(new LinearLayoutManager(this));
        pagesView.setAdapter(new PagesAdapter());
    }

    private class PagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mPages.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.weekli_offline_page_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView pageView = (ImageView) holder.itemView;
            // Each bind decodes the page's local image file afresh on the main thread;
            // try-with-resources closes the stream even when decoding fails.
            try (InputStream in = new FileInputStream(mPages.get(position).getImageLocal())) {
                pageView.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // An unreadable or missing file leaves the row blank, so a recycled view does not
                // keep showing the page it held before.
                pageView.setImageDrawable(null);
            }
            // Pages are announced one-based, so position 0 reads as page 1.
            pageView.setContentDescription(getString(R.string.weekli_viewer_page, position + 1));
        }
    }
}
