/*
 * Lists a chosen set of field notifications so the user can pick one, and returns the picked
 * notification's plot id. readSelectionMode reads the notification ids from the launching intent.
 * loadItems fetches those notifications plus the plagues, fields and plots they reference into
 * id-keyed maps, then sorts the list; getPlotName and getSubname later read the maps to label
 * rows. finishWithResult sets the result for both back and selection, adding a status-changed flag
 * when statusChanged is set.
 */
package com.sylerio.plaguemanagement.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FieldNotificationSelectionActivity
        extends ListSelectionActivity<FieldNotification> {

    /**
     * Ids from the intent's id_list extra; stays null when the extra is missing or empty, and is
     * passed as is to getFieldNotificationsById.
     */
    public ArrayList<Long> selectedIds;

    /**
     * Lookup maps filled by loadItems and read by the comparator and the row label methods; they
     * are created before super.onCreate runs.
     */
    public HashMap<Long, Field> fieldsById;
    public HashMap<Long, Plot> plotsById;
    public HashMap<Long, Plague> plaguesById;

    public boolean statusChanged = false;

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        finishWithResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fieldsById = new HashMap<>();
        plotsById = new HashMap<>();
        plaguesById = new HashMap<>();

        super.onCreate(savedInstanceState);
    }

    @Override
    public List<FieldNotification> loadItems(Activity activity) {
        List<FieldNotification> notifications =
                ApplicationBase.getDataContext().getFieldNotificationsById(selectedIds);

        // A null list skips both the lookups and the sort and is returned as is; an empty list
        // skips only the lookups.
        if (notifications != null && !notifications.isEmpty()) {
            ArrayList<Long> fieldIds = new ArrayList<>();
            ArrayList<Long> plotIds = new ArrayList<>();
            ArrayList<Long> plagueIds = new ArrayList<>();

            // Load the plagues, fields and plots referenced by the notifications
            for (FieldNotification notification : notifications) {
                // Each id list is deduplicated with contains, so every plague, field and plot is
                // requested once; for example three notifications on plot 7 yield plotIds [7].
                if (!plagueIds.contains(notification.plagueId)) {
                    plagueIds.add(notification.plagueId);
                }
                if (!fieldIds.contains(notification.fieldId)) {
                    fieldIds.add(notification.fieldId);
                }
                if (!plotIds.contains(notification.plotId)) {
                    plotIds.add(notification.plotId);
                }
            }
            List<Plague> plagues = ApplicationBase.getDataContext().getPlagues(plagueIds);
            if (plagues != null) {
                for (Plague plague : plagues) {
                    plaguesById.put(plague.getId(), plague);
                }
            }
            List<Field> fields = ApplicationBase.getDataContext().getFields(fieldIds);
            if (fields != null) {
                for (Field field : fields) {
                    fieldsById.put(field.getId(), field);
                }
            }
            List<Plot> plots = ApplicationBase.getDataContext().getPlots(plotIds);
            if (plots != null) {
                for (Plot plot : plots) {
                    plotsById.put(plot.getId(), plot);
                }
            }
        }

        if (notifications != null) {
            // Sort the notifications by date (and plot name if date is equal)
            Collections.sort(notifications, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    FieldNotification notification1 = (FieldNotification) o1;
                    FieldNotification notification2 = (FieldNotification) o2;

                    // Order: notifications without a date come first and dated ones follow in time
                    // order; equal display dates, or two missing dates, fall back to plot name,
                    // with a missing name first.
                    int compareResult;
                    if (notification1.notificationDate != null &&
                        notification2.notificationDate != null) {
                        // Compare the dates as formatted for display
                        String notificationDate1 =
                                DialogUtils.displayDateFormat.format(notification1.notificationDate);
                        String notificationDate2 =
                                DialogUtils.displayDateFormat.format(notification2.notificationDate);

                        // Dates compare by their display text first, so two times that format the
                        // same count as a tie and go to the plot name; otherwise before() decides,
                        // giving -1 or 1 and never 0.
                        if (!notificationDate1.equalsIgnoreCase(notificationDate2)) {
                            compareResult =
                                    notification1.notificationDate.before(notification2.notificationDate) ?
                                            -1 : 1;
                        } else {
                            Plot plot1 = plotsById.get(notification1.plotId);
                            String plotName1 = plot1 != null ? plot1.getName() : null;
                            Plot plot2 = plotsById.get(notification2.plotId);
                            String plotName2 = plot2 != null ? plot2.getName() : null;

                            // Example: plot names Vineyard and Orchard give compareTo greater than
                            // 0, so Orchard sorts first; a notification whose plot is unknown or
                            // unnamed sorts ahead of both.
                            if (plotName1 != null) {
                                if (plotName2 != null) {
                                    compareResult = plotName1.compareTo(plotName2);
                                } else {
                                    compareResult = 1;
                                }
                            } else if (plotName2 != null) {
                                compareResult = -1;
                            } else {
                                compareResult = 0;
                            }
                        }
                    } else if (notification1.notificationDate != null) {
                        // A dated notification sorts after an undated one.
                        compareResult = 1;
                    } else if (notification2.notificationDate != null) {
                        compareResult = -1;
                    } else {
                        Plot plot1 = plotsById.get(notification1.plotId);
                        String plotName1 = plot1 != null ? plot1.getName() : null;
                        Plot plot2 = plotsById.get(notification2.plotId);
                        String plotName2 = plot2 != null ? plot2.getName() : null;

                        if (plotName1 != null) {
                            if (plotName2 != null) {
                                compareResult = plotName1.compareTo(plotName2);
                            } else {
                                compareResult = 1;
                            }
                        } else if (plotName2 != null) {
                            compareResult = -1;
                        } else {
                            compareResult = 0;
                        }
                    }

                    return compareResult;
                }
            });
        }

        return notifications;
    }

    public void finishWithResult(int resultCode, Intent data) {
        // When statusChanged is set, the flag is always sent, creating an Intent if the caller
        // passed none, even for RESULT_CANCELED.
        if (statusChanged) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("field_notifications_status_changed", true);
        }

        // Without data the plain setResult form is used, so the caller gets no extras.
        if (data != null) {
            setResult(resultCode, data);
        } else {
            setResult(resultCode);
        }
    }

    @Override
    public void readSelectionMode() {
        super.readSelectionMode();

        Intent intent = getIntent();

        // Runs after the base selection mode is read; the primitive long array is boxed element by
        // element into selectedIds.
        if (intent.hasExtra("id_list")) {
            long[] idList = intent.getLongArrayExtra("id_list");
            if (idList != null && idList.length > 0) {
                selectedIds = new ArrayList<>();
                for (long id : idList) {
                    selectedIds.add(id);
                }
            }
        }
    }

    /**
     * Row title: the name of the notification's plot, or its id when the plot is not stored.
     */
    public String getPlotName(FieldNotification notification) {
        Plot plot = plotsById.get(notification.plotId);
        return plot != null ? plot.getName() : String.valueOf(notification.plotId);
    }

    /**
     * Row subtitle: the plague and the field that the notification is about.
     */
    public String getSubname(FieldNotification notification) {
        Plague plague = plaguesById.get(notification.plagueId);
        Field field = fieldsById.get(notification.fieldId);
        // Example: plague Aphid with field North gives "Aphid - North"; no plague gives " - North"
        // with the separator leading; no field gives "Aphid"; neither gives an empty string.
        return (plague != null ? plague.getName() : "") + (field != null ? " - " + field.getName() : "");
    }

    @Override
    public void onSelect() {
        FieldNotification selected = null;
        // A selectedPosition of -1 means no row is picked, in which case nothing happens and the
        // screen stays open.
        if (selectedPosition > -1) {
            selected = adapter.getItem(selectedPosition);
        }

        if (selected != null) {
            Intent result = new Intent();
            // Only the plot id is returned; finishWithResult adds the status flag when needed
            // before finish closes the screen.
            result.putExtra("map_plot_id", selected.plotId);
            finishWithResult(Activity.RESULT_OK, result);
            finish();
        }
    }

}
