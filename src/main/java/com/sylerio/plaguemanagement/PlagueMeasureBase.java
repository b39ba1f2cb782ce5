/*
 * onCreate loads the plot, the plague, its ordered fields, any local measurement and the
 * reminders, then asks for camera and location permission. The form is built by callbacks once the
 * permissions are answered. Each field view carries its Field as a tag, and readValue turns these
 * views back into strings; save checks those strings and storeMeasure writes them as typed rows.
 * Photos stay in memory until save, when storePhotos inserts the new ones and deletes those queued
 * for removal, while cancelMeasure deletes only the new photo files. Queries run against the
 * shared sets of the DataContext, and each one replaces that set's contents.
 */
package com.sylerio.plaguemanagement;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.ui.DialogCancelListener;
import app.ui.DialogUtils;
import app.ui.MeasureDialogConfirmListener;
import app.ui.MeasureLoadCallback;
import app.ui.PermissionCheckCallback;
import app.ui.ReminderDialogClickListener;

import com.rennera.ada.Entity;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Measurement form of one plague of a plot (extras plotID, plagueID, elementComments,
 * isPhenologicState). It edits the plague's fields by type, takes photos with the camera and keeps
 * the pheromone change reminders of the fields. Saving stores the measurement (local negative id)
 * with its measures and photos and returns result code 3 with the plague id.
 */
public class PlagueMeasureBase extends AppCompatActivity {

    /**
     * This request code is passed to the camera intent and checked in onActivityResult.
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * Permission results carrying any other request code are ignored here.
     */
    public static final int REQUEST_PERMISSIONS = 9999;

    /**
     * setupFieldViews enables the photo button only when this is true.
     */
    public boolean cameraPermitted = false;
    public boolean locationPermitted = false;
    /**
     * save returns at once, writing nothing, while this is false.
     */
    public boolean editMode = false;
    public boolean permissionRequestPending = false;
    /**
     * When true, both save and cancelMeasure add field_notifications_status_changed to their
     * result.
     */
    public boolean fieldNotificationsChanged = false;

    public Plot plot;
    public Plague plague;
    /**
     * Filled in sort_order in onCreate, leaving out any PlagueField whose Field is null.
     */
    public List<Field> fields = new ArrayList<>();
    /** The local measurement of the plague being edited, null when a new one is made */
    public Measurement currentMeasurement;
    /** The last synchronized phenologic state, whose values start a new phenologic form */
    public Measurement initialMeasurement;
    /**
     * This is used only as the plot comments of a newly created measurement.
     */
    public String elementComments;
    /** Field notifications (reminders) of the plague in the plot, by field id */
    public Map<Long, FieldNotification> fieldNotifications = new HashMap<>();
    public int reminderMaxWeeks;

    /**
     * Photos shown on the form; the ones with a null id are new and not stored yet.
     */
    public List<MeasurementPhoto> photos = new ArrayList<>();
    /**
     * Stored photos taken off the form; their rows and files are deleted only when the form is
     * saved.
     */
    public List<MeasurementPhoto> removedPhotos = new ArrayList<>();
    /** The file the camera writes the photo being taken to */
    public File photoFile;

    public ViewGroup fieldsContainer;
    public ViewGroup photosContainer;
    /**
     * This is set by setupFieldViews, and save reads it, so the form must be built before a save.
     */
    public EditText observationsView;
    public CheckBox notMeasurableCheck;
    public View photoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plague_measure);
        // Missing extras make the first lookup throw inside the try, and this ends the activity.
        Bundle extras = getIntent().getExtras();
        DataContext dataContext = ApplicationBase.getDataContext();
        // Any runtime failure while loading shows the load error and closes the form before any
        // view is set up. That includes get(0) on an empty result when the plot or plague id is
        // unknown.
        try {
            // Running a chain against a DataContext set replaces that set's contents with the
            // loaded rows.
            plot = (Plot) new Select().from(Plot.class).where("swofi_id = ?", String.valueOf(extras.get("plotID")))
                    .execute(dataContext.plotSet).get(0);
            plague = (Plague) new Select().from(Plague.class).where("swofi_id = ?", String.valueOf(extras.get("plagueID")))
                    .execute(dataContext.plagueSet).get(0);
            // Fields come in ascending sort_order, which is the order the form shows them in.
            for (Entity entity : new Select().from(PlagueField.class).where("plague_id = ?", String.valueOf(plague.getId()))
                    .orderBy("sort_order ASC").execute(dataContext.plagueFieldSet)) {
                if (((PlagueField) entity).getField() != null)
                    fields.add(((PlagueField) entity).getField());
            }
            String filter = "swofi_plot_id = ? AND plague = ?";
            String[] ids = { String.valueOf(plot.getId()), String.valueOf(plague.getId()) };
            // The concatenated condition reads "swofi_id < 0 AND swofi_plot_id = ? AND plague =
            // ?", and its two values fill the marks in order. A negative id marks a measurement
            // made on the device.
            List<Entity> list = new Select().from(Measurement.class).where("swofi_id < 0 AND " + filter, ids)
                    .execute(dataContext.measurementSet);
            // Only the first local measurement is edited; its photos are copied into the form's
            // own list.
            if (!list.isEmpty()) {
                currentMeasurement = (Measurement) list.get(0);
                if (currentMeasurement.getPhotos() != null)
                    photos.addAll(currentMeasurement.getPhotos());
            } else if (extras.getBoolean("isPhenologicState")) {
                list = new Select().from(Measurement.class).where("swofi_id > 0 AND " + filter, ids)
                        .orderBy("date ASC").execute(dataContext.measurementSet);
                // The rows are sorted by date ascending, so the last element is the latest state.
                if (!list.isEmpty())
                    initialMeasurement = (Measurement) list.get(list.size() - 1);
            }
            // Only this plague's reminders are kept. A later notification for the same field id
            // replaces an earlier one in the map.
            for (FieldNotification notification : dataContext.getFieldNotifications(plot.getId())) {
                if (plague.getId().equals(notification.plagueId))
                    fieldNotifications.put(notification.fieldId, notification);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            DialogUtils.showToastRes(this, R.string.measure_load_error);
            finish();
            // Returning here stops the view setup below, which would otherwise use a plot or
            // plague that was never loaded.
            return;
        }
        elementComments = extras.getString("elementComments");
        reminderMaxWeeks = getResources().getInteger(R.integer.config_reminder_max_weeks);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(plague.getName());
        }
        fieldsContainer = findViewById(R.id.measure_fields);
        photosContainer = findViewById(R.id.measure_photos);
        notMeasurableCheck = findViewById(R.id.measure_check_value);
        photoButton = findViewById(R.id.measure_add_photo);
        // The button stays disabled until setupFieldViews enables it from cameraPermitted.
        photoButton.setEnabled(false);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.measure_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.measure_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history screen is given the ids of the plot and the plague.
                Intent intent = new Intent(PlagueMeasureBase.this, PlagueMeasureHistory.class);
                intent.putExtra("plotID", plot.getId());
                intent.putExtra("plagueID", plague.getId());
                startActivity(intent);
            }
        });

        // The form is built once the camera and location permissions are answered
        permissionRequestPending = true;
        // onRequestPermissionsResult chooses between these same two callback types, depending on
        // the answer.
        DialogUtils.requestPermissions(this,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS, null, null, new MeasureLoadCallback(this),
                new PermissionCheckCallback(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode != REQUEST_PERMISSIONS)
            return;
        // An empty result counts as refused. For example, [GRANTED, DENIED] gives false, so the
        // permission check callback runs instead of the load callback.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        DialogUtils.Callback callback = granted ? new MeasureLoadCallback(this)
                : new PermissionCheckCallback(this);
        callback.onHandle(null);
    }

    /**
     * Builds a view for each field of the plague, filled from the edited measurement (or the
     * initial one), then the observations.
     */
    public void setupFieldViews() {
        // The local measurement comes first; otherwise the last phenologic state supplies starting
        // values, and with neither the fields start blank.
        Measurement source = currentMeasurement != null ? currentMeasurement : initialMeasurement;
        // Clearing first means that calling this again rebuilds the form instead of adding a
        // second copy of it.
        fieldsContainer.removeAllViews();
        for (Field field : fields) {
            // These fields are not shown as inputs; the observations get their own view after the
            // loop.
            if (isObservationsField(field) || isPlotCommentsField(field))
                continue;
            View fieldView = createFieldView(field, findMeasure(source, field));
            // save finds the field views through this tag, so it skips the reminder and
            // observations views, which carry no Field tag.
            fieldView.setTag(field);
            fieldsContainer.addView(fieldView);
            // A reminder row sits just after its field view and is not a child of it.
            if (isReminderField(field)) {
                View reminderView = getLayoutInflater().inflate(R.layout.measure_field_reminder,
                        fieldsContainer, false);
                ImageView bell = reminderView.findViewById(R.id.measure_field_reminder);
                bell.setOnClickListener(new ReminderDialogClickListener(this, field));
                fieldsContainer.addView(reminderView);
                FieldNotification notification = getFieldNotification(field);
                // With no notification, the bell is dimmed and the date is left empty.
                showNotificationDate(bell, notification != null ? notification.notificationDate : null);
            }
        }
        // The observations input reuses the plain field layout with its history button hidden. Its
        // text comes only from the local measurement, never from the initial one.
        View commentsView = getLayoutInflater().inflate(R.layout.measure_field, fieldsContainer, false);
        ((TextView) commentsView.findViewById(R.id.measure_field_key)).setText(R.string.observations_field_name);
        commentsView.findViewById(R.id.measure_field_history).setVisibility(View.GONE);
        observationsView = commentsView.findViewById(R.id.measure_field_value);
        if (currentMeasurement != null && currentMeasurement.getComments() != null)
            observationsView.setText(currentMeasurement.getComments());
        fieldsContainer.addView(commentsView);
        // The check is on only when the edited measurement is flagged as not measurable; a new
        // form starts unchecked.
        notMeasurableCheck.setChecked(currentMeasurement != null
                && Boolean.TRUE.equals(currentMeasurement.getNotMeasurable()));
        // The photo button follows the camera permission each time the form is built.
        photoButton.setEnabled(cameraPermitted);
    }

    public View createFieldView(final Field field, Measure measure) {
        // Inputs are chosen by the element type, so a LongVector field gets Long inputs in every
        // row.
        Field.FieldType type = baseType(field);
        Integer vectorLength = field.getVectorLength();
        final View fieldView;
        // A vector length of null or 0 means a single value; a positive length means one row per
        // element.
        if (vectorLength != null && vectorLength > 0) {
            fieldView = getLayoutInflater().inflate(R.layout.measure_field_vector, fieldsContainer, false);
            TableLayout table = fieldView.findViewById(R.id.measure_field_values_table);
            String vectorValue = measure != null && measure.getVectorMeasure() != null
                    ? measure.getVectorMeasure().getVectorValue() : null;
            // The -1 limit keeps trailing empty elements, so an empty last element keeps its
            // position. split reads the separator as a regular expression.
            String[] values = vectorValue != null ? vectorValue.split(VectorMeasure.STRING_SEPARATOR, -1)
                    : new String[0];
            for (int i = 0; i < vectorLength; i++) {
                // Rows beyond the stored elements start empty, and stored elements beyond
                // vectorLength are ignored.
                String value = i < values.length ? values[i] : "";
                View row = getLayoutInflater().inflate(type == Field.FieldType.Boolean
                        ? R.layout.measure_field_vector_bool_row : R.layout.measure_field_vector_value_row,
                        table, false);
                ((TextView) row.findViewById(R.id.measure_field_key)).setText(
                        getString(R.string.measure_field_vector_key_caption) + " " + (i + 1));
                // Boolean.parseBoolean is true only for "true", ignoring case, so an empty or
                // missing element leaves the box unchecked.
                if (type == Field.FieldType.Boolean)
                    ((CheckBox) row.findViewById(R.id.measure_bool_field_value)).setChecked(Boolean.parseBoolean(value));
                else
                    setupInput((EditText) row.findViewById(R.id.measure_field_value), field, type, value);
                table.addView(row);
            }
        } else if (type == Field.FieldType.Boolean) {
            // Only a value equal to Boolean.TRUE checks the box, so null or a missing measure
            // leaves it unchecked.
            fieldView = getLayoutInflater().inflate(R.layout.measure_field_bool, fieldsContainer, false);
            ((CheckBox) fieldView.findViewById(R.id.measure_bool_field_value)).setChecked(
                    measure != null && Boolean.TRUE.equals(measure.getValue()));
        } else {
            fieldView = getLayoutInflater().inflate(R.layout.measure_field, fieldsContainer, false);
            // A missing measure or a null value shows as empty text.
            setupInput((EditText) fieldView.findViewById(R.id.measure_field_value), field, type,
                    measure != null && measure.getValue() != null ? String.valueOf(measure.getValue()) : "");
        }
        ((TextView) fieldView.findViewById(R.id.measure_field_key)).setText(field.getLabel());

        // The history chart draws numbers and booleans (vectors by their mean)
        View historyButton = fieldView.findViewById(R.id.measure_field_history);
        // The full type decides this, not baseType, so BooleanVector is hidden while a plain
        // Boolean is shown.
        Field.FieldType fieldType = field.getFieldType();
        historyButton.setVisibility(fieldType == Field.FieldType.String || fieldType == Field.FieldType.StringVector
                || fieldType == Field.FieldType.BooleanVector ? View.GONE : View.VISIBLE);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlagueMeasureBase.this, History.class);
                intent.putExtra("plagueName", plague.getName());
                intent.putExtra("plagueID", plague.getId());
                intent.putExtra("plotID", plot.getId());
                intent.putExtra("fieldID", field.getID());
                Integer length = field.getVectorLength();
                // Only single-value fields send their current value, which is null when the input
                // is empty or invalid.
                if (length == null || length == 0)
                    intent.putExtra("fieldValue", readValue(fieldView, field));
                startActivity(intent);
            }
        });
        return fieldView;
    }

    /**
     * Value list fields pick their value from the list; numbers get a numeric keyboard.
     */
    public void setupInput(final EditText input, final Field field, Field.FieldType type, String value) {
        input.setText(value);
        // A field with a value list is set only from the list, whatever its type.
        if (field.getValueList() != null) {
            final List<String> values = getValueListValues(field.getValueList());
            // Without focus no keyboard opens, so the list dialog is the only way to change the
            // text.
            input.setFocusable(false);
            input.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(PlagueMeasureBase.this, DialogUtils.getAlertDialogThemeResource())
                            .setTitle(field.getLabel())
                            .setItems(values.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index of the tapped item, so it points into the
                                    // same list that fed the dialog.
                                    input.setText(values.get(which));
                                }
                            }).show();
                }
            });
        } else if (type == Field.FieldType.Double) {
            DialogUtils.setPasswordInput(input);
        } else if (type == Field.FieldType.Long) {
            DialogUtils.setSignedIntegerInput(input);
        }
    }

    public List<String> getValueListValues(ValueList valueList) {
        List<String> values = valueList.getValues();
        // When the list does not carry its own values, they are loaded from the data context by
        // the list's id.
        if (values == null)
            values = ApplicationBase.getDataContext().getValueListValues(valueList.getId());
        // An empty list means the dialog shows no choices rather than failing on null.
        return values != null ? values : new ArrayList<String>();
    }

    /** The scalar type of a field (the element type for vectors). */
    public Field.FieldType baseType(Field field) {
        // A field with no type is treated as String.
        Field.FieldType type = field.getFieldType() != null ? field.getFieldType() : Field.FieldType.String;
        // The Vector suffix is stripped, so "DoubleVector" gives Double and "Long" stays Long.
        return Field.FieldType.valueOf(type.name().replace("Vector", ""));
    }

    public Measure findMeasure(Measurement measurement, Field field) {
        // A measurement flagged as not measurable gives null for every field, so its values are
        // not shown.
        if (measurement != null && measurement.getMeasures() != null
                && !Boolean.TRUE.equals(measurement.getNotMeasurable())) {
            for (Measure measure : measurement.getMeasures()) {
                // Measures are matched by field id, and the first match wins.
                if (field.getId().equals(measure.getFieldId()))
                    return measure;
            }
        }
        return null;
    }

    /**
     * Reads the value of a field view (vector elements joined by the separator).
     *
     * @return null when a number or a value list value is missing or wrong
     */
    public String readValue(View fieldView, Field field) {
        Field.FieldType type = baseType(field);
        Integer vectorLength = field.getVectorLength();
        // A single-value field is read straight from its own view.
        if (vectorLength == null || vectorLength == 0)
            return readElement(fieldView, field, type);
        TableLayout table = fieldView.findViewById(R.id.measure_field_values_table);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < vectorLength; i++) {
            // Row i of the table is element i, since createFieldView adds the rows in order.
            String element = readElement(table.getChildAt(i), field, type);
            // One missing or invalid element makes the whole vector null, so save reports the
            // field.
            if (element == null)
                return null;
            // The separator goes only between elements, so three elements give "1", separator,
            // "2", separator, "3".
            value.append(i > 0 ? VectorMeasure.STRING_SEPARATOR : "").append(element);
        }
        return value.toString();
    }

    public String readElement(View view, Field field, Field.FieldType type) {
        // A check box always yields "true" or "false", never null.
        if (type == Field.FieldType.Boolean)
            return String.valueOf(((CheckBox) view.findViewById(R.id.measure_bool_field_value)).isChecked());
        String text = ((EditText) view.findViewById(R.id.measure_field_value)).getText().toString().trim();
        // An empty plain text field is allowed and gives "". An empty number or value-list field
        // gives null, which marks it as missing.
        if (text.isEmpty())
            return type == Field.FieldType.String && field.getValueList() == null ? text : null;
        try {
            // The comma becomes a dot first, so "3,5" parses as 3.5. The result is in Double form,
            // so "3" comes back as "3.0".
            if (type == Field.FieldType.Double)
                return String.valueOf(Double.parseDouble(DialogUtils.normalizeDecimal(text.replace(',', '.'))));
            // "012" comes back as "12", while "12a" throws and gives null.
            if (type == Field.FieldType.Long)
                return String.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
        // Non-empty text and value-list choices are returned as typed, after trimming.
        return text;
    }

    /**
     * Stores the measurement with its measures and photos and returns it to the selector.
     */
    public void save() {
        if (!editMode)
            return;
        // When the measurement is flagged as not measurable, no field is read and the measurement
        // is stored with no measures.
        boolean notMeasurable = notMeasurableCheck.isChecked();
        Map<Field, String> values = new LinkedHashMap<>();
        for (int i = 0; !notMeasurable && i < fieldsContainer.getChildCount(); i++) {
            View fieldView = fieldsContainer.getChildAt(i);
            // Reminder and observations views carry no Field tag and are skipped.
            if (!(fieldView.getTag() instanceof Field))
                continue;
            Field field = (Field) fieldView.getTag();
            String value = readValue(fieldView, field);
            // The first bad field stops the save with a toast naming it, before anything is
            // written.
            if (value == null) {
                DialogUtils.showToast(this, getString(R.string.measure_field_required, field.getLabel()), null);
                return;
            }
            // LinkedHashMap keeps the form's order, so the measures are stored in field order.
            values.put(field, value);
        }
        DataContext dataContext = ApplicationBase.getDataContext();
        try {
            Measurement measurement = currentMeasurement;
            // A new measurement takes the next sequence id and the plot's id, crop and plague.
            if (measurement == null) {
                measurement = new Measurement();
                measurement.setId(nextSequenceId());
                measurement.setPlot(plot.getId());
                measurement.setCrop(plot.getCropId());
                measurement.setPlague(plague.getId());
                measurement.setPlotComments(elementComments);
            } else if (measurement.getMeasures() != null && !measurement.getMeasures().isEmpty()) {
                // The measures of the edited measurement are replaced by the new ones
                for (Measure measure : measurement.getMeasures())
                    measure.setStatus(3);
                // The shared measureSet is emptied so that its save writes only the old measures,
                // all marked status 3 for deletion.
                dataContext.measureSet.clear();
                dataContext.measureSet.addAll(measurement.getMeasures());
                dataContext.measureSet.save();
                // Clearing again leaves the shared set empty for later use.
                dataContext.measureSet.clear();
            }
            Location location = ApplicationBase.getCurrentLocation();
            // Without a location, a new measurement gets none, and an edited one keeps the
            // location it had.
            if (location != null) {
                Point point = new Point();
                // The coordinates are stored as longitude first, then latitude.
                point.setCoordinates(new double[] {location.getLongitude(), location.getLatitude()});
                measurement.setLocation(point);
            }
            // The date is always the save time, even when an existing measurement is edited.
            measurement.setDate(new Date());
            measurement.setNotMeasurable(notMeasurable);
            measurement.setComments(observationsView.getText().toString());
            List<Measure> measures = new ArrayList<>();
            for (Map.Entry<Field, String> entry : values.entrySet())
                measures.add(storeMeasure(entry.getKey(), entry.getValue(), measurement.getId()));
            measurement.setMeasures(measures);
            measurement.setPhotos(storePhotos());
            // The choice follows whether the form started from a local measurement, not whether
            // the id exists.
            if (currentMeasurement == null) {
                new Insert().into(Measurement.class).values(measurement).execute(dataContext.measurementSet);
            } else {
                measurement.setStatus(2);
                new Update(Measurement.class).set(measurement).execute(dataContext.measurementSet);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            DialogUtils.showToast(this, getString(R.string.measure_save_error), null);
            return;
        }
        Intent data = new Intent();
        data.putExtra("plagueID", plague.getId());
        data.putExtra("unableToMeasure", notMeasurable);
        if (fieldNotificationsChanged)
            data.putExtra("field_notifications_status_changed", true);
        // Result code 3 tells the caller which plague was measured and whether it was flagged as
        // not measurable.
        setResult(3, data);
        finish();
    }

    public Measure storeMeasure(Field field, String value, Long measurementId) {
        DataContext dataContext = ApplicationBase.getDataContext();
        Measure measure = new Measure();
        // The measure is tied to its field and to the measurement's id before any row is written.
        measure.setFieldId(field.getId());
        measure.setMeasurementId(measurementId);
        Field.FieldType type = baseType(field);
        Integer vectorLength = field.getVectorLength();
        // A vector stores the joined string in a VectorMeasure, whatever its element type.
        if (vectorLength != null && vectorLength > 0) {
            VectorMeasure vectorMeasure = new VectorMeasure();
            vectorMeasure.setVectorValue(value);
            switch (type) {
            case Boolean:
                vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
                break;
            case Long:
                vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
                break;
            case Double:
                vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
                break;
            default:
                vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
                break;
            }
            // The typed row is inserted first, so it holds its ID before the Measure links to it.
            new Insert().into(VectorMeasure.class).values(vectorMeasure).execute(dataContext.vectorMeasureSet);
            measure.setVectorMeasure(vectorMeasure);
        } else if (type == Field.FieldType.Double) {
            DoubleMeasure doubleMeasure = new DoubleMeasure();
            // readElement has already checked the value, so parsing here gets the same number it
            // produced.
            doubleMeasure.setDoubleValue(Double.parseDouble(value));
            new Insert().into(DoubleMeasure.class).values(doubleMeasure).execute(dataContext.doubleMeasureSet);
            measure.setDoubleMeasure(doubleMeasure);
        } else if (type == Field.FieldType.Long) {
            LongMeasure longMeasure = new LongMeasure();
            longMeasure.setLongValue(Long.parseLong(value));
            new Insert().into(LongMeasure.class).values(longMeasure).execute(dataContext.longMeasureSet);
            measure.setLongMeasure(longMeasure);
        } else if (type == Field.FieldType.Boolean) {
            BooleanMeasure booleanMeasure = new BooleanMeasure();
            booleanMeasure.setBooleanValue(Boolean.parseBoolean(value));
            new Insert().into(BooleanMeasure.class).values(booleanMeasure).execute(dataContext.booleanMeasureSet);
            measure.setBooleanMeasure(booleanMeasure);
        } else {
            StringMeasure stringMeasure = new StringMeasure();
            stringMeasure.setStringValue(value);
            new Insert().into(StringMeasure.class).values(stringMeasure).execute(dataContext.stringMeasureSet);
            measure.setStringMeasure(stringMeasure);
        }
        // The Measure is inserted last, after the typed row it points to.
        new Insert().into(Measure.class).values(measure).execute(dataContext.measureSet);
        return measure;
    }

    /**
     * Deletes the removed photos and stores the new ones (with photo status 2 and a local id, as
     * the synchronization uploads them).
     */
    public List<MeasurementPhoto> storePhotos() {
        DataContext dataContext = ApplicationBase.getDataContext();
        // For each removed photo, the file is deleted and its row is deleted through the shared
        // photo set, which is cleared before and after.
        if (!removedPhotos.isEmpty()) {
            for (MeasurementPhoto photo : removedPhotos) {
                photo.setStatus(3);
                new File(photo.getPath()).delete();
            }
            dataContext.measurementPhotoSet.clear();
            dataContext.measurementPhotoSet.addAll(removedPhotos);
            dataContext.measurementPhotoSet.save();
            dataContext.measurementPhotoSet.clear();
        }
        for (MeasurementPhoto photo : photos) {
            // The view is found by its tag, which is the photo itself. A photo with no view keeps
            // its old description.
            View photoView = photosContainer.findViewWithTag(photo);
            if (photoView != null)
                photo.setDescription(((EditText) photoView.findViewById(R.id.measure_photo_tag)).getText().toString());
            // A null id marks a photo taken during this form; it gets a sequence id and is
            // inserted.
            if (photo.getId() == null) {
                photo.setId(nextSequenceId());
                photo.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SYNCHRONIZED.ordinal());
                new Insert().into(MeasurementPhoto.class).values(photo).execute(dataContext.measurementPhotoSet);
            } else {
                // Stored photos are updated so that description changes are written.
                photo.setStatus(2);
                new Update(MeasurementPhoto.class).set(photo).execute(dataContext.measurementPhotoSet);
            }
        }
        // A copy is returned, so the measurement does not share the form's list.
        return new ArrayList<>(photos);
    }

    public Long nextSequenceId() {
        // The stored sequence value is returned and then lowered by one, so a stored -1 gives -1
        // now, then -2 on the next call.
        Long id = ApplicationBase.getDataContext().getSequenceId();
        ApplicationBase.getDataContext().setSequenceId(id - 1);
        return id;
    }

    /**
     * Starts the camera, which writes the photo to a file of the plot's photo folder.
     */
    public void takePhoto() {
        // Photos go under the app's external pictures folder, in a subfolder per plot.
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                MeasurementPhoto.FOLDER_NAME + File.separator + plot.getId());
        // The folder is created when missing, before the camera is asked to write into it.
        dir.mkdirs();
        // The file name joins the plague id and the current time in milliseconds, so repeated
        // photos get different names.
        photoFile = new File(dir, plague.getId() + "_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // FileProvider.getUriForFile needs a provider declared with this authority, and it throws
        // IllegalArgumentException otherwise.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        // The write grant lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_PHOTO);
        } catch (ActivityNotFoundException e) {
            DialogUtils.showToast(this, getString(R.string.measure_photo_error), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no pending photo file is ignored.
        if (requestCode != REQUEST_PHOTO || photoFile == null)
            return;
        // The photo is kept only if the camera reported success and the file actually holds data.
        if (resultCode == RESULT_OK && photoFile.length() > 0) {
            MeasurementPhoto photo = new MeasurementPhoto();
            photo.setPath(photoFile.getAbsolutePath());
            photo.setName(photoFile.getName());
            photo.setDate(new Date());
            photo.setDescription("");
            photo.setPlot(plot.getId());
            photo.setPlague(plague.getId());
            photos.add(photo);
            addPhotoView(photo, true);
        } else {
            // A cancelled or empty capture leaves a file that is deleted here.
            photoFile.delete();
        }
        // Clearing the field means that a later result cannot reuse this file.
        photoFile = null;
    }

    /**
     * Shows a photo thumbnail with its date and description; an editable one can be removed.
     */
    public void addPhotoView(MeasurementPhoto photo, boolean editable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, so no bitmap is allocated yet.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        // A 3000 by 4000 photo gives 3000 / 150 = 20. The decoder rounds this down to a power of
        // two, 16, and treats 0 or 1 as full size.
        options.inSampleSize = Math.min(options.outWidth, options.outHeight) / 150;
        options.inJustDecodeBounds = false;
        final View photoView = getLayoutInflater().inflate(R.layout.measure_photo, photosContainer, false);
        // storePhotos and removePhotoView find the photo through this tag.
        photoView.setTag(photo);
        ((ImageView) photoView.findViewById(R.id.measure_photo)).setImageBitmap(
                BitmapFactory.decodeFile(photo.getPath(), options));
        // A photo with no date leaves the timestamp empty.
        if (photo.getDate() != null)
            ((TextView) photoView.findViewById(R.id.measure_photo_timestamp)).setText(
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(photo.getDate()));
        EditText description = photoView.findViewById(R.id.measure_photo_tag);
        description.setText(photo.getDescription());
        // Photos shown read-only get no description editing and no delete button.
        description.setEnabled(editable);
        View deleteButton = photoView.findViewById(R.id.measure_photo_delete);
        deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm listener gets this view, so the right photo is removed.
                new AlertDialog.Builder(PlagueMeasureBase.this, DialogUtils.getAlertDialogThemeResource())
                        .setMessage(R.string.measure_photo_delete_msg)
                        .setPositiveButton(R.string.delete_text,
                                new MeasureDialogConfirmListener(PlagueMeasureBase.this, photoView))
                        .setNegativeButton(R.string.dialog_cancel, new DialogCancelListener(PlagueMeasureBase.this))
                        .show();
            }
        });
        photosContainer.addView(photoView);
    }

    /**
     * Removes a photo from the form. A stored photo is deleted when the form is saved; the file of
     * a new one is deleted now unless it is kept.
     */
    public void removePhotoView(View photoView, boolean keepFile) {
        MeasurementPhoto photo = (MeasurementPhoto) photoView.getTag();
        photosContainer.removeView(photoView);
        // The view and the list entry are both dropped, so save no longer stores this photo.
        photos.remove(photo);
        // A stored photo is queued for save to delete; a new photo's file goes now unless keepFile
        // is set.
        if (photo.getId() != null)
            removedPhotos.add(photo);
        else if (!keepFile)
            new File(photo.getPath()).delete();
    }

    public FieldNotification getFieldNotification(Field field) {
        // This is null when the field has no reminder for this plague.
        return fieldNotifications.get(field.getId());
    }

    /**
     * Shows the reminder date beside the bell, which is dimmed while no reminder is set.
     */
    public void showNotificationDate(ImageView bell, Date date) {
        // A dimmed bell marks a field with no reminder date set.
        bell.setAlpha(date != null ? 1f : 0.4f);
        // The date label is found in the bell's parent, the inflated reminder row.
        TextView dateView = ((View) bell.getParent()).findViewById(R.id.measure_field_reminder_date);
        dateView.setText(date != null ? DialogUtils.displayDateFormat.format(date) : "");
    }

    /** Fields that take a pheromone change reminder. */
    public boolean isReminderField(Field field) {
        String name = field.getName();
        // The lowercased, trimmed name must match the whole pattern.
        return name != null && name.toLowerCase().trim().matches(getString(R.string.pheromone_field_name_pattern));
    }

    public boolean isObservationsField(Field field) {
        String fieldName = field.getName();
        // This is an exact name, ignoring case; PlagueMeasure replaces it with a pattern.
        return fieldName != null && fieldName.equalsIgnoreCase(getString(R.string.observations_field_name));
    }

    public boolean isPlotCommentsField(Field field) {
        String fieldName = field.getName();
        // This is an exact name, ignoring case; PlagueMeasure replaces it with a pattern.
        return fieldName != null && fieldName.equalsIgnoreCase(getString(R.string.plot_comments_field_name));
    }

    /**
     * Leaves without saving: new photo files are deleted and reminder changes are reported.
     */
    public void cancelMeasure() {
        for (MeasurementPhoto photo : photos) {
            // Only files of photos never stored are deleted; photos queued in removedPhotos stay,
            // since nothing is saved.
            if (photo.getId() == null)
                new File(photo.getPath()).delete();
        }
        Intent data = new Intent();
        if (fieldNotificationsChanged)
            data.putExtra("field_notifications_status_changed", true);
        // RESULT_CANCELED still carries the reminder flag, so the caller can refresh its reminder
        // state.
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back and the action bar's up button both leave through cancelMeasure.
        cancelMeasure();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelMeasure();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
