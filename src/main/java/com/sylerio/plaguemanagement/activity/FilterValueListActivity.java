/*
 * Shows a list of filter values passed in the launching intent and returns the user's choice as a
 * single value or, in multi-selection mode, an array of values. onCreate builds the toolbar,
 * title, apply button and adapter over the items list, then calls startLoading. loadData reads the
 * values and any preselection on a background thread into loadedItems. onDataLoaded then moves
 * them into items on the main thread and switches between the list, header and empty views. Row
 * taps update selectedValue or selectedValues, which onSelect packs into the result when Apply is
 * pressed.
 */
package com.sylerio.plaguemanagement.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterValueListActivity extends DataLoadBaseActivity {

    /**
     * The single-selection choice; null means nothing is selected.
     */
    public String selectedValue;
    /**
     * Multi-selection choices, created lazily on the first selected row or from the intent's
     * filter_selected_values extra.
     */
    public List<String> selectedValues;

    public ListView listView;
    public Button applyButton;

    public DialogUtils.SelectableListAdapter adapter;
    public List<DialogUtils.LabeledText> items;
    public View headerView;
    public View emptyView;

    /**
     * Read from the filter_multiselection_enabled extra before the adapter is built, since the
     * adapter takes it at construction.
     */
    public boolean multiSelection = false;

    /**
     * Set on the background thread by loadData, then consumed and cleared by onDataLoaded.
     */
    private List<DialogUtils.LabeledText> loadedItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_value_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
            }
        }

        Intent intent = getIntent();
        // With a filter_name extra the title is the filter_values_label string formatted with that
        // name; otherwise it is the default label.
        String activityLabel = intent.hasExtra("filter_name") ?
                String.format(getString(R.string.filter_values_label), intent.getStringExtra("filter_name")) :
                getString(R.string.filter_values_label_default);
        setTitle(activityLabel);

        applyButton = (Button) findViewById(R.id.button_apply_filter);
        if (applyButton != null) {
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelect();
                }
            });
            applyButton.setEnabled(true);
        }

        multiSelection =
                intent.getBooleanExtra("filter_multiselection_enabled", false);

        headerView = findViewById(R.id.filter_values_header);
        emptyView = findViewById(R.id.filter_values_list_no_results);

        items = new ArrayList<>();

        adapter = new DialogUtils.SelectableListAdapter<DialogUtils.LabeledText>(
                        this, items, multiSelection, false, true) {
            @Override
            public void bindView(View view, int position) {
                if (view != null) {
                    view.setTag(R.id.list_adapter_position_key, position);

                    DialogUtils.RowViewHolder holder = (DialogUtils.RowViewHolder)
                            view.getTag(R.id.list_adapter_holder_key);
                    if (holder != null) {
                        // The #!#!# separator inside a value is displayed as a space.
                        holder.nameView.setText(items.get(position).message.replace(
                                "#!#!#", " "));
                        String subname = items.get(position).title;
                        boolean isSubnameEmpty = subname == null || subname.equals("");
                        // The subtitle shows only if the adapter's showSubname is set and the row
                        // has a non-empty title.
                        holder.subnameView.setVisibility(showSubname && !isSubnameEmpty ?
                                View.VISIBLE : View.GONE);
                        holder.subnameView.setText(!isSubnameEmpty ? subname : "");

                        boolean selected;

                        holder.radioButton.setTag(R.id.list_adapter_position_key, position);
                        // The LabeledText selected flag stores the selection state of each row.
                        selected = items.get(position).selected;
                        holder.radioButton.setChecked(selected);
                    }
                }
            }

            @Override
            public boolean isItemSelectable(int position) {
                return true;
            }

            @Override
            public void onItemSelected(Integer position) {
                // A null position changes nothing, which lets onDataLoaded call this without
                // selecting a row.
                if (position != null) {
                    DialogUtils.LabeledText item = getItem(position);
                    // Each tap toggles the row. In single mode selectedValue follows the tapped
                    // row and becomes null when that row is unselected; in multi mode the value is
                    // added to or removed from selectedValues.
                    item.selected = !item.selected;
                    if (!multiSelect) {
                        selectedValue = item.selected ? item.message : null;
                    } else {
                        if (item.selected) {
                            if (selectedValues == null) {
                                selectedValues = new ArrayList<>();
                            }
                            selectedValues.add(item.message);
                        } else {
                            selectedValues.remove(item.message);
                        }
                    }
                }
            }
        };

        listView = (ListView) findViewById(R.id.filter_values_list);
        if (listView != null) {
            listView.setEmptyView(emptyView);
            listView.setAdapter(adapter);
        }

        startLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The toolbar up arrow cancels, just like the back button.
            case android.R.id.home:
                result = true;
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void onSelect() {
        Intent data = new Intent();
        // A non-null list wins even when empty, so in multi mode clearing every row still returns
        // an empty filter_selected_values array rather than no extra.
        if (selectedValues != null) {
            String[] selection = new String[selectedValues.size()];
            selection = selectedValues.toArray(selection);
            data.putExtra("filter_selected_values", selection);
        } else if (selectedValue != null) {
            data.putExtra("filter_selected_value", selectedValue);
        }
        // RESULT_OK is set even when nothing is selected, with an Intent that then carries no
        // extras.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean loadData() {
        boolean success = false;

        Intent intent = getIntent();

        // Without a filter_values extra the load fails, and onLoadFailed closes the screen with
        // RESULT_CANCELED.
        if (intent.hasExtra("filter_values")) {
            String[] values = intent.getStringArrayExtra("filter_values");

            String selection = null;
            if (intent.hasExtra("filter_selected_value")) {
                selection = intent.getStringExtra("filter_selected_value");
            }
            // In multi mode the single selection extra is read but not kept; it is used for
            // matching only in single mode.
            if (!multiSelection) {
                selectedValue = selection;
            }

            if (intent.hasExtra("filter_selected_values")) {
                String[] selectedValues =
                        intent.getStringArrayExtra("filter_selected_values");
                if (selectedValues != null) {
                    this.selectedValues = new ArrayList<>(Arrays.asList(selectedValues));
                }
            }

            boolean selected;
            // This loop runs on the background thread and fills a separate list. The rows are
            // added to items, which the adapter shares, in onDataLoaded.
            List<DialogUtils.LabeledText> loaded = new ArrayList<>();
            for (String value : values) {
                DialogUtils.LabeledText labeledText = new DialogUtils.LabeledText(
                        null, value);

                if (!multiSelection) {
                    // Example: values [A, B, C] with selection B in single mode mark only B; in
                    // multi mode with selected values [A, C], rows A and C start selected.
                    selected = selection != null && selection.equals(value);
                } else {
                    selected = this.selectedValues != null &&
                            !this.selectedValues.isEmpty() &&
                            this.selectedValues.contains(value);
                }
                labeledText.selected = selected;

                loaded.add(labeledText);
            }
            loadedItems = loaded;
            success = true;
        }

        return success;
    }

    @Override
    public void onDataLoaded() {
        // loadedItems is cleared after the move so that a repeated call does not add the rows
        // twice.
        if (loadedItems != null) {
            items.addAll(loadedItems);
            loadedItems = null;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.onItemSelected(null);
        }
        if (listView != null) {
            // With zero values the list and header are hidden and the no-results view is shown;
            // otherwise the header and list are made visible.
            if (listView.getCount() == 0) {
                listView.setVisibility(View.GONE);
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoadFailed() {
        // Reached when filter_values is missing or loadData throws; the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public String getLoadingMessage() {
        return getString(R.string.loading_filter_information);
    }

    @Override
    public boolean needsLoading() {
        // Always true, so startLoading always runs the background task and shows the progress
        // dialog.
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

}
