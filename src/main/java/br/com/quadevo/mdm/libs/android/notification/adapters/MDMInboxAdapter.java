/*
 * Shows inbox messages in a RecyclerView and wraps each MDMInboxItem in a SelectableItem, which
 * holds a row selection flag kept only in this adapter. Items whose highlight is flagged for the
 * inbox are sorted first and drawn with their own row layout. Each bind fills the text, a logo
 * fetched on a worker thread, a color for the read state, and one of three gallery layouts chosen
 * by image count. While any row is selected, taps and long presses toggle selection and report the
 * count to the SelectionListener. Otherwise a tap marks the item read through MDMInbox and passes
 * it to the ClickListener.
 */
package br.com.quadevo.mdm.libs.android.notification.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.notification.MDMInbox;
import br.com.quadevo.mdm.libs.android.notification.R;
import br.com.quadevo.mdm.libs.android.notification.models.MDMGallery;
import br.com.quadevo.mdm.libs.android.notification.models.MDMHighlight;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;
import br.com.quadevo.mdm.libs.android.notification.utils.MDMCarouselUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MDMInboxAdapter extends RecyclerView.Adapter<MDMInboxAdapter.ViewHolder> {
    private SelectionListener selectionListener;
    private ClickListener clickListener;

    private List<SelectableItem> items;
    private Context context;

    public MDMInboxAdapter(MDMInboxItem[] items, SelectionListener selectionListener, ClickListener clickListener, Context context) {
        this.selectionListener = selectionListener;
        this.clickListener = clickListener;
        this.context = context;

        loadItems(items);
    }

    /**
     * Rebuilds the list from scratch, so every call clears all selections; an empty array gives an
     * empty inbox.
     */
    public void loadItems(MDMInboxItem[] items) {
        this.items = new ArrayList<>();

        for (MDMInboxItem item : items) this.items.add(new SelectableItem(item));

        Collections.sort(this.items, new Comparator<SelectableItem>() {
            // Returns -1 when only the left item is highlighted, 1 when only the right one is, and
            // 0 when both or neither are, so highlighted items move ahead. Collections.sort is
            // stable, so each group keeps the incoming array order; for example [plain A,
            // highlighted B, plain C] becomes [B, A, C].
            public int compare(SelectableItem lhs, SelectableItem rhs) {
                int weight = 0;

                MDMHighlight leftHighlight = lhs.getItem().getData().getContent().getHighlight();
                if (leftHighlight != null && leftHighlight.getInbox()) weight--;

                MDMHighlight rightHighlight = rhs.getItem().getData().getContent().getHighlight();
                if (rightHighlight != null && rightHighlight.getInbox()) weight++;

                return weight;
            }
        });

        // Sorting changes positions, so every row is redrawn rather than single rows.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // View type 0 comes from getItemViewType for highlighted items, and 1 for all others.
        View view = (viewType == 0) ?
                inflater.inflate(R.layout.view_inbox_highlight_row, parent, false) :
                inflater.inflate(R.layout.view_inbox_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same highlight test as the sort, so rows with the highlight layout are exactly
        // the ones sorted to the top.
        MDMHighlight highlight = items.get(position).getItem().getData().getContent().getHighlight();

        return (highlight != null && highlight.getInbox()) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A selected row shows the check icon in place of the category icon; both branches set
        // both views because holders are recycled.
        if (items.get(position).getSelected()) {
            holder.getIconSelected().setVisibility(View.VISIBLE);
            holder.getIconCategory().setVisibility(View.GONE);
        } else {
            holder.getIconSelected().setVisibility(View.GONE);
            holder.getIconCategory().setVisibility(View.VISIBLE);
        }

        final MDMInboxItem inboxItem = items.get(position).getItem();

        holder.getTitle().setText(inboxItem.getData().getTitle());
        holder.getMessage().setText(inboxItem.getData().getBody());

        // The logo is hidden until its bitmap arrives, so a recycled row never shows the previous
        // item's logo. The tag names the item the holder shows now.
        holder.getIconLogo().setVisibility(View.GONE);
        holder.itemView.setTag(inboxItem);

        if (inboxItem.getData().getIconLarge() != null) {
            // Created on the thread running onBindViewHolder, which is the main thread, so the
            // posted Runnable can touch views.
            final Handler handler = new Handler();

            // The bitmap is fetched off the main thread. If the holder is rebound to another item
            // before the fetch ends, the logo is dropped.
            new Thread() {
                public void run() {
                    final Bitmap logo = MDMCarouselUtilities.getBitmap(context, inboxItem.getData().getIconLarge(), inboxItem.getData().getId());

                    handler.post(new Runnable() {
                        public void run() {
                            if (holder.itemView.getTag() != inboxItem) return;
                            holder.getIconLogo().setImageBitmap(logo);
                            holder.getIconLogo().setVisibility(View.VISIBLE);
                        }
                    });
                }
            }.start();
        }

        // Unread items get one color and read items another; the same value is later applied to
        // the gallery captions so the whole row matches.
        final String color = inboxItem.isUnread() ? "#4A90E2" : "#96000000";

        holder.getTitle().setTextColor(Color.parseColor(color));
        holder.getMessage().setTextColor(Color.parseColor(color));

        // Listeners are set again on every bind and read the position at click time through
        // getAdapterPosition, because the bound position goes stale once rows change.
        holder.getIconCategory().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleItemSelection(holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                toggleItemSelection(holder.getAdapterPosition());

                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Once anything is selected, a plain tap extends or shrinks the selection instead
                // of opening the item.
                if (getSelectedItems().length > 0) {
                    toggleItemSelection(holder.getAdapterPosition());
                } else {
                    // Only the marking as read depends on the unread flag; the ClickListener is
                    // called for read and unread items alike, after setRead, so it sees the item
                    // already marked read.
                    if (inboxItem.isUnread()) setRead(inboxItem, holder.getAdapterPosition());

                        if (clickListener != null) clickListener.onItemClick(inboxItem);
                }
            }
        });

        // All three gallery containers are hidden first so a recycled row never keeps another
        // item's layout. At most one is then shown: more than two images use the nested horizontal
        // list, exactly two or one use fixed image views, and a null or empty gallery shows none.
        holder.getGallery().setVisibility(View.GONE);
        holder.getImageSingle().setVisibility(View.GONE);
        holder.getImageDouble().setVisibility(View.GONE);

        MDMGallery[] gallery = inboxItem.getData().getContent().getGallery();

        if (gallery != null && gallery.length > 2) {
            holder.getGallery().setVisibility(View.VISIBLE);
            holder.getGallery().setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // A new layout manager and adapter are made on each bind; a tap on any gallery cell
            // marks this row's item read.
            holder.getGallery().setAdapter(new MDMInboxItemGalleryAdapter(gallery, inboxItem.getData().getId(), inboxItem.isUnread(), new MDMInboxItemGalleryAdapter.OnClickListener() {
                public void onItemClick() {
                    setRead(inboxItem, holder.getAdapterPosition());
                }
            }, context));
        } else if (gallery != null && gallery.length == 2) {
            holder.getImageDouble().setVisibility(View.VISIBLE);

            // Bitmaps are read synchronously from storage under "CarouselImage" plus the item id
            // plus the gallery id, the same key MDMInboxItemGalleryAdapter uses; for item id "42"
            // and gallery id "7" the key is "CarouselImage427".
            holder.getImageLeft().setImageBitmap(MDMCarouselUtilities.loadImageFromStorage(context, "CarouselImage" + inboxItem.getData().getId() + gallery[0].getId()));
            holder.getCaptionLeft().setText(gallery[0].getCaption());
            holder.getCaptionLeft().setTextColor(Color.parseColor(color));

            holder.getImageRight().setImageBitmap(MDMCarouselUtilities.loadImageFromStorage(context, "CarouselImage" + inboxItem.getData().getId() + gallery[1].getId()));
            holder.getCaptionRight().setText(gallery[1].getCaption());
            holder.getCaptionRight().setTextColor(Color.parseColor(color));
        } else if (gallery != null && gallery.length == 1) {
            holder.getImageSingle().setVisibility(View.VISIBLE);

            holder.getImage().setImageBitmap(MDMCarouselUtilities.loadImageFromStorage(context, "CarouselImage" + inboxItem.getData().getId() + gallery[0].getId()));
            holder.getCaption().setText(gallery[0].getCaption());
            holder.getCaption().setTextColor(Color.parseColor(color));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Scans the whole list, so the result follows the sorted display order and is an empty array
     * when nothing is selected.
     */
    public MDMInboxItem[] getSelectedItems() {
        List<MDMInboxItem> selected = new ArrayList<>();

        for (SelectableItem item : items)
            if (item.getSelected()) {
                selected.add(item.getItem());
        }

        return selected.toArray(new MDMInboxItem[0]);
    }

    /**
     * Ignores a NO_POSITION value of -1 from a click during a layout change.
     */
    private void toggleItemSelection(int position) {
        if (position == RecyclerView.NO_POSITION) return;

        SelectableItem item = items.get(position);

        // Flips the flag, redraws only that row, then reports the new total; with two rows
        // selected, selecting a third sends 3, and deselecting the last remaining one sends 0.
        item.setSelected(!item.getSelected());

        notifyItemChanged(position);

        if (selectionListener != null) selectionListener.onItemSelection(getSelectedItems().length);
    }

    /**
     * Clears the unread flag, saves the item through MDMInbox.updateItem, passes its data and
     * status to MDMInbox.processStatus, and redraws the row so it switches to the read color.
     */
    private void setRead(MDMInboxItem inboxItem, int position) {
        inboxItem.setUnread(false);

        MDMInbox.updateItem(inboxItem, context);

        MDMInbox.processStatus(inboxItem.getData(), inboxItem.getStatus(), true, context);

        notifyItemChanged(position);
    }

    /**
     * Receives the number of selected rows after every toggle, including 0 when the last selection
     * is removed.
     */
    public interface SelectionListener {
        void onItemSelection(int selectedCount);
    }

    /**
     * Receives the item on a plain tap made while no rows are selected.
     */
    public interface ClickListener {
        void onItemClick(MDMInboxItem inboxItem);
    }

    /**
     * One holder type serves both row layouts, and onBindViewHolder calls into every view found
     * here, so each layout needs every one of these ids.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconSelected;
        private ImageView iconCategory;

        private TextView title;
        private TextView message;

        private ImageView iconLogo;

        private LinearLayout imageSingle;
        private ImageView image;
        private TextView caption;

        private LinearLayout imageDouble;
        private ImageView imageLeft;
        private TextView captionLeft;
        private ImageView imageRight;
        private TextView captionRight;

        private RecyclerView gallery;

        ViewHolder(View view) {
            super(view);

            iconSelected = (ImageView) view.findViewById(R.id.inbox_item_selected);
            iconCategory = (ImageView) view.findViewById(R.id.inbox_item_category);

            title = (TextView) view.findViewById(R.id.inbox_item_title);
            message = (TextView) view.findViewById(R.id.inbox_item_message);

            iconLogo = (ImageView) view.findViewById(R.id.inbox_item_logo);

            imageSingle = (LinearLayout) view.findViewById(R.id.inbox_item_image_single);
            image = (ImageView) view.findViewById(R.id.inbox_item_image);
            caption = (TextView) view.findViewById(R.id.inbox_item_caption);

            imageDouble = (LinearLayout) view.findViewById(R.id.inbox_item_image_double);
            imageLeft = (ImageView) view.findViewById(R.id.inbox_item_image_left);
            captionLeft = (TextView) view.findViewById(R.id.inbox_item_caption_left);
            imageRight = (ImageView) view.findViewById(R.id.inbox_item_image_right);
            captionRight = (TextView) view.findViewById(R.id.inbox_item_caption_right);

            gallery = (RecyclerView) view.findViewById(R.id.inbox_item_gallery);
        }

        public ImageView getIconSelected() {
            return iconSelected;
        }

        public ImageView getIconCategory() {
            return iconCategory;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getMessage() {
            return message;
        }

        public ImageView getIconLogo() {
            return iconLogo;
        }

        public LinearLayout getImageSingle() {
            return imageSingle;
        }

        public ImageView getImage() {
            return image;
        }

        public TextView getCaption() {
            return caption;
        }

        public LinearLayout getImageDouble() {
            return imageDouble;
        }

        public ImageView getImageLeft() {
            return imageLeft;
        }

        public TextView getCaptionLeft() {
            return captionLeft;
        }

        public ImageView getImageRight() {
            return imageRight;
        }

        public TextView getCaptionRight() {
            return captionRight;
        }

        public RecyclerView getGallery() {
            return gallery;
        }
    }

    /**
     * Pairs an inbox item with its selection flag, which starts false and lasts only as long as
     * the list built by loadItems.
     */
    class SelectableItem {
        private MDMInboxItem item;
        private Boolean selected;

        public SelectableItem(MDMInboxItem item) {
            this.item = item;
            selected = false;
        }

        public MDMInboxItem getItem() {
            return item;
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }
    }
}
