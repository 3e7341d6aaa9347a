/*
 * Lists survey options, with a checkbox for each option in multiple-selection mode or a radio
 * button in single-selection mode. One row layout holds both controls and the unused half is
 * hidden. Each option is wrapped in a SelectableItem whose flag is the source of truth. Taps on
 * the row or on the control go through toggleItemSelection, which in single mode clears every
 * other choice first. The SelectionListener hears only about options becoming selected, and
 * getSelectedItems returns the current choices.
 */
package br.com.quadevo.mdm.libs.android.notification.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.notification.R;
import br.com.quadevo.mdm.libs.android.notification.models.MDMSurveyOption;

import java.util.ArrayList;
import java.util.List;

public class MDMSurveyOptionsAdapter extends RecyclerView.Adapter<MDMSurveyOptionsAdapter.ViewHolder> {
    private SelectionListener selectionListener;

    private List<SelectableItem> items;
    private Boolean isMultipleSelection;

    private Context context;

    /**
     * The mode is fixed for the adapter's life, since nothing here changes it after construction.
     */
    public MDMSurveyOptionsAdapter(MDMSurveyOption[] items, Boolean isMultipleSelection, SelectionListener selectionListener, Context context) {
        this.isMultipleSelection = isMultipleSelection;

        this.selectionListener = selectionListener;

        this.context = context;

        loadItems(items);
    }

    /**
     * Only the constructor calls this, so every option starts unselected.
     */
    private void loadItems(MDMSurveyOption[] items) {
        this.items = new ArrayList<>();

        for (MDMSurveyOption item : items) this.items.add(new SelectableItem(item));

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_survey_custom_option_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Both controls take the flag even though only one is shown, so whichever is visible
        // matches the stored state.
        holder.getMultiple().setChecked(items.get(position).getSelected());
        holder.getSingle().setChecked(items.get(position).getSelected());

        if (isMultipleSelection) {
            holder.getLayoutSingle().setVisibility(View.GONE);
            holder.getLayoutMultiple().setVisibility(View.VISIBLE);

            // The row and the control both toggle; after the control flips its own check state,
            // notifyItemChanged rebinds the row and setChecked resets it to the flag.
            holder.getLayoutMultiple().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleItemSelection(holder.getAdapterPosition());
                }
            });

            holder.getMultiple().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleItemSelection(holder.getAdapterPosition());
                }
            });

            // Reads the wrapper's field directly; the getter would return the same option.
            holder.getDescriptionMultiple().setText(items.get(position).item.getDescription());
        } else {
            holder.getLayoutMultiple().setVisibility(View.GONE);
            holder.getLayoutSingle().setVisibility(View.VISIBLE);

            holder.getLayoutSingle().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleItemSelection(holder.getAdapterPosition());
                }
            });

            holder.getSingle().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleItemSelection(holder.getAdapterPosition());
                }
            });

            holder.getDescriptionSingle().setText(items.get(position).item.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns options in their original order, or an empty array when none are chosen; in single
     * mode it holds at most one.
     */
    public MDMSurveyOption[] getSelectedItems() {
        List<MDMSurveyOption> selected = new ArrayList<>();

        for (SelectableItem item : items)
            if (item.getSelected()) {
                selected.add(item.getItem());
            }

        return selected.toArray(new MDMSurveyOption[0]);
    }

    /**
     * Visits every option but only touches selected ones, so unchanged rows are not rebound.
     */
    private void clearSelection() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSelected()) {
                items.get(i).setSelected(false);

                // Each cleared row is redrawn on its own so its radio button or checkbox unchecks.
                notifyItemChanged(i);
            }
        }
    }

    /**
     * In single mode the selection is cleared before the toggle, so tapping the selected option
     * clears it and then sets it again; a single-choice answer cannot be deselected this way. A
     * NO_POSITION value of -1 from a tap during a layout change is ignored.
     */
    private void toggleItemSelection(int position) {
        if (position == RecyclerView.NO_POSITION) return;

        if (!isMultipleSelection) clearSelection();

        SelectableItem item = items.get(position);

        item.setSelected(!item.getSelected());

        // Deselection is silent: in multiple mode, unchecking option A sets its flag false and the
        // listener is not called.
        if (item.getSelected() && selectionListener != null) {
            selectionListener.onItemSelected(item.getItem());
        }

        // Redraws the toggled row; rows cleared in single mode were already redrawn by
        // clearSelection.
        notifyItemChanged(position);
    }

    /**
     * Called with the option each time a toggle leaves it selected, including a repeat tap on the
     * chosen option in single mode.
     */
    public interface SelectionListener {
        void onItemSelected(MDMSurveyOption item);
    }

    /**
     * Finds both the checkbox and the radio variants so either mode can be shown in the same row
     * layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layoutMultiple;
        private LinearLayout layoutSingle;

        private CheckBox multiple;
        private RadioButton single;

        private TextView descriptionMultiple;
        private TextView descriptionSingle;

        public ViewHolder(View view) {
            super(view);

            layoutMultiple = (LinearLayout) view.findViewById(R.id.survey_option_multiple_layout);
            layoutSingle = (LinearLayout) view.findViewById(R.id.survey_option_single_layout);

            multiple = (CheckBox) view.findViewById(R.id.survey_option_multiple);
            single = (RadioButton) view.findViewById(R.id.survey_option_single);

            descriptionMultiple = (TextView) view.findViewById(R.id.survey_option_multiple_description);
            descriptionSingle = (TextView) view.findViewById(R.id.survey_option_single_description);
        }

        public LinearLayout getLayoutMultiple() {
            return layoutMultiple;
        }

        public LinearLayout getLayoutSingle() {
            return layoutSingle;
        }

        public CheckBox getMultiple() {
            return multiple;
        }

        public RadioButton getSingle() {
            return single;
        }

        public TextView getDescriptionMultiple() {
            return descriptionMultiple;
        }

        public TextView getDescriptionSingle() {
            return descriptionSingle;
        }
    }

    /**
     * Pairs a survey option with its selection flag, which starts false.
     */
    class SelectableItem {
        private MDMSurveyOption item;
        private Boolean selected;

        public SelectableItem(MDMSurveyOption item) {
            this.item = item;
            this.selected = false;
        }

        public MDMSurveyOption getItem() {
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
