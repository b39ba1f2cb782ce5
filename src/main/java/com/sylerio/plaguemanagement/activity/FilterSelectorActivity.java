/*
 * Specializes the filter selector so that species and variety are chosen together as one combined
 * value. A combined value joins species and variety with the #!#!# separator. The separator is
 * shown as a space, and putVarietyValue splits the value back into separate species and variety
 * extras for the result.
 */
package com.sylerio.plaguemanagement.activity;

import android.content.Intent;
import android.view.View;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.List;

public class FilterSelectorActivity extends FilterSelectorBaseActivity {

    public List<String> allValues;

    @Override
    public boolean isSpeciesEnabled() {
        // No separate species filter here; the species part travels inside the combined variety
        // value.
        return false;
    }

    @Override
    public void resetVarietyFilter() {
        selectedVarietyId = null;
        filterVarietyText.setText(noFilterSelectedText);
    }

    @Override
    public void applyVarietySelection(String value) {
        selectedVarietyId = value;
        if (selectedVarietyId != null) {
            // Example: Apple#!#!#Gala is shown as Apple Gala.
            filterVarietyText.setText(selectedVarietyId.replace(
                    "#!#!#", " "));
        }
    }

    @Override
    public void putVarietyValue(Intent data) {
        String speciesValue = null;
        String varietyValue = null;

        if (selectedVarietyId != null) {
            // Example: Apple#!#!#Gala gives species Apple and variety Gala, while a species with
            // no varieties, stored as just Apple, gives species Apple and no variety. Each part is
            // sent only if isSelectableValue accepts it.
            String[] values = selectedVarietyId.split("#!#!#");
            if (values.length > 0) {
                speciesValue = values[0];
                if (values.length > 1) {
                    varietyValue = values[1];
                }
            }
        }

        if (isSelectableValue(speciesValue)) {
            data.putExtra("filter_species_value", speciesValue);
        }
        if (isSelectableValue(varietyValue)) {
            data.putExtra("filter_variety_value", varietyValue);
        }
    }

    @Override
    public List<String> getVarietyValues(String species) {
        List<String> values = null;

        if (species != null) {
            if (varietyNames != null) {
                values = varietyNames.get(species);
            }
        } else {
            // With no species given, the flattened list of every species and variety is built once
            // and cached in allValues, so later changes to varietyNames are not reflected in it. A
            // species whose list is empty contributes its bare name, and a species mapped to null
            // contributes nothing.
            if (allValues == null) {
                allValues = new ArrayList<>();

                List<String> varietiesPerSpecies;
                for (String specie : varietyNames.keySet()) {
                    varietiesPerSpecies = varietyNames.get(specie);
                    if (varietiesPerSpecies != null) {
                        if (varietiesPerSpecies.isEmpty()) {
                            allValues.add(specie);
                        } else {
                            for (String variety : varietiesPerSpecies) {
                                allValues.add(specie + "#!#!#" + variety);
                            }
                        }
                    }
                }
            }

            values = allValues;
        }

        return values;
    }

    @Override
    public void updateVarietyVisibility() {
        // Acts only when there are varieties; it then shows and enables the variety controls and
        // resets the text to the no-filter label.
        if (filterVarietyText != null &&
                varietyNames != null && !varietyNames.isEmpty()) {
            if (varietyFilterContainer != null) {
                varietyFilterContainer.setVisibility(View.VISIBLE);
                varietyFilterContainer.setEnabled(true);
            }
            filterVarietyText.setText(R.string.no_filter_selected_text);
            if (varietyFilterButton != null) {
                DialogUtils.clearTint(varietyFilterButton.getDrawable());
                varietyFilterButton.setEnabled(true);
            }
        }
    }

}
