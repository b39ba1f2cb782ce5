/*
 * Shows the stored measurements of one plague on one plot, one at a time and read-only, with
 * buttons to step between them. onCreate loads the plot and plague from intent extras through
 * loadPlot and loadPlague. It builds one row per plague field plus fixed comments and observations
 * rows, each tagged with its Field, then queries the matching measurements oldest first.
 * showCurrent clamps currentIndex, fills every tagged row from the current measurement, hides rows
 * with no value, and refreshes photos and buttons. Photo loading waits on hasPermission and
 * pendingPermission, which onResume and onRequestPermissionsResult set; applyTextEllipsis then
 * caps label widths and marks the screen ready.
 */
package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogUtils;
import app.ui.PhotoOpenClickListener;

import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Field.FieldType;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Rows are inflated with a null parent before being added to a container, which the suppressed
 * lint check would otherwise flag.
 */
@SuppressLint("InflateParams")
public class PlagueMeasureHistoryBase extends AppCompatActivity {

	/**
	 * While true, neither showCurrent nor onResume loads photos; onRequestPermissionsResult clears
	 * it.
	 */
	public boolean pendingPermission = false;
	/**
	 * Gate for loadPhotos, reset to false in onCreate, so the first showCurrent there shows no
	 * photos and the first onResume loads them after setting it.
	 */
	public boolean hasPermission;
	/**
	 * Set by applyTextEllipsis; once true, onResume only re-asserts hasPermission instead of
	 * reloading photos and label widths again.
	 */
	public boolean ready = false;
	public boolean photoViewerEnabled = true;

    public Plot plot;
    public Plague plague;
    /**
     * Plague fields in sort order, filled by loadPlague; one row is built per entry except those
     * named like the comments or observations rows.
     */
    public ArrayList<Field> fields;
    public ViewGroup photosContainer;
    public ViewGroup fieldsContainer;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public TextView titleView;
    /**
     * Measurements for this plot and plague, oldest first; currentIndex points into it and
     * showCurrent clamps it to the valid range.
     */
    public List<Measurement> measurements;
    public int currentIndex;
	/**
	 * Last toast shown for a tapped ellipsized label, kept so cancelToast can dismiss it when the
	 * screen is left.
	 */
	public Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		hasPermission = false;

        setContentView(R.layout.measure_history);

        final Toolbar toolbar =  findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                String plagueName = (plague != null) ? plague.getName() : "";
                String title = String.format(getString(R.string.act_label_history), plagueName.toUpperCase());
                actionBar.setTitle(title);
            }
        }

        currentIndex = 0;
        // Created before loadPlague runs, since loadPlague appends to it.
        fields = new ArrayList<>();

        // An exception anywhere below, including showCurrent on an empty list after a failed
        // query, lands in the outer catch, which shows the form error and finishes.
        try {

            ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;

			// Errors from either load are only logged, so construction carries on with whatever
			// was set.
			try {

				// Load Plot
                loadPlot();

				// Load Plague
                loadPlague();
			}
			catch (AdaFrameworkException e0) {
                e0.printStackTrace();
			}

			this.fieldsContainer = findViewById(R.id.measure_fields);	    
	      	// Plague fields named like the comments or observations rows are skipped because fixed
	      	// rows for both are appended after the loop; without this they would appear twice.
	      	for (Field field : fields) {
	      		if (isObservationsField(field)
                || isPlotCommentsField(field)) {
	      			continue;
	      		}
	      		View fieldView = null;
	      		FieldType fieldType = field.getFieldType();
				Integer vectorLength = field.getVectorLength();
	      		// A positive vector length means one row per element inside a table; the element
	      		// rows are its first vectorLength children, which showCurrent relies on when
	      		// indexing them.
	      		if (vectorLength != null && vectorLength > 0) {
	      			fieldView = getLayoutInflater().inflate(R.layout.measure_field_vector, null);
	    			TableLayout vectorTable = (TableLayout) fieldView.findViewById(R.id.measure_field_values_table);
	    			for (int i = 0; i < vectorLength; i++) {
	    				// Boolean vectors get a checkbox row; other vector types get a text row
	    				// whose input type follows the field type.
	    				if (fieldType != FieldType.BooleanVector) {
		    	      		View vectorValueView = getLayoutInflater().inflate(R.layout.measure_field_vector_value_row, null);
		    	      		TextView vectorValueKey = vectorValueView.findViewById(R.id.measure_field_key);
		    	      		// Rows are numbered from 1, e.g. a vector of length 3 gets the caption
		    	      		// followed by 1, 2 and 3.
		    	      		vectorValueKey.setText(getString(R.string.measure_field_vector_key_caption) + " " + (i + 1));
							EditText vectorValue = vectorValueView.findViewById(R.id.measure_field_value);
		    	      		vectorTable.addView(vectorValueView);
							if (fieldType == FieldType.String || fieldType == FieldType.StringVector) {
								// Do nothing (String)
							}
							else if (fieldType == FieldType.Double || fieldType == FieldType.DoubleVector) {
								DialogUtils.setPasswordInput(vectorValue);
							}
							else {
								DialogUtils.setNumericInput(vectorValue);
							}
	    				}
	    				else {
		    	      		View vectorValueView = getLayoutInflater().inflate(R.layout.measure_field_vector_bool_row, null);
			  	      		TextView vectorValueKey = vectorValueView.findViewById(R.id.measure_field_key);
			  	      		vectorValueKey.setText(getString(R.string.measure_field_vector_key_caption) + " " + (i + 1));
		    	      		vectorTable.addView(vectorValueView);
	    				}
	    			}
					// Numeric vectors get one footer row after the element rows, where showCurrent
					// writes the mean.
					if (fieldType == FieldType.DoubleVector || fieldType == FieldType.LongVector) {
						View vectorFootView = getLayoutInflater().inflate(R.layout.measure_field_vector_value_mean_row, null);
						vectorTable.addView(vectorFootView);
					}
	      		}
	      		else if (fieldType == FieldType.Boolean) {
	      			fieldView = getLayoutInflater().inflate(R.layout.measure_field_bool, null);
	      		}
	      		else {
	      			fieldView = getLayoutInflater().inflate(R.layout.measure_field, null);	
                    EditText fieldValue = fieldView.findViewById(R.id.measure_field_value);
                    if (fieldType == FieldType.String) {
                        // Do nothing (String)
                    }
                    else if (fieldType == FieldType.Double) {
                        DialogUtils.setPasswordInput(fieldValue);
                    }
                    else {
                        DialogUtils.setNumericInput(fieldValue);
                    }
	      		}
	      		TextView fieldKey = fieldView.findViewById(R.id.measure_field_key);
	      		fieldKey.setText(field.getLabel());
	      		// 8 is View.GONE, so the per-field history control is hidden on this screen.
	      		fieldView.findViewById(R.id.measure_field_history).setVisibility(8);
	    		// The Field tag is what showCurrent and applyTextEllipsis read to match a row to
	    		// its measure and its label width.
	    		fieldView.setTag(field);
	      		this.fieldsContainer.addView(fieldView);
	      	}

			// Add "Comments" field
			View commentsFieldView = getLayoutInflater().inflate(R.layout.measure_field, null);
			// Built locally with the configured name so isPlotCommentsField matches it and
			// showCurrent fills it from the measurement's plot comments rather than from a
			// Measure.
			Field commentsField = new Field();
			commentsField.setName(getString(R.string.plot_comments_field_name));
			commentsField.setType("String");
			commentsField.setUnitOfMeasure("");
            TextView commentsFieldKey = commentsFieldView.findViewById(R.id.measure_field_key);
            commentsFieldKey.setText(commentsField.getLabel());
            commentsFieldView.findViewById(R.id.measure_field_history).setVisibility(8);
            commentsFieldView.setTag(commentsField);
			this.fieldsContainer.addView(commentsFieldView);

			// Add "Observations" field
            View obsFieldView = getLayoutInflater().inflate(R.layout.measure_field, null);
            // Named with the configured observations name so isObservationsField matches it and
            // showCurrent fills it from the measurement's comments.
            Field obsField = new Field();
            obsField.setName(getString(R.string.observations_field_name));
            obsField.setType("String");
            obsField.setUnitOfMeasure("");
            TextView obsFieldKey = obsFieldView.findViewById(R.id.measure_field_key);
            obsFieldKey.setText(obsField.getLabel());
            obsFieldView.findViewById(R.id.measure_field_history).setVisibility(8);
            obsFieldView.setTag(obsField);
            this.fieldsContainer.addView(obsFieldView);

	      	this.photosContainer = findViewById(R.id.measure_photos);

			// "Not measurable" field
			final CheckBox notMeasurableCheckBox = findViewById(R.id.measure_check_value);
			// Display only; showCurrent sets its checked state from the measurement.
			notMeasurableCheckBox.setClickable(false);
			notMeasurableCheckBox.setEnabled(false);

			//  Previous button
	        prevButton = findViewById(R.id.prev_button);
	        prevButton.setClickable(true);
	        prevButton.setOnClickListener(
	        	new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {	    				
	    				// An index below zero is corrected by the bounds check in showCurrent, and
	    				// this button is disabled at the first measurement.
	    				currentIndex--;
	    				showCurrent();
	    			}
	    		}
	    	);
	        prevButton.setEnabled(false);
	        
	        // Next button
	        nextButton = findViewById(R.id.next_button);
	        nextButton.setClickable(true);
	        nextButton.setOnClickListener(
		        new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				// An index past the end is clamped by showCurrent, and this button is
	    				// disabled at the last measurement.
	    				currentIndex++;
	    				showCurrent();
	    			}
		        }
	    	);
	        
	        // Load measures
	        measurements = new ArrayList<>();
	        prevButton.setEnabled(false);
	        nextButton.setEnabled(false);
	        
	        try {

				// Query
                String filter = measurementFilter();
                // Sorted by ascending date, so index 0 is the oldest measurement and the last
                // index the newest.
                List<Entity> measuresRawList = new Select()
                        .from(Measurement.class)
                        .where(filter)
                        .orderBy("date ASC")
                        .execute(measurementSet);

	        	if (measuresRawList != null && measuresRawList.size() > 0) {
	        		for (Entity entity : measuresRawList) {
	        			Measurement measurement = (Measurement) entity;
	                    measurements.add(measurement);
	        		}
					// Set one past the end; showCurrent clamps it to size - 1, so the newest
					// measurement is shown first, e.g. 4 measurements give index 3.
					currentIndex = measurements.size();
	        	}
	        	else {
	        		// With no measurements there is nothing to show, so the screen reports it and
	        		// closes before any lookup below.
	        		String errorMsg = getString(R.string.history_error_no_measures);
	        		Toast.makeText(ApplicationBase.getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
	        		finish();
	        		return;
	        	}
	        } 
	        catch (AdaFrameworkException e0) {
	        	e0.printStackTrace();
	        }
	        
			titleView = findViewById(R.id.measure_title);

			// On recreation, onRestoreInstanceState restores the saved index and calls showCurrent
			// itself.
			if (savedInstanceState == null) {
				showCurrent();
			}
		}
		catch (Exception e0) {
			e0.printStackTrace();
            showFormError();
		}
    }

	@Override
    public void onBackPressed() {
		cancelToast();
		super.onBackPressed();
	}

    /**
     * Renders measurements[currentIndex] into the rows built in onCreate, then refreshes photos
     * and buttons. The list must not be empty: the clamp would then give -1 and get would throw.
     */
    public void showCurrent() {

		// Bounds check
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		// For a non-empty list, any index of size or more, such as the one set in onCreate,
		// becomes the last index.
		if (currentIndex > measurements.size() - 1) {
			currentIndex = measurements.size() - 1;
		}

		// Get current measurement
		Measurement currentMeasurement = measurements.get(currentIndex);

		// Show measurement date
		Date date = currentMeasurement.getDate();
    	// Day and month are not zero-padded, MONTH is zero-based hence + 1, and minutes and
    	// seconds are padded to two digits, e.g. hour 9, minute 7, second 3 gives 9:07:03 on the
    	// second line.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	String dateStr = ""; 
    	dateStr += cal.get(Calendar.DAY_OF_MONTH);
    	dateStr += "/"; 
    	dateStr += cal.get(Calendar.MONTH) + 1;
    	dateStr += "/"; 
    	dateStr += cal.get(Calendar.YEAR);
    	dateStr += "\n";
    	dateStr += cal.get(Calendar.HOUR_OF_DAY);
    	dateStr += ":"; 
    	dateStr += (cal.get(Calendar.MINUTE) < 10)? "0" : "";
    	dateStr += cal.get(Calendar.MINUTE);
    	dateStr += ":"; 
    	dateStr += (cal.get(Calendar.SECOND) < 10)? "0" : "";
    	dateStr += cal.get(Calendar.SECOND);
    	titleView.setText(dateStr);
		// A positive id selects the synchronized colour for the title, anything else the
		// not-synchronized colour.
		titleView.setTextColor(getResources().getColor((currentMeasurement.getId() > 0) ? R.color.data_synchronized_color : R.color.data_not_synchronized_color));

		// Get current measures
		List<Measure> measures = currentMeasurement.getMeasures();

		// Show measurement parameters
		for (int i = 0; i < fieldsContainer.getChildCount(); i++) {

			View fieldView = fieldsContainer.getChildAt(i);
			boolean hidden = false;

			// Rows without a Field tag are hidden; every row built in onCreate carries one.
			Field field = (Field) fieldView.getTag();
			if (field == null) {
				fieldView.setVisibility(8);
				hidden = true;
			} else {
				fieldView.setVisibility(0);
			}

			if (hidden) {
				continue;
			}

			// The two fixed rows show the measurement's own text, trimmed and read-only, instead
			// of a Measure value.
			if (isObservationsField(field)) {
				// Set observations' value
				EditText obsFieldValue = (EditText) fieldView.findViewById(R.id.measure_field_value);
				if (currentMeasurement.getComments() != null) {
					obsFieldValue.setText(currentMeasurement.getComments().trim());
				}
				obsFieldValue.setEnabled(false);
			}
			else if (isPlotCommentsField(field)) {
				// Set plot comments' value
				EditText plotCommentsFieldValue = (EditText) fieldView.findViewById(R.id.measure_field_value);
				if (currentMeasurement.getPlotComments() != null) {
					plotCommentsFieldValue.setText(currentMeasurement.getPlotComments().trim());
				}
				plotCommentsFieldValue.setEnabled(false);
			}
			else {

				// Set current measurement values
				boolean foundMeasure = false;

				FieldType fieldType = field.getFieldType();

				if (measures != null) {
					for (Measure measure : measures) {
						// A measure matches a row by field id; the first match is used and the
						// loop then breaks.
						if (measure.getFieldId().longValue() == field.getId().longValue()) {
							Integer vectorLength = field.getVectorLength();
							View fieldViewToDisable = null;
							if (vectorLength != null && vectorLength > 0) {
								// With no vector value the row is hidden and foundMeasure stays
								// false, so the fallback below clears and hides it again.
								if (measure.getVectorMeasure() == null) {
									fieldView.setVisibility(8);
									break;
								}
								fieldView.setVisibility(0);
								// The stored string is split on the separator and padded with
								// empty strings to vectorLength, e.g. length 3 with two stored
								// parts gives both parts then an empty string; parts beyond the
								// length are ignored.
								String value = measure.getVectorMeasure().getVectorValue();
								if (value != null) {
									int size = vectorLength;
									String[] values = new String[vectorLength];
									String[] parts = value.split(VectorMeasure.STRING_SEPARATOR);
									for (int j = 0; j < values.length; j++) {
										if (j < parts.length) {
											values[j] = parts[j];
										} else {
											values[j] = "";
										}
									}
									TableLayout vectorTable = (TableLayout) fieldView.findViewById(R.id.measure_field_values_table);
									// If the table has fewer rows than elements, the row is left
									// as built and visible, and counted as found so the fallback
									// does not hide it.
									if (size != vectorLength || vectorTable == null || vectorTable.getChildCount() <= 0 ||
										(vectorTable.getChildCount() < vectorLength)) {
										foundMeasure = true;
										break;
									}
									// sum and n count only non-blank elements of numeric vectors,
									// so blank elements do not pull the mean down.
									double sum = 0;
									int n = 0;
									// Only the first size children are element rows; the mean
									// footer, if any, comes after them and is not touched in this
									// loop.
									for (int k = 0; k < size; k++) {
										View vectorRow = vectorTable.getChildAt(k);
										if (vectorRow != null) {
											if (fieldType != FieldType.BooleanVector) {
												EditText fieldValue = (EditText) vectorRow.findViewById(R.id.measure_field_value);
												if (fieldValue != null) {
													String fieldValueStr = values[k];
													// A not-measurable measurement shows empty elements
													// whatever values are stored.
													if (!currentMeasurement.getNotMeasurable()) {
														if (!fieldValueStr.isEmpty() && fieldValueStr.compareTo(" ") != 0 &&
														(fieldType == FieldType.DoubleVector || fieldType == FieldType.LongVector)) {
															sum += Double.parseDouble(fieldValueStr);
															n++;
														}
														fieldValue.setText(fieldValueStr);
													} else {
														fieldValue.setText("");
													}
													fieldValue.setEnabled(false);
												}
											} else {
												CheckBox fieldValue = (CheckBox) vectorRow.findViewById(R.id.measure_bool_field_value);
												if (fieldValue != null) {
													String fieldValueStr = values[k];
													if (!currentMeasurement.getNotMeasurable()) {
														// parseBoolean gives true only for the text true in
														// any case, so a padded empty element shows
														// unchecked.
														fieldValue.setChecked(Boolean.parseBoolean(fieldValueStr));
													} else {
														fieldValue.setChecked(false);
													}
												}
												fieldValue.setEnabled(false);
											}
										}
									}
									// E.g. elements 2, 5 and a blank give sum 7 and n 2, so mean
									// 3.5, rounded half up to the configured decimals; a
									// LongVector then shows Math.round, i.e. 4. With n 0 the mean
									// stays 0.
									if (fieldType == FieldType.DoubleVector || fieldType == FieldType.LongVector) {
										final EditText fieldMeanValue = (EditText) vectorTable.findViewById(R.id.measure_field_vector_mean);
										if (fieldMeanValue != null) {
											if (!currentMeasurement.getNotMeasurable()) {
												double mean = 0;
												if (n > 0) {
													mean = sum / n;
													int significantDecimals = Integer.parseInt(getString(R.string.config_significantDecimals));
													mean = DialogUtils.roundHalfUp(mean, significantDecimals);
												}
												String fieldValueStr = (fieldType == FieldType.DoubleVector) ? mean + "" : Math.round(mean) + "";
												fieldMeanValue.setText(fieldValueStr);
											} else {
												fieldMeanValue.setText("");
											}
										}
									}
								}
							} else {
								if (fieldType == FieldType.Boolean) {
									// A missing Boolean or plain value hides the row, and continue
									// rather than break keeps scanning for another measure with
									// this field id; if none follows, the fallback clears and
									// hides the row.
									if (measure.getBooleanMeasure() == null) {
										fieldView.setVisibility(8);
										continue;
									}
									fieldView.setVisibility(0);
									fieldViewToDisable = fieldView.findViewById(R.id.measure_bool_field_value);
									if (fieldViewToDisable != null) {
										((CheckBox) fieldViewToDisable).setChecked(!currentMeasurement.getNotMeasurable() && measure.getBooleanMeasure().getBooleanValue());
									}
								} else {
									if (measure.getValue() == null) {
										fieldView.setVisibility(8);
										continue;
									}
									fieldView.setVisibility(0);
									fieldViewToDisable = fieldView.findViewById(R.id.measure_field_value);
									if (fieldViewToDisable != null) {
										if (!currentMeasurement.getNotMeasurable()) {
											((EditText) fieldViewToDisable).setText(new StringBuilder("").append(measure.getValue()).toString());
										} else {
											((EditText) fieldViewToDisable).setText("");
										}
									}
								}
							}

							// Only single-value controls are disabled here; vector elements were
							// disabled inside their own loop.
							if (fieldViewToDisable != null) {
								fieldViewToDisable.setEnabled(false);
							}
							foundMeasure = true;
							break;
						}
					}
				}

				// Without a usable measure the values are cleared, so nothing carries over from
				// the previous measurement, and the row is hidden.
				if (!foundMeasure) {
					Integer vectorLength = field.getVectorLength();
					View fieldViewToDisable = null;
					if (vectorLength != null && vectorLength > 0) {
						TableLayout vectorTable = (TableLayout) fieldView.findViewById(R.id.measure_field_values_table);
						// The same row-count guard as above applies: a table shorter than the
						// vector is left untouched.
						if (vectorTable != null && vectorTable.getChildCount() > 0 && (vectorTable.getChildCount() >= vectorLength)) {
							for (int k = 0; k < vectorLength; k++) {
								View vectorRow = vectorTable.getChildAt(k);
								if (fieldType != FieldType.BooleanVector) {
									if (vectorRow != null) {
										EditText fieldValue = (EditText) vectorRow.findViewById(R.id.measure_field_value);
										if (fieldValue != null) {
											fieldValue.setText("");
											fieldValue.setEnabled(false);
										}
									}
								} else {
									CheckBox fieldValue = (CheckBox) vectorRow.findViewById(R.id.measure_bool_field_value);
									fieldValue.setChecked(false);
									fieldValue.setEnabled(false);
								}
							}
							if (fieldType == FieldType.DoubleVector || fieldType == FieldType.LongVector) {
								final EditText fieldMeanValue = (EditText) fieldView.findViewById(R.id.measure_field_vector_mean);
								fieldMeanValue.setEnabled(false);
								fieldMeanValue.setText("");
							}
						}
					} else if (fieldType == FieldType.Boolean) {
						fieldViewToDisable = fieldView.findViewById(R.id.measure_bool_field_value);
						((CheckBox) fieldViewToDisable).setChecked(false);
					} else {
						fieldViewToDisable = fieldView.findViewById(R.id.measure_field_value);
						((EditText) fieldViewToDisable).setText("");
					}
					if (fieldViewToDisable != null) {
						fieldViewToDisable.setEnabled(false);
					}
					fieldView.setVisibility(8);
				}
			}
		}

		// Show "Not measurable" checkbox
		final CheckBox notMeasurableCheckBox = findViewById(R.id.measure_check_value);
		if (notMeasurableCheckBox != null) {
			if (currentMeasurement.getNotMeasurable()) {
				notMeasurableCheckBox.setChecked(true);
			}
			else {
				notMeasurableCheckBox.setChecked(false);
			}
		}

    	// Load photos
		if (photosContainer != null) {
			// Photos are rebuilt for every measurement and added only when no permission request
			// is pending and permission has been given.
			photosContainer.removeAllViews();
			if (!pendingPermission) {
				if (hasPermission) {
					loadPhotos();
				}
			}
		}
    	
    	// Show/disable navigated buttons
		nextButton.setEnabled(currentIndex < measurements.size() - 1);
		prevButton.setEnabled(currentIndex > 0);
    }

	/**
	 * Builds the where clause for measurements with a positive id on the current plot and plague,
	 * concatenating the ids directly; plot and plague must already be loaded.
	 */
	public String measurementFilter() {
		// Query
		String filter = "swofi_id > 0 AND swofi_plot_id = " + plot.getId();
		filter += " AND ";
		filter += "plague";
		filter += " = ";
		filter += plague.getId();
		return filter;
	}

	public void loadPlague() throws AdaFrameworkException {

		ObjectSet<Plague> plagueSet = ApplicationBase.getDataContext().plagueSet;

		// -1 marks a missing plagueID extra; the error toast then finishes the activity and plague
		// stays null.
		long plagueId = getIntent().getLongExtra("plagueID", -1);
		if (plagueId == -1) {
			showFormError();
			return;
		}
		// The first row with that id is taken, so the query must match at least one plague.
		plague = (Plague) new Select()
				.from(Plague.class)
				.where("swofi_id = " + plagueId)
				.execute(plagueSet)
				.get(0);

		// Fields are reached through the plague-field link ordered by sort_order, which fixes the
		// order of the rows on screen.
		List<Entity> fieldsRawList = new Select()
				.from(PlagueField.class)
				.where("plague_id = " + plague.getId())
				.orderBy("sort_order ASC")
				.execute(ApplicationBase.getDataContext().plagueFieldSet);

		if (fieldsRawList != null && fieldsRawList.size() > 0) {
			for (Entity entity : fieldsRawList) {
				PlagueField fieldPlague = (PlagueField) entity;
				fields.add(fieldPlague.getField());
			}
		}
	}

	/**
	 * Adds a thumbnail row for each photo of the current measurement, skipping any whose file
	 * cannot be read or decoded; showCurrent empties the container before calling this.
	 */
	public void loadPhotos() {
		if (photosContainer != null) {
			Measurement currentMeasurement = measurements.get(currentIndex);
			if (currentMeasurement != null && currentMeasurement.getPhotos() != null) {
				for (MeasurementPhoto photo : currentMeasurement.getPhotos()) {
					if (!hasPermission) {
						continue;
					}
					// Create options for image size reduction
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the dimensions, without allocating pixels.
					options.inJustDecodeBounds = true;
					try {
						// Read image bounds only
						BitmapFactory.decodeFile(photo.getPath(), options);
					} catch (Exception e0) {
						e0.printStackTrace();
						continue;
					}
					// Scale down so the shorter side is about 150 px
					int imageHeight = options.outHeight;
					int imageWidth = options.outWidth;
					int minDimension = Math.min(imageHeight, imageWidth);
					// E.g. a 3000 x 4000 image gives 3000 / 150 = 20; an image under 150 px on its
					// short side gives 0, which the decoder treats as 1.
					int inSampleSize = minDimension / 150;
					options.inJustDecodeBounds = false;
					options.inSampleSize = inSampleSize;
					options.inPurgeable = true;
					Bitmap theImage = null;
					try {
						theImage = BitmapFactory.decodeFile(photo.getPath(), options);
						// A null bitmap means the file could not be decoded, so that photo is
						// skipped.
						if (theImage == null) {
							continue;
						}
					} catch (Exception e0) {
						continue;
					}
					View photoView = getLayoutInflater().inflate(R.layout.measure_photo, null);
					photoView.setTag(photo);
					ImageView photoImage = photoView.findViewById(R.id.measure_photo);
					photoImage.setImageBitmap(theImage);
					photoImage.setOnClickListener(new PhotoOpenClickListener(this, photo));
					// Photo timestamps use a zero-padded day/month/year pattern, unlike the title
					// built in showCurrent.
					String photoDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(photo.getDate());
					TextView photoTimestamp = photoView.findViewById(R.id.measure_photo_timestamp);
					photoTimestamp.setText(photoDate);
					EditText photoTag = photoView.findViewById(R.id.measure_photo_tag);
					photoTag.setText(photo.getDescription());
					ImageButton photoDelete = photoView.findViewById(R.id.measure_photo_delete);
					// The row is read-only: delete is hidden, the description cannot be edited,
					// and an empty description hides the tag field.
					photoDelete.setVisibility(View.GONE);
					photoTag.setEnabled(false);
					if (photo.getDescription().compareTo("") == 0) {
						photoTag.setVisibility(View.GONE);
					}
					if (photosContainer != null) {
						photosContainer.addView(photoView);
					}
				}
			}
		}
	}

    public void loadPlot() throws AdaFrameworkException {

        ObjectSet<Plot> plotSet = ApplicationBase.getDataContext().plotSet;

        // plotID is read as a plain Object and concatenated into the where clause; the first
        // matching plot is taken.
        Bundle extras = getIntent().getExtras();
        Object selectedPlotKey = extras.get("plotID");
        plot = (Plot) new Select()
                .from(Plot.class)
                .where("swofi_id = " + selectedPlotKey)
                .execute(plotSet)
                .get(0);
    }

	public void cancelToast() {
		// A toast still showing, or one with no view to tell (text toasts on current platforms),
		// is cancelled, so it does not outlive the screen on back or up navigation.
		if (toast != null && (toast.getView() == null || toast.getView().getVisibility() == View.VISIBLE)) {
			toast.cancel();
		}
	}

	/**
	 * Used for any failure while building the form; the toast uses the application context, so it
	 * stays up after finish.
	 */
	public void showFormError() {
		String errorMsg = getString(R.string.history_measure_form_error);
		Toast.makeText(ApplicationBase.getAppContext(), errorMsg, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved; the list itself is queried again in onCreate.
		outState.putInt("current_measure_index", currentIndex);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("current_measure_index");
		}
		// Renders the restored index, because onCreate skipped its own showCurrent when it
		// received saved state.
		showCurrent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume loads the photos that showCurrent skipped for lack of permission, then
		// sets label widths; applyTextEllipsis sets ready, so later resumes do not repeat this.
		if (!pendingPermission) {
			if (!ready) {
				hasPermission = true;
				pendingPermission = false;
				hasPermission = true;
				loadPhotos();
				applyTextEllipsis();
			} else {
				hasPermission = true;
			}
		}
	}

	/**
	 * Case-insensitive match of the field name against the configured observations name; a null
	 * name never matches.
	 */
	public boolean isObservationsField(Field field) {
		String fieldName = field.getName();
		return (fieldName != null && fieldName.toLowerCase().compareTo(getString(R.string.observations_field_name).toLowerCase()) == 0);
	}

	/**
	 * Case-insensitive match against the configured plot comments name; a null name never matches.
	 */
	public boolean isPlotCommentsField(Field field) {
		String fieldName = field.getName();
		return (fieldName != null && fieldName.toLowerCase().compareTo(getString(R.string.plot_comments_field_name).toLowerCase()) == 0);
	}

	/**
	 * Caps each tagged label's width at a configured fraction of the screen width, with a separate
	 * fraction for vector rows, e.g. a fraction of 0.4 on a 1080 px screen gives 432 px.
	 */
	public void applyTextEllipsis() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		double screenWidth = metrics.widthPixels;
		if (fieldsContainer == null || fieldsContainer.getChildCount() <= 0) {
			ready = true;
			return;
		}
		int n = fieldsContainer.getChildCount();
		for (int i = 0; i < n; i++) {
			View fieldView = fieldsContainer.getChildAt(i);
			Field field = (Field) fieldView.getTag();
			if (field == null) {
				continue;
			}
			TextView fieldName = (TextView) fieldView.findViewById(R.id.measure_field_key);
			if (fieldName != null) {
				int maxLength;
				if (field.getVectorLength() != null && field.getVectorLength() > 0) {
					maxLength = (int) (Double.parseDouble(getString(R.string.config_history_name_parameter_vector_text_ellipsis_max_length)) * screenWidth);
				} else {
					maxLength = (int) (Double.parseDouble(getString(R.string.config_history_name_parameter_text_ellipsis_max_length)) * screenWidth);
				}
				fieldName.setMaxWidth(maxLength);
			}
			// A tap shows the full label in a short toast at the label's screen position, but only
			// when the text is actually ellipsized; the toast is stored for cancelToast.
			fieldName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						final TextView textView = (TextView) view;
						if (DialogUtils.isEllipsized(textView)) {
							int[] location = {0, 0};
							textView.getLocationOnScreen(location);
							toast = Toast.makeText(ApplicationBase.getAppContext(), textView.getText(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1]);
							toast.show();
						}
					} catch (Exception e0) {
						// Do nothing
					}
				}
			});
		}
		// ready is set on both exits, including the one for an empty container.
		ready = true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 9999 is handled; every result must be PERMISSION_GRANTED, and an
            // empty result array counts as granted because the loop finds nothing to reject.
            case 9999: {
                boolean hasPermissionsGranted = true;
                for (int n : grantResults) {
                    if (n != PackageManager.PERMISSION_GRANTED) {
                        hasPermissionsGranted = false;
                        break;
                    }
                }

                // Label widths are applied either way; photos load only when everything was
                // granted.
                if (!hasPermissionsGranted) {
                    pendingPermission = false;
                    hasPermission = false;
                    applyTextEllipsis();
                } else {
                    pendingPermission = false;
                    hasPermission = true;
                    loadPhotos();
                    applyTextEllipsis();
                }
                return;
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Up navigation cancels any label toast and closes the screen; the item is still passed to
		// super.
		if (menuItem.getItemId() == android.R.id.home) {
			cancelToast();
			finish();
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
