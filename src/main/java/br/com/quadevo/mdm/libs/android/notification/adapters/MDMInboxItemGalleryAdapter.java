/*
 * Fills the horizontal gallery shown inside an inbox row when an item has more than two images,
 * with one cell per MDMGallery holding its stored image and caption. The caption color follows the
 * unread flag captured at construction. The parent adapter builds a new instance on each bind, so
 * the color updates when the row is rebound. Tapping a cell first calls the OnClickListener, then
 * opens MDMWebViewActivity with that cell's caption and URL.
 */
package br.com.quadevo.mdm.libs.android.notification.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.notification.R;
import br.com.quadevo.mdm.libs.android.notification.activities.MDMWebViewActivity;
import br.com.quadevo.mdm.libs.android.notification.models.MDMGallery;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;
import br.com.quadevo.mdm.libs.android.notification.utils.MDMCarouselUtilities;

public class MDMInboxItemGalleryAdapter extends RecyclerView.Adapter<MDMInboxItemGalleryAdapter.ViewHolder> {
    private MDMGallery[] gallery;
    private String id;
    private Boolean unread;

    private Context context;

    public MDMInboxItemGalleryAdapter(MDMGallery[] gallery, String id, Boolean unread, OnClickListener listener, Context context) {
        this.gallery = gallery;
        this.id = id;
        this.unread = unread;

        this.listener = listener;

        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_inbox_gallery_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Uses the same storage key as the parent adapter: "CarouselImage", then the parent item
        // id, then the gallery id.
        holder.getImage().setImageBitmap(MDMCarouselUtilities.loadImageFromStorage(context, "CarouselImage" + this.id + gallery[position].getId()));
        holder.getCaption().setText(gallery[position].getCaption());

        if (unread) {
            holder.getCaption().setTextColor(Color.parseColor("#4A90E2"));
        } else {
            holder.getCaption().setTextColor(Color.parseColor("#96000000"));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before the web view opens, so the parent marks the item read
                // even when the position check below stops the launch.
                if (listener != null) MDMInboxItemGalleryAdapter.this.listener.onItemClick();

                // This shadows the bind-time position so the current one is used; it is -1 if the
                // row is being removed or moved, and then no web view opens.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                MDMWebView webView = new MDMWebView(gallery[position].getCaption(), gallery[position].getUrl());

                Intent intent = new Intent(context, MDMWebViewActivity.class);
                // Lets startActivity work when context is not an Activity, which Android requires
                // for launches from such contexts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity receives the caption and URL together as one MDMWebView under this
                // key.
                intent.putExtra("webview_intent_key", webView);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return gallery.length;
    }

    /**
     * May be null; the click handler checks it before calling.
     */
    private OnClickListener listener;

    public interface OnClickListener {

        void onItemClick();
    }

    /**
     * Looks up the image and caption views once for each inflated cell.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView caption;

        ViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.image);
            caption = (TextView) view.findViewById(R.id.caption);
        }

        public ImageView getImage() {
            return image;
        }

        public TextView getCaption() {
            return caption;
        }
    }
}
