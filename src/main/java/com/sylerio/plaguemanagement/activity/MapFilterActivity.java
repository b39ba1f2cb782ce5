/*
 * Lets the user pick one map filter from a spinner and tick which of its values to keep, then
 * returns the choice to the caller. onCreate reads the filter names in display order, each
 * filter's values, optional colours per filter, the fixed-option filter names and an optional
 * preselected filter with its values from intent extras, and finishes at once with a toast when
 * the values map is missing. Picking a spinner entry rebuilds items from that filter's values and
 * marks rows found in selectedValues, the per-filter record of ticked values that row taps keep up
 * to date. onResume applies the preselected spinner position once, which triggers that rebuild.
 * Apply returns the current filter and its ticked values with RESULT_OK; back, up and Cancel
 * return RESULT_CANCELED.
 */
package com.sylerio.plaguemanagement.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DialogUtils;
import app.ui.DialogUtils.LabeledText;
import app.ui.DialogUtils.RowViewHolder;
import app.ui.DialogUtils.SelectableListAdapter;

import com.sylerio.plaguemanagement.Application;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFilterActivity extends AppCompatActivity {

    /**
     * Colours per filter name, matched by position to the same filter's entries in filterValues.
     */
    public HashMap<String, List<Integer>> filterColors;
    public HashMap<String, List<String>> filterValues;
    public List<String> filterOrder;
    /**
     * Ticked values per filter name; it survives switching filters, so returning to a filter
     * restores its ticks.
     */
    public HashMap<String, ArrayList<String>> selectedValues;
    public String selectedFilter;
    public String selectedValue;
    public ListView valuesList;
    public Spinner filterSpinner;
    public View noResultsView;
    public Button applyButton;
    public List<LabeledText> items;
    /**
     * Spinner position of the preselected filter, applied in onResume; indexOf gives -1 when the
     * name is not in filterOrder.
     */
    public Integer selectedIndex = null;
    /**
     * Guards onResume so the preselection is applied only on the first resume and later resumes
     * keep the user's choice.
     */
    public boolean restored = false;
    public List<String> fixedOptionsFilters;
    public SelectableListAdapter<LabeledText> valuesAdapter;
    public Button cancelButton;

    @Override
    public void onBackPressed() {
        // The result is set before the dispatcher finishes the activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = (Application) getApplication();
        setContentView(R.layout.map_filter_activity);
        Intent intent = getIntent();
        // Only read when a preselected filter is given; values without a filter name are ignored.
        ArrayList<String> initialSelectedValues = null;
        if (intent != null) {
            filterOrder = intent.getStringArrayListExtra("filter_order");
            fixedOptionsFilters = intent.getStringArrayListExtra("fixed_options_filter_list");
            filterValues = (HashMap<String, List<String>>) intent.getSerializableExtra("filter_values");
            selectedFilter = intent.getStringExtra("filter_selected");
            if (selectedFilter != null) {
                initialSelectedValues = intent.getStringArrayListExtra("filter_selected_values");
            }
            filterColors = (HashMap<String, List<Integer>>) intent.getSerializableExtra("filter_colors");
        }
        // Without the values map nothing can be listed, so the screen closes at once with an error
        // toast.
        if (filterValues == null) {
            finish();
            DialogUtils.showToastRes(this, R.string.error_msg_load_info_try_again);
            return;
        }
        filterSpinner = (Spinner) findViewById(R.id.filter_options);
        // Copies filterOrder, which must be present whenever filter_values is, or the copy throws.
        List<String> values = new ArrayList<>(filterOrder);
        if (selectedFilter != null) {
            selectedIndex = values.indexOf(selectedFilter);
            if (initialSelectedValues != null) {
                if (this.selectedValues == null) {
                    this.selectedValues = new HashMap<>();
                }
                // Seeding selectedValues here lets the spinner listener mark these rows when
                // onResume selects the filter.
                this.selectedValues.put(selectedFilter, initialSelectedValues);
            }
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, values);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Fires on every selection, including the one set in onResume. All selection state
                // is reset first, so rows and the Apply button always reflect only the newly
                // chosen filter.
                if (position < 0) {
                    return;
                }
                String selectedItem = spinnerAdapter.getItem(position);
                List<String> filteredValues = filterValues.get(selectedItem);
                if (valuesAdapter != null) {
                    valuesAdapter.items.clear();
                    valuesAdapter.selectedCount = 0;
                    valuesAdapter.selectedHolder = null;
                    valuesAdapter.selectedPosition = -1;
                    if (applyButton != null) {
                        applyButton.setEnabled(false);
                    }
                }
                if (filteredValues != null) {
                    selectedFilter = selectedItem;
                    ArrayList<String> selectedFilterValues = selectedValues != null ? selectedValues.get(selectedItem) : null;
                    // Fixed-option filters start with every value selected and cannot be changed
                    boolean addAll = fixedOptionsFilters != null && fixedOptionsFilters.contains(selectedFilter);
                    if (addAll) {
                        // Only an empty or missing list is filled; saved ticks are kept. Example:
                        // fixed filter with values [a, b, c] and nothing saved puts [a, b, c] in
                        // selectedValues, all three rows come out selected and Apply is enabled.
                        if (selectedFilterValues == null || selectedFilterValues.isEmpty()) {
                            List<String> values = filterValues.get(selectedFilter);
                            if (values != null && !values.isEmpty()) {
                                // The new list is stored in selectedValues so applyFilters later
                                // returns these values.
                                if (selectedFilterValues == null) {
                                    selectedFilterValues = new ArrayList<String>();
                                    if (selectedValues == null) {
                                        selectedValues = new HashMap<>();
                                    }
                                    selectedValues.put(selectedFilter, selectedFilterValues);
                                }
                                selectedFilterValues.addAll(values);
                            }
                        }
                    }
                    int selectedValuesCount = 0;
                    for (String value : filteredValues) {
                        LabeledText labeledText = new LabeledText(null, value);
                        boolean selected = selectedFilterValues != null && !selectedFilterValues.isEmpty() && selectedFilterValues.contains(value);
                        labeledText.selected = selected;
                        // Rows of fixed-option filters are hidden, and isItemSelectable then blocks
                        // toggling them.
                        labeledText.visible = !addAll;
                        if (selected) {
                            selectedValuesCount++;
                        }
                        items.add(labeledText);
                    }
                    if (applyButton != null) {
                        // Apply needs at least one ticked value; e.g. 0 of 5 rows marked leaves it
                        // disabled.
                        applyButton.setEnabled(selectedValuesCount > 0);
                    }
                    if (MapFilterActivity.this.noResultsView != null) {
                        noResultsView.setVisibility(valuesList.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                    if (valuesAdapter != null) {
                        valuesAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (valuesAdapter != null) {
                        valuesAdapter.notifyDataSetChanged();
                    }
                    selectedFilter = null;
                    // Only the first entry of filterOrder hides the list and enables Apply at
                    // once; other entries without values leave Apply disabled.
                    if (filterOrder != null && filterOrder.indexOf(selectedItem) == 0) {
                        valuesList.setVisibility(View.GONE);
                        if (applyButton != null) {
                            applyButton.setEnabled(true);
                        }
                        if (MapFilterActivity.this.noResultsView != null) {
                            noResultsView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cancelButton = findViewById(R.id.button_cancel_filter);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        applyButton = findViewById(R.id.button_apply_filter);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilters();
            }
        });

        items = new ArrayList<>();
        // Rows hold one LabeledText per value of the current filter: message is the value,
        // selected its tick and visible whether it may be toggled.
        valuesAdapter = new SelectableListAdapter<LabeledText>(this, items, true, false, false) {
            @Override
            public void bindView(View view, int position) {
                if (view == null) {
                    return;
                }
                // The position tag lets click handling on the row and its radio or checkbox find
                // the item.
                view.setTag(R.id.list_adapter_position_key, position);
                RowViewHolder holder = (RowViewHolder) view.getTag(R.id.list_adapter_holder_key);
                LabeledText labeledText = items.get(position);
                if (holder != null) {
                    holder.nameView.setText(labeledText.message);
                    // A null or empty title hides the subname line and clears its text, so a
                    // recycled row shows no stale subname.
                    boolean subnameEmpty = labeledText.title == null || labeledText.title.equals("");
                    holder.subnameView.setVisibility(showSubname && !subnameEmpty ? View.VISIBLE : View.GONE);
                    holder.subnameView.setText(subnameEmpty ? "" : labeledText.title);
                    if (useRadio) {
                        holder.radioButton.setTag(R.id.list_adapter_position_key, position);
                        holder.radioButton.setChecked(labeledText.selected);
                    } else {
                        holder.checkBox.setTag(R.id.list_adapter_position_key, position);
                        holder.checkBox.setChecked(labeledText.selected);
                    }
                    if (holder.customContainer != null) {
                        boolean showCustom;
                        try {
                            Integer color = null;
                            if (filterColors != null) {
                                List<Integer> colors = filterColors.get(selectedFilter);
                                // A legend colour is shown only when the filter has more than one
                                // colour. The value's position in filterValues picks it, wrapping
                                // round: with values [a, b, c, d] and three colours, d has index 3
                                // and gets colors[3 % 3] = colors[0]; a value not found uses
                                // colors[0].
                                if (colors != null && colors.size() > 1 && labeledText.message != null) {
                                    List<String> values = filterValues.get(selectedFilter);
                                    if (values != null) {
                                        int index = values.indexOf(labeledText.message);
                                        color = colors.get(index >= 0 ? index % colors.size() : 0);
                                    }
                                }
                            }
                            if (color != null) {
                                // The legend view is inflated once per row container and reused on
                                // rebinding; its ImageView is cached in a tag to avoid a view
                                // lookup on every bind.
                                if (holder.customContainer.getChildCount() == 0) {
                                    View legendImage = getLayoutInflater().inflate(R.layout.filter_legend_image, null);
                                    legendImage.setTag(R.id.legend_img, legendImage.findViewById(R.id.legend_img));
                                    holder.customContainer.addView(legendImage);
                                }
                                showCustom = true;
                                // A failed tint still leaves the legend visible
                                try {
                                    ImageView legendImageView = (ImageView) holder.customContainer.getChildAt(0).getTag(R.id.legend_img);
                                    if (legendImageView != null) {
                                        DialogUtils.tintDrawable(MapFilterActivity.this, legendImageView.getDrawable(), color);
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            } else {
                                showCustom = false;
                            }
                        } catch (Exception exception) {
                            // Any failure while choosing a colour hides the legend instead of
                            // showing a wrong one.
                            exception.printStackTrace();
                            showCustom = false;
                        }
                        holder.customContainer.setVisibility(showCustom ? View.VISIBLE : View.GONE);
                    }
                }
            }

            @Override
            public void onItemSelected(Integer position) {
                if (position != null) {
                    LabeledText selectedText = getItem(position);
                    selectedText.selected = !selectedText.selected;
                    if (!multiSelect) {
                        selectedValue = selectedText.selected ? selectedText.message : null;
                    } else {
                        if (selectedValues == null) {
                            selectedValues = new HashMap<>();
                        }
                        if (!selectedValues.containsKey(selectedFilter)) {
                            selectedValues.put(selectedFilter, new ArrayList<String>());
                        }
                        List<String> values = selectedValues.get(selectedFilter);
                        if (values != null) {
                            // A deselect, or a select of a value already listed, removes it, so
                            // the list holds each value at most once.
                            if (selectedText.selected && !values.contains(selectedText.message)) {
                                values.add(selectedText.message);
                            } else {
                                values.remove(selectedText.message);
                            }
                        }
                    }
                }
                if (applyButton != null) {
                    // Counts the checked rows themselves: the adapter's selectedCount follows
                    // only the checkbox changes of rows bound since the filter was chosen.
                    int checkedCount = 0;
                    for (LabeledText text : items) {
                        if (text.selected) {
                            checkedCount++;
                        }
                    }
                    applyButton.setEnabled(checkedCount > 0);
                }
            }

            @Override
            public boolean isItemSelectable(int position) {
                boolean visible = true;
                try {
                    LabeledText text = items.get(position);
                    visible = text.visible;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return visible;
            }
        };
        valuesList = (ListView) findViewById(R.id.filter_values_list);
        if (valuesList != null) {
            noResultsView = findViewById(R.id.filter_values_list_no_results);
            valuesList.setEmptyView(noResultsView);
            valuesList.setAdapter(valuesAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the spinner here fires its listener, which fills the list for the preselected
        // filter.
        if (!restored) {
            restored = true;
            if (selectedIndex != null && filterSpinner != null) {
                filterSpinner.setSelection(selectedIndex);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the result returned to the caller. filter_selected is added only when a filter with
     * values is chosen, and filter_selected_values only when that filter has at least one ticked
     * value.
     */
    private void applyFilters() {
        Intent intent = new Intent();
        if (selectedFilter != null) {
            intent.putExtra("filter_selected", selectedFilter);
            if (selectedValues != null) {
                List<String> values = selectedValues.get(selectedFilter);
                if (values != null && !values.isEmpty()) {
                    String[] filterValues = new String[values.size()];
                    values.toArray(filterValues);
                    // The cast holds because every list stored in selectedValues is created as an
                    // ArrayList or comes from getStringArrayListExtra.
                    intent.putStringArrayListExtra("filter_selected_values", (ArrayList<String>) values);
                }
            }
        }
        // RESULT_OK is returned even with no extras, which tells the caller to drop the filter.
        setResult(RESULT_OK, intent);
        finish();
    }

}
