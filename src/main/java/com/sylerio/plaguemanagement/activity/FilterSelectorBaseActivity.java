/*
 * Runs a filter-picker screen whose result is a set of filter values returned to the caller as
 * intent extras. Each picker row (municipality, entity, collaborator, species, variety, status)
 * shows either a chosen value or one of two placeholder strings, and that text is the row's state.
 * Tapping a row calls launchValueList, which opens FilterValueListActivity with a request code
 * from 0 to 5; onActivityResult writes the pick back into the row, and the shared text watcher
 * then recomputes the apply button. Collaborator, species and variety data come from the launching
 * intent, status from a string-array resource, and municipality and entity names from
 * SynchronizationData in loadData. A species choice controls which varieties are offered.
 */
package com.sylerio.plaguemanagement.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogUtils;
import app.ui.selector.ApplyFilterClickListener;
import app.ui.selector.FilterKindClickListener;
import app.ui.selector.FilterRangeClickListener;
import app.ui.selector.FilterSpeciesClickListener;
import app.ui.selector.FilterTypeClickListener;

import com.sylerio.plaguemanagement.Application;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Base screen for filter selection; subclasses can override isSpeciesEnabled, and any statusNames
 * list already assigned when onCreate reaches the status step is kept instead of the resource
 * list.
 */
public class FilterSelectorBaseActivity
	extends DataLoadBaseActivity {

	/**
	 * Result extra with the free-text terms, put only when the text field is non-empty.
	 */
	public static final String FILTER_TEXT_VALUE = "filter_text_value";
	
	/**
	 * Result extra holding the entity id as a long, or -1 when the shown name is not found in the
	 * entities map.
	 */
	public static final String FILTER_ENTITY_VALUE = "filter_entity_value";

	/**
	 * Result extra with the entity name exactly as shown, sent next to the id.
	 */
	public static final String FILTER_ENTITY_VALUE_TEXT = "filter_entity_value_text";

	public static final String FILTER_MUNICIPALITY_VALUE = "filter_municipality_value";
	
	/**
	 * Input extra read from the launching intent: a string list of collaborator names.
	 */
	public static final String FILTER_COLLABORATOR_DATA = "filter_collaborator_data";
	
	public static final String FILTER_SPECIES_VALUE = "filter_species_value";
	
	/**
	 * Input extra: a string list of species names; the species row is bound only when this list is
	 * non-empty and isSpeciesEnabled returns true.
	 */
	public static final String FILTER_SPECIES_DATA = "filter_species_data";
	
	public static final String FILTER_VARIETY_VALUE = "filter_variety_value";
	
	/**
	 * Input extra: a serializable HashMap from a species value to its variety names.
	 */
	public static final String FILTER_VARIETY_DATA = "filter_variety_data";
	
	public static final String FILTER_STATUS_VALUE = "filter_status_value";

	/**
	 * Filled in loadData for the current user's login; when it is null, the municipality and
	 * entity name lists stay unset.
	 */
	public SynchronizationData synchronizationData;
	
	public Button applyButton;

	public EditText filterTextTerms;
	
	public TextView filterEntityText;
	public View entityFilterContainer;
	public ImageView entityFilterButton;

	public TextView filterMunicipalityText;
	public View municipalityFilterContainer;
	public ImageView municipalityFilterButton;

	public TextView filterCollaboratorText;
	public View collaboratorFilterContainer;
	public ImageView collaboratorFilterButton;
	
	public TextView filterSpeciesText;
	public View speciesFilterContainer;
	public ImageView speciesFilterButton;
	
	public TextView filterVarietyText;
	public View varietyFilterContainer;
	public ImageView varietyFilterButton;
	
	public TextView filterStatusText;
	public View statusFilterContainer;
	public ImageView statusFilterButton;
	
	public ImageView clearFilterTextButton;

	/**
	 * Shown when a row has data but nothing is chosen; with noFilterDataText it doubles as state,
	 * since isSelectableValue, refreshFilterView and updateApplyButtonState all compare row text
	 * against both strings.
	 */
	public String noFilterSelectedText;

	/**
	 * Shown when a row has nothing to choose from.
	 */
	public String noFilterDataText;
	
	public List<String> collaboratorNames;
	
	public List<String> speciesNames;
	
	/**
	 * Keys are species values as returned by the value list, the same strings stored in
	 * selectedSpeciesId.
	 */
	public HashMap<String, List<String>> varietyNames;
	
	public List<String> entityNames;
	
	public List<String> municipalityNames;
	
	public List<String> statusNames;

	/**
	 * Each selected* field holds the string returned by the value list (a display value, not a
	 * numeric id), or null once cleared or when the list returned nothing.
	 */
	public String selectedStatusId;

	public String selectedEntityId;

	public String selectedMunicipalityId;

	public String selectedCollaboratorId;
	
	public String selectedVarietyId;

	public String selectedSpeciesId;

	/**
	 * Created lazily by getFilterWatcher and shared by every picker text view.
	 */
	public TextWatcher filterChangeWatcher;

	/**
	 * Subclasses return false to skip binding the species row and to leave species out of the
	 * result intent.
	 */
	public boolean isSpeciesEnabled() {
		return true;
	}

	/**
	 * Returns one watcher instance for all picker rows, so any setText on a row, including
	 * placeholder resets, re-evaluates the apply button.
	 */
	public TextWatcher getFilterWatcher() {
        if(filterChangeWatcher == null) {
        	filterChangeWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                	updateApplyButtonState();
                }

                public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
        			// Do nothing
        		}

        		public void onTextChanged(CharSequence s, int start, int before, int count) {
        			// Do nothing
        		}
            };
        }
	    return filterChangeWatcher;
	}

	/**
	 * Shows and enables the variety row only when variety data exists and a species is selected;
	 * with no data or no species the container is hidden. The row text is reset to a placeholder
	 * here, so any earlier variety pick is replaced.
	 */
	public void updateVarietyVisibility() {
		if(filterVarietyText != null) {
			if(varietyNames == null ||
					varietyNames.isEmpty()) {
				if(varietyFilterContainer != null) {
					varietyFilterContainer.setVisibility(View.GONE);
				}
			}else {
				if(selectedSpeciesId != null) {
					if(varietyFilterContainer != null) {
						varietyFilterContainer.setVisibility(View.VISIBLE);
					}
					// Example: varietyNames {"Apple": ["Gala","Fuji"]} with selectedSpeciesId
					// "Pear" gives get() null, so enabled is false: the row shows the no-data
					// text, the button is tinted grey and both views are disabled.
					boolean enabled = hasItems(varietyNames.get(selectedSpeciesId));
					filterVarietyText.setText(enabled ? R.string.no_filter_selected_text : R.string.no_filter_data_text);
					if(varietyFilterButton != null) {
						// The tint is cleared first so that a button greyed out earlier regains
						// its normal colour when re-enabled.
						DialogUtils.clearTint(varietyFilterButton.getDrawable());
						if(!enabled) {
							int colorResId = R.color.button_text_disabled_color_light;
							DialogUtils.tintDrawableWithMode(this, varietyFilterButton.getDrawable(), colorResId, PorterDuff.Mode.SRC_IN);
						}
						varietyFilterButton.setEnabled(enabled);
					}
					if(varietyFilterContainer != null) {
						varietyFilterContainer.setEnabled(enabled);
					}
				}else if(varietyFilterContainer != null) {
					varietyFilterContainer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Syncs a row's look with its text: the no-data text is bold and disables the row, and the
	 * clear button is shown only for a real chosen value.
	 */
	public void refreshFilterView(TextView filterTextView) {
		String selectedName = filterTextView.getText().toString();
		boolean noData = selectedName.equals(noFilterDataText);
		if(noData) {
			filterTextView.setTypeface(Typeface.DEFAULT_BOLD);
		}else {
			filterTextView.setTypeface(null, Typeface.NORMAL);
		}
		// The plain tag holds the row's enable view and the clear_filter keyed tag holds its clear
		// button; both are attached in onCreate, and a row without them simply skips that step.
		View filterEnabledView = (View) filterTextView.getTag();
		if(filterEnabledView != null) {
			filterEnabledView.setEnabled(!noData);
		}
		View removeFilterButton = (View) filterTextView.getTag(R.id.clear_filter);
		if(removeFilterButton != null) {
			// Example: text "North" shows the clear button; the no-selection or no-data text hides
			// it.
			boolean visible = !noData && !selectedName.equals(noFilterSelectedText);
			removeFilterButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Rows not bound in onCreate stay null, hence each check.
	 */
	public void refreshAllFilterViews() {
		if(filterEntityText != null) {
			refreshFilterView(filterEntityText);
		}
		if(filterMunicipalityText != null) {
			refreshFilterView(filterMunicipalityText);
		}
		if(filterCollaboratorText != null) {
			refreshFilterView(filterCollaboratorText);
		}
		if(filterSpeciesText != null) {
			refreshFilterView(filterSpeciesText);
		}
		if(filterVarietyText != null) {
			refreshFilterView(filterVarietyText);
		}
		if(filterStatusText != null) {
			refreshFilterView(filterStatusText);
		}
	}

	/**
	 * Click handler for the clear buttons, picked by view id; it resets the matching selection and
	 * row text, then hides the pressed button.
	 */
	public void clearFilter(View view) {
		TextView filterTextView = null;

		switch(view.getId()) {
			case R.id.filter_entity_clear:
				selectedEntityId = null;
				filterTextView = filterEntityText;
				break;
			case R.id.filter_municipality_clear:
				selectedMunicipalityId = null;
				filterTextView = filterMunicipalityText;
				break;
			case R.id.filter_collaborator_clear:
				selectedCollaboratorId = null;
				filterTextView = filterCollaboratorText;
				break;
			// Clearing species also resets the variety row; control then continues into the
			// variety case, and filterTextView stays null, so only the button is hidden at the
			// end.
			case R.id.filter_species_clear:
				selectedSpeciesId = null;
				filterSpeciesText.setText(noFilterSelectedText);
				resetVarietyFilter();
				view.setVisibility(View.GONE);
			case R.id.filter_variety_clear:
				resetVarietyFilter();
				break;
			case R.id.filter_status_clear:
				selectedStatusId = null;
				filterTextView = filterStatusText;
				break;
			// Ids not listed return without hiding anything.
			default:
				return;
		}

		// Null for species and variety, which set their own text.
		if(filterTextView != null) {
			filterTextView.setText(noFilterSelectedText);
		}
		view.setVisibility(View.GONE);
	}

	/**
	 * Drops the variety choice; with no species the row shows the no-data text and is hidden,
	 * otherwise it goes back to the no-selection text.
	 */
	public void resetVarietyFilter() {
		selectedVarietyId = null;
		if(filterVarietyText == null) {
			return;
		}
		if(selectedSpeciesId == null) {
			filterVarietyText.setText(noFilterDataText);
			varietyFilterContainer.setVisibility(View.GONE);
		}else{
			filterVarietyText.setText(noFilterSelectedText);
		}
	}

	/**
	 * Reads filterVarietyText directly, so callers check it for null first; only a selectable
	 * value is put into the intent.
	 */
	public void putVarietyValue(Intent data) {
		String varietyValue = filterVarietyText.getText().toString();
		if(isSelectableValue(varietyValue)) {
			data.putExtra(FILTER_VARIETY_VALUE, varietyValue);
		}
	}

  	@Override
  	public boolean needsLoading() {
  		return true;
  	}

  	@Override
  	public String getLoadingMessage() {
  		return getString(R.string.loading_filter_information);
  	}

  	/**
  	 * Loads municipality and entity names from the current user's synchronization data and returns
  	 * true whether or not any data was found.
  	 */
  	@Override
	public boolean loadData() {
		synchronizationData = ApplicationBase.getDataContext()
				.getSynchronizationData(ApplicationBase.getCurrentUser().getLogin());
		if(synchronizationData != null) {
			// Get municipality data
			municipalityNames = synchronizationData.getSynchronizedMunicipalityNames();
			// Case-insensitive order: "beta" and "Alpha" sort as "Alpha", "beta".
			Comparator<String> comparator = new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			};
			if(municipalityNames != null) {
				// Sorts the list returned by getSynchronizedMunicipalityNames in place.
				Collections.sort(municipalityNames, comparator);
			}
			// Get entity data
			List<Long> entityIds = synchronizationData.getSynchronizedEntityIds();
			// entityNames stays null unless both the id list and the entities map are non-empty,
			// which leaves the entity row untouched in onDataLoaded.
			if(entityIds != null && !entityIds.isEmpty() &&
			   synchronizationData.getEntitiesMap() != null &&
			   !synchronizationData.getEntitiesMap().isEmpty()) {
				entityNames = new ArrayList<>();
				HashMap<Long, String> entitiesMap = synchronizationData.getEntitiesMap();
				// Null ids and ids with no name in the map are skipped, so entityNames can be
				// shorter than entityIds.
				for(Long entityId: entityIds) {
					if(entityId != null) {
						String entityName = entitiesMap.get(entityId);
						if(entityName != null) {
							entityNames.add(entityName);
						}
					}
				}
				Collections.sort(entityNames, comparator);
			}
		}
		return true;
	}

	@Override
	public void onDataLoaded() {
		if(filterEntityText != null &&
				entityNames != null &&
				!entityNames.isEmpty()) {
			if(entityFilterContainer != null) {
				entityFilterContainer.setVisibility(View.VISIBLE);
				entityFilterContainer.setEnabled(true);
				
			}
			filterEntityText.setText(R.string.no_filter_selected_text);
			if(entityFilterButton != null) {
				DialogUtils.clearTint(entityFilterButton.getDrawable());
				entityFilterButton.setEnabled(true);
			}
		}

		if(filterMunicipalityText != null &&
				municipalityNames != null &&
				!municipalityNames.isEmpty()) {
			if(municipalityFilterContainer != null) {
				municipalityFilterContainer.setVisibility(View.VISIBLE);
				municipalityFilterContainer.setEnabled(true);
			}
			filterMunicipalityText.setText(R.string.no_filter_selected_text);
			if(municipalityFilterButton != null) {
				DialogUtils.clearTint(municipalityFilterButton.getDrawable());
				municipalityFilterButton.setEnabled(true);
			}
		}
		
		if(filterCollaboratorText != null &&
				collaboratorNames != null &&
				!collaboratorNames.isEmpty()) {
			if(collaboratorFilterContainer != null) {
				collaboratorFilterContainer.setVisibility(View.VISIBLE);
				collaboratorFilterContainer.setEnabled(true);
			}
			filterCollaboratorText.setText(R.string.no_filter_selected_text);
			if(collaboratorFilterButton != null) {
				DialogUtils.clearTint(collaboratorFilterButton.getDrawable());
				collaboratorFilterButton.setEnabled(true);
			}
		}
		
		if(filterSpeciesText != null &&
				speciesNames != null &&
				!speciesNames.isEmpty()) {
			if(speciesFilterContainer != null) {
				speciesFilterContainer.setVisibility(View.VISIBLE);
				speciesFilterContainer.setEnabled(true);
			}
			filterSpeciesText.setText(R.string.no_filter_selected_text);
			if(speciesFilterButton != null) {
				DialogUtils.clearTint(speciesFilterButton.getDrawable());
				speciesFilterButton.setEnabled(true);
			}
		}
		
		// Variety is handled on its own because whether it is available depends on the selected
		// species, not just on a list being present.
		updateVarietyVisibility();

		if(filterStatusText != null &&
				statusNames != null &&
				!statusNames.isEmpty()) {
			if(statusFilterContainer != null) {
				statusFilterContainer.setVisibility(View.VISIBLE);
				statusFilterContainer.setEnabled(true);
			}
			filterStatusText.setText(R.string.no_filter_selected_text);
			if(statusFilterButton != null) {
				DialogUtils.clearTint(statusFilterButton.getDrawable());
				statusFilterButton.setEnabled(true);
			}
		}

		// Runs last so that bold, enabled and clear-button state match the texts just set.
		refreshAllFilterViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("unused")
		Application application = (Application)getApplication();
		setContentView(R.layout.filter_selector);
		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayUseLogoEnabled(false);
			}
		}
		applyButton = findViewById(R.id.button_apply_filter);
		if(applyButton != null) {
			applyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds the result: each row adds its extra only when it shows a selectable
					// value, and RESULT_OK is returned even when the intent carries no extras.
					Intent intent = new Intent();
					if(filterTextTerms != null) {
						String text = filterTextTerms.getText().toString();
						if(text.length() > 0) {
							intent.putExtra(FILTER_TEXT_VALUE, text);
						}
					}
					if(filterEntityText != null) {
						String entityText = filterEntityText.getText().toString();
						if(isSelectableValue(entityText)) {
							// Look up the entity id by its name
							long entityId = -1;
							SynchronizationData localSynchronizationData = synchronizationData;
							if(localSynchronizationData != null) {
								HashMap<Long, String> entitiesMap = localSynchronizationData.getEntitiesMap();
								if(entitiesMap != null) {
									ArrayList<String> entities = new ArrayList<>(entitiesMap.values());
									int entityIndex = entities.indexOf(entityText);
									entities.clear();
									if(entityIndex >= 0) {
										ArrayList<Long> entityIds = new ArrayList<>(entitiesMap.keySet());
										entityId = entityIds.get(entityIndex);
										entityIds.clear();
									}
								}
							}
							// Stays -1 when the name is not found or no map is loaded.
							intent.putExtra(FILTER_ENTITY_VALUE, entityId);
							intent.putExtra(FILTER_ENTITY_VALUE_TEXT, entityText);
						}
					}
					if(filterMunicipalityText != null) {
						String municipalityText = filterMunicipalityText.getText().toString();
						if(isSelectableValue(municipalityText)) {
							intent.putExtra(FILTER_MUNICIPALITY_VALUE, municipalityText);
						}
					}
					if(filterVarietyText != null) {
						putVarietyValue(intent);
					}
					if(isSpeciesEnabled() && filterSpeciesText != null) {
						String speciesText = filterSpeciesText.getText().toString();
						if(isSelectableValue(speciesText)) {
							intent.putExtra(FILTER_SPECIES_VALUE, speciesText);
						}
					}
					if(filterStatusText != null) {
						String statusText = filterStatusText.getText().toString();
						if(isSelectableValue(statusText)) {
							intent.putExtra(FILTER_STATUS_VALUE, statusText);
						}
					}
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
		
		// Loaded before the text watchers below are attached; updateApplyButtonState and
		// refreshFilterView read these fields.
		noFilterSelectedText = getString(R.string.no_filter_selected_text);
		noFilterDataText = getString(R.string.no_filter_data_text);

		clearFilterTextButton = findViewById(R.id.filter_text_clear_btn);
		filterTextTerms = findViewById(R.id.filter_text_terms);
		if(filterTextTerms != null) {
			filterTextTerms.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Do nothing
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The clear button is visible only while the field has text.
					if(clearFilterTextButton != null) {
						int visibility = View.GONE;
						if(s.toString().compareTo("") != 0) {
							visibility = View.VISIBLE;
						}
						clearFilterTextButton.setVisibility(visibility);
					}
					updateApplyButtonState();
				}
			});
	        filterTextTerms
	        	.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Hides the soft keyboard on Done or Search; returning false lets the
						// default editor action still run.
						if(actionId == EditorInfo.IME_ACTION_DONE ||
						   actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager inputMethodManager =
									(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager
							.hideSoftInputFromWindow(filterTextTerms.getWindowToken(), 0);
						}
						return false;
					}
	        		
				});
		}
		if(clearFilterTextButton != null) {
			clearFilterTextButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Setting empty text fires afterTextChanged, which hides this button and
					// updates the apply button.
					filterTextTerms.setText("");
				}
			});
		}
		// Move the initial focus to a dummy view.
		View dummyFocusable = findViewById(R.id.focusable_dummy_view);
		if(dummyFocusable != null) {
			dummyFocusable.requestFocus();
		}
		// Municipality filter
		municipalityFilterContainer = findViewById(R.id.filter_municipality_container);
		filterMunicipalityText = findViewById(R.id.filter_municipality_value);
		if(filterMunicipalityText != null) {
			filterMunicipalityText.addTextChangedListener(getFilterWatcher());
		}
		municipalityFilterButton = findViewById(R.id.filter_municipality_btn);
		if(municipalityFilterButton != null) {
			// Buttons start tinted with the disabled colour; onDataLoaded clears the tint once
			// data for the row exists.
			Drawable buttonDrawable = municipalityFilterButton.getDrawable();
			int colorResId = R.color.button_text_disabled_color_light;
			Mode mode = PorterDuff.Mode.SRC_IN;
			DialogUtils.tintDrawableWithMode(this, buttonDrawable, colorResId, mode);
			// The click listener goes on the whole container when it exists, else on the button
			// alone.
			View clickView = municipalityFilterContainer;
			if(clickView == null) {
				clickView = municipalityFilterButton;
			}
			clickView.setOnClickListener(new FilterTypeClickListener(this));
		}
		// These tags are what refreshFilterView reads for the enable view and the clear button.
		filterMunicipalityText.setTag(findViewById(R.id.filter_municipality_tag));
		filterMunicipalityText.setTag(R.id.clear_filter, findViewById(R.id.filter_municipality_clear));
		
		// Entity filter
		entityFilterContainer = findViewById(R.id.filter_entity_container);
		filterEntityText = findViewById(R.id.filter_entity_value);
		if(filterEntityText != null) {
			filterEntityText.addTextChangedListener(getFilterWatcher());
		}
		entityFilterButton = findViewById(R.id.filter_entity_btn);
		if(entityFilterButton != null) {
			Drawable buttonDrawable = entityFilterButton.getDrawable();
			int colorResId = R.color.button_text_disabled_color_light;
			Mode mode = PorterDuff.Mode.SRC_IN;
			DialogUtils.tintDrawableWithMode(this, buttonDrawable, colorResId, mode);
			View clickView = entityFilterContainer;
			if(clickView == null) {
				clickView = entityFilterButton;
			}
			clickView.setOnClickListener(new FilterKindClickListener(this));
		}
		filterEntityText.setTag(findViewById(R.id.filter_entity_tag));
		filterEntityText.setTag(R.id.clear_filter, findViewById(R.id.filter_entity_clear));
		
		Intent intent = getIntent();
		collaboratorNames = intent.getStringArrayListExtra(FILTER_COLLABORATOR_DATA);
		
		speciesNames = intent.getStringArrayListExtra(FILTER_SPECIES_DATA);
		// Without species data, every species field stays null and all later species steps are
		// skipped.
		if(isSpeciesEnabled() && hasItems(speciesNames)) {
			// Species filter
			speciesFilterContainer = findViewById(R.id.filter_species_container);
			if(speciesFilterContainer != null) {
				speciesFilterContainer.setVisibility(View.VISIBLE);
			}
			filterSpeciesText = findViewById(R.id.filter_species_value);
			if(filterSpeciesText != null) {
				filterSpeciesText.addTextChangedListener(getFilterWatcher());
			}
			speciesFilterButton = findViewById(R.id.filter_species_btn);
			if(speciesFilterButton != null) {
				Drawable buttonDrawable = speciesFilterButton.getDrawable();
				int colorResId = R.color.button_text_disabled_color_light;
				Mode mode = PorterDuff.Mode.SRC_IN;
				DialogUtils.tintDrawableWithMode(this, buttonDrawable, colorResId, mode);
				View clickView = speciesFilterContainer;
				if(clickView == null) {
					clickView = speciesFilterButton;
				}
				clickView.setOnClickListener(new FilterSpeciesClickListener(this));
			}
			filterSpeciesText.setTag(findViewById(R.id.filter_species_tag));
			filterSpeciesText.setTag(R.id.clear_filter, findViewById(R.id.filter_species_clear));
		}
		// Unchecked cast of the serialized map; null when the extra is absent, which leaves the
		// variety row unbound.
		varietyNames = (HashMap<String, List<String>>) intent.getSerializableExtra(FILTER_VARIETY_DATA);
		boolean varietyEnabled = varietyNames != null && !varietyNames.isEmpty();
		if(varietyEnabled) {
			// Variety filter
			varietyFilterContainer = findViewById(R.id.filter_variety_container);
			if(varietyFilterContainer != null) {
				varietyFilterContainer.setVisibility(View.VISIBLE);
			}
			filterVarietyText = findViewById(R.id.filter_variety_value);
			if(filterVarietyText != null) {
				filterVarietyText.addTextChangedListener(getFilterWatcher());
			}
			varietyFilterButton = findViewById(R.id.filter_variety_btn);
			if(varietyFilterButton != null) {
				Drawable buttonDrawable = varietyFilterButton.getDrawable();
				int colorResId = R.color.button_text_disabled_color_light;
				Mode mode = PorterDuff.Mode.SRC_IN;
				DialogUtils.tintDrawableWithMode(this, buttonDrawable, colorResId, mode);
				View clickView = varietyFilterContainer;
				if(clickView == null) {
					clickView = varietyFilterButton;
				}
				clickView.setOnClickListener(new ApplyFilterClickListener(this));
			}
			filterVarietyText.setTag(findViewById(R.id.filter_variety_tag));
			filterVarietyText.setTag(R.id.clear_filter, findViewById(R.id.filter_variety_clear));
		}
		// Status filter
		if(statusNames == null) {
			// Use statuses from strings
			String[] statusArray  = 
					getResources().getStringArray(R.array.status_filter_values);
			// Copied into an ArrayList so the list is an ordinary mutable list rather than the
			// fixed-size view from Arrays.asList.
			statusNames = new ArrayList<>(Arrays.asList(statusArray));
		}
		if(hasItems(statusNames)) {
			statusFilterContainer = findViewById(R.id.filter_status_container);
			if(statusFilterContainer != null) {
				statusFilterContainer.setVisibility(View.VISIBLE);
			}
			filterStatusText = findViewById(R.id.filter_status_value);
			if(filterStatusText != null) {
				filterStatusText.addTextChangedListener(getFilterWatcher());
			}
			statusFilterButton = findViewById(R.id.filter_status_btn);
			if(statusFilterButton != null) {
				Drawable buttonDrawable = statusFilterButton.getDrawable();
				int colorResId = R.color.button_text_disabled_color_light;
				Mode mode = PorterDuff.Mode.SRC_IN;
				DialogUtils.tintDrawableWithMode(this, buttonDrawable, colorResId, mode);
				View clickView = statusFilterContainer;
				if(clickView == null) {
					clickView = statusFilterButton;
				}
				clickView.setOnClickListener(new FilterRangeClickListener(this));
			}
			filterStatusText.setTag(findViewById(R.id.filter_status_tag));
			filterStatusText.setTag(R.id.clear_filter, findViewById(R.id.filter_status_clear));
		}
		// Called last so that all view fields and name lists are set before any loading callback
		// reads them.
		startLoading();
	}
	
	@Override
	public void onDestroy() {
		if(progressDialog != null &&
		   progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Opens FilterValueListActivity for one row; the request codes are 0 municipality, 1 entity, 2
	 * collaborator, 3 variety, 4 species and 5 status, and onActivityResult matches on the same
	 * codes. A null list opens nothing.
	 */
	public void launchValueList(List<String> values,
								   String selectedValue,
								   int requestCode) {
		if(values != null) {
			Intent intent = new Intent();
			intent.setClass(this,  FilterValueListActivity.class);
			String[] valueIds = new String[values.size()];
			// Status values keep their given order
			if(requestCode != 5) {
				Collections.sort(values);
			}
			values.toArray(valueIds);
			String filterLabel = null;
			switch(requestCode) {
				case 0: // municipality
					filterLabel = getString(R.string.filter_tag_municipality_value).toUpperCase();
					break;
				case 1: // entity
					filterLabel = getString(R.string.filter_tag_entity_value).toUpperCase();
					break;
				case 2: // collaborator
					filterLabel = getString(R.string.filter_tag_collaborator_value).toUpperCase();
					break;
				case 3: // variety
					filterLabel = getString(R.string.filter_tag_variety_value).toUpperCase();
					break;
				case 4: // species
					filterLabel = getString(R.string.filter_tag_species_value).toUpperCase();
					break;
				case 5: // status
					filterLabel = getString(R.string.filter_tag_status_value).toUpperCase();
					break;
			}
			if(filterLabel != null) {
				intent.putExtra("filter_name", filterLabel);
			}
			intent.putExtra("filter_values", valueIds);
			intent.putExtra("filter_selected_value", selectedValue);
			startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			String selectedValue = null;
			if(data != null &&
			   data.hasExtra("filter_selected_value")) {
				selectedValue = data.getStringExtra("filter_selected_value");
			}
			TextView filterTextView;
			switch(requestCode){
				case 0: // municipality
					filterTextView = filterMunicipalityText;
					if(filterTextView != null) {
						selectedMunicipalityId = selectedValue;
						if(selectedValue == null) {
							// Example: a null pick with an empty municipalityNames shows the
							// no-data text, which refreshFilterView then renders bold and
							// disabled.
							selectedValue = municipalityNames != null && !municipalityNames.isEmpty() ? noFilterSelectedText : noFilterDataText;
						}
						filterTextView.setText(selectedValue);
					}
					break;
				case 1: // entity
					filterTextView = filterEntityText;
					if(filterTextView != null) {
						selectedEntityId = selectedValue;
						if(selectedValue == null) {
							selectedValue = entityNames != null && !entityNames.isEmpty() ? noFilterSelectedText : noFilterDataText;
						}
						filterTextView.setText(selectedValue);
					}
					break;
				case 2: // collaborator
					filterTextView = filterCollaboratorText;
					if(filterTextView != null) {
						selectedCollaboratorId = selectedValue;
						if(selectedValue == null) {
							selectedValue = collaboratorNames != null && !collaboratorNames.isEmpty() ? noFilterSelectedText : noFilterDataText;
						}
						filterTextView.setText(selectedValue);
					}
					break;
				// A new species also resets the variety choice and re-evaluates the variety row
				// for that species.
				case 4: // species
					filterTextView = filterSpeciesText;
					if(filterTextView != null) {
						selectedSpeciesId = selectedValue;
						if(selectedValue == null) {
							selectedValue = speciesNames != null && !speciesNames.isEmpty() ? noFilterSelectedText : noFilterDataText;
						}
						filterTextView.setText(selectedValue);
						if(filterVarietyText != null) {
							List<String> varietyValues = null;
							if(selectedSpeciesId != null && varietyNames != null && !varietyNames.isEmpty()) {
								varietyValues = getVarietyValues(selectedSpeciesId);
							}
							// Example: species "Apple" with varieties ["Gala"] shows the
							// no-selection text; a species with no entry shows the no-data text.
							filterVarietyText.setText(varietyValues != null && !varietyValues.isEmpty() ? noFilterSelectedText : noFilterDataText);
							selectedVarietyId = null;
							updateVarietyVisibility();
						}
					}
					break;
				case 3: // variety
					filterTextView = filterVarietyText;
					if(filterTextView != null) {
						applyVarietySelection(selectedValue);
					}
					break;
				case 5: // status
					filterTextView = filterStatusText;
					if(filterTextView != null) {
						selectedStatusId = selectedValue;
						if(selectedValue == null) {
							selectedValue = statusNames != null && !statusNames.isEmpty() ? noFilterSelectedText : noFilterDataText;
						}
						filterTextView.setText(selectedValue);
					}
					break;
			}
			
			// Re-applies bold, enabled and clear-button state after whichever row changed.
			refreshAllFilterViews();
		}
	}

	/**
	 * Stores the picked variety and sets the row text from it; with no species selected a
	 * placeholder is shown instead of the pick.
	 */
	public void applyVarietySelection(String selectedValue) {
		selectedVarietyId = selectedValue;
		List<String> varietyValues = null;
		if(selectedSpeciesId != null && varietyNames != null && !varietyNames.isEmpty()) {
			varietyValues = getVarietyValues(selectedSpeciesId);
		}
		// Trace: species null with no variety list gives the no-data text; species "Apple" with
		// pick "Gala" shows "Gala".
		selectedValue = selectedSpeciesId == null 
			? (varietyValues != null && !varietyValues.isEmpty() ? noFilterSelectedText : noFilterDataText) 
			: selectedVarietyId;
		filterVarietyText.setText(selectedValue);
	}

	/**
	 * Returns null when the map is missing or the species is not one of its keys.
	 */
	public List<String> getVarietyValues(String selectedSpeciesId) {
		return varietyNames != null ? varietyNames.get(selectedSpeciesId) : null;
	}

	public boolean hasItems(List<String> list) {
		return list != null && !list.isEmpty();
	}

	/**
	 * True only for a real value: null, "", the no-selection text and the no-data text all give
	 * false.
	 */
	public boolean isSelectableValue(String selectedValue) {
		return selectedValue != null && !selectedValue.isEmpty() && !selectedValue.equals(noFilterSelectedText) && !selectedValue.equals(noFilterDataText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    		case android.R.id.home:
    			setResult(RESULT_CANCELED);
    			finish();
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
	}
	
	/**
	 * Shows the free-text help title and message in a message dialog.
	 */
	public void showTextFilterHelp(View source) {
		String title = getString(R.string.filter_text_help_title);
		CharSequence message = getText(R.string.filter_text_help_message);
		DialogUtils.showMessageDialog(this, title, message);
	}
	
	/**
	 * Enables apply when the free text is non-empty or any bound row shows a real value. Example:
	 * all rows on placeholders and empty text leave it disabled; typing "a" or picking "North"
	 * enables it.
	 */
	public void updateApplyButtonState() {
		if(applyButton != null) {
			boolean hasFilterData = (filterTextTerms != null &&
					filterTextTerms.getText().length() > 0) ||
					(filterMunicipalityText != null &&
					filterMunicipalityText.getText().length() > 0 &&
					!filterMunicipalityText.getText().toString().equals(noFilterSelectedText) &&
					!filterMunicipalityText.getText().toString().equals(noFilterDataText)) ||
					(filterEntityText != null &&
					filterEntityText.getText().length() > 0 &&
					!filterEntityText.getText().toString().equals(noFilterSelectedText) &&
					!filterEntityText.getText().toString().equals(noFilterDataText)) ||
					(filterCollaboratorText != null &&
					filterCollaboratorText.getText().length() > 0 &&
					!filterCollaboratorText.getText().toString().equals(noFilterSelectedText) &&
					!filterCollaboratorText.getText().toString().equals(noFilterDataText)) ||
					(filterVarietyText != null &&
					filterVarietyText.getText().length() > 0 &&
					!filterVarietyText.getText().toString().equals(noFilterSelectedText) &&
					!filterVarietyText.getText().toString().equals(noFilterDataText)) ||
					(filterSpeciesText != null &&
					filterSpeciesText.getText().length() > 0 &&
					!filterSpeciesText.getText().toString().equals(noFilterSelectedText) &&
					!filterSpeciesText.getText().toString().equals(noFilterDataText)) ||
					(filterStatusText != null &&
					filterStatusText.getText().length() > 0 &&
					!filterStatusText.getText().toString().equals(noFilterSelectedText) &&
					!filterStatusText.getText().toString().equals(noFilterDataText));
			applyButton.setEnabled(hasFilterData);
		}
	}
}
