/*
 * Activity that shows a plot's plagues as a grid of measure buttons plus an optional wide
 * phenology button, opens a measurement form for each, and finalizes the plot. loadPlot resets the
 * shared lists, reads the plot, takes its plagues from the plot's own list or else from its crop's
 * list, marks the plagues that already have measurements and fills the header. refreshView
 * rebuilds every button from the index-aligned lists buttonPlagueIds and plagueNames, together
 * with measuredPlagueIds and hiddenPlagueIds. Finalizing may first fill the unmeasured plagues
 * with default measurements through createMeasurement, then marks the plot and either finishes or,
 * a second later, loads the next id queued in plotIds. Hooks such as isHidden,
 * supportsNotProspected and showsNotificationIndicators return fixed defaults here that an
 * overriding class can change. The outcome reaches the caller as extras written by
 * setMeasureResult.
 */
package com.sylerio.plaguemanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogTextStyler;
import app.ui.CancelCallbackListener;
import app.ui.LocationTracker;
import app.ui.MeasureHandler;
import app.ui.MeasureRetryHandler;
import app.ui.MeasureLaunchClickListener;
import app.ui.MeasureLaunchListener;
import app.ui.MeasureSelectorRefreshHandler;
import app.ui.MeasureSelectorReloadHandler;
import app.ui.NoOpMeasureSelectorHandler;
import app.ui.NoOpDialogClickListener;
import app.ui.HtmlToastClickListener;
import app.ui.LinkHeaderLayoutListener;
import app.ui.MeasureToggleClickListener;
import app.ui.DialogUtils;
import app.ui.UncheckOnClickListener;
import app.ui.UncheckOnCancelListener;
import app.ui.CancelCallbackClickListener;
import app.ui.ConfirmDialogShowListener;
import app.ui.DismissClickListener;
import app.ui.MeasureSelectorCheckHandler;
import app.ui.NoOpHandler2;

import com.sylerio.plaguemanagement.activity.BaseLocationActivity;
import html.lists.ListTagHandler;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MeasureSelectorBase extends BaseLocationActivity {

    /**
     * When checked and confirmed, unmeasured forms are filled with fillUnmeasuredValue.
     * updateHeader unchecks it on every plot load, and refreshView disables it once every visible
     * plague button has a measurement.
     */
    public CheckBox fillUnmeasuredCheck;
    public View fillUnmeasuredCaption;
    /**
     * Read from an integer resource in onCreate. It appears in the caption and dialog texts, and
     * createMeasurement writes it into Long and Double fields and vector slots when no value list
     * gives a value.
     */
    public int fillUnmeasuredValue = 0;

    public LinearLayout finalizeButton;
    public ScrollView scrollView;
    public ProgressDialog loadingDialog;
    /**
     * Non-null only when the activity starts with a "plotIdList" extra. The head of the list is
     * always the plot on screen; finalizeMeasurement removes the head after each finalized plot,
     * and its non-null state also makes setMeasureResult add "next_control_point".
     */
    public List<Long> plotIds = null;
    /**
     * Only ids of plots that were not yet at measured state 1 when finalized in this session are
     * collected here; setMeasureResult sends them as a long array.
     */
    public List<Long> measuredPlotIds = null;
    /**
     * Set at the end of updateHeader to whether the plot had anything measured or not prospected
     * when loaded. setMeasureResult reports "control_point_measure_removed" only when this is true
     * and no plague is measured any more.
     */
    public boolean measurementRemoved;
    public MenuItem unableToMeasureMenuItem;

    /**
     * Guards the one-time caption setup in refreshView, so the caption text is formatted only on
     * the first refresh of the activity.
     */
    public boolean captionShown = false;

    public Crop crop;
    public boolean locationRequested = false;
    /**
     * resumeHandled and pausedBefore drive onResume: the first resume requests the location
     * permission, and the permission callbacks set both flags so later resumes take the permission
     * re-check branch.
     */
    public boolean resumeHandled = false;
    public boolean pausedBefore = false;
    public Plot plot;
    /**
     * Id of the first plague whose name matches a phenologic state name. It gets the separate wide
     * button rather than a grid button, and stays null when no plague matches.
     */
    public Long phenologicStateId;
    public List<String> phenologicStateNames;
    public String phenologicStateName;
    public ArrayList<Plague> plagues;
    /**
     * Every accepted plague id of the loaded plot, including the phenologic one; addPlotPlagues
     * uses it to skip a plague listed twice.
     */
    public ArrayList<Long> plagueIds;
    /**
     * Plague ids that already have a local measurement; filled by loadPlot, validatePlagues and
     * onActivityResult and read by every completeness check.
     */
    public ArrayList<Long> measuredPlagueIds;
    public ArrayList<Long> hiddenPlagueIds;
    /**
     * Index-aligned with plagueNames: refreshView reads both with the same index, so any change to
     * one must be mirrored in the other. Hidden plagues are included here too.
     */
    public ArrayList<Long> buttonPlagueIds;
    public ArrayList<String> plagueNames;
    /**
     * Rebuilt by every refreshView in grid order, one inflated view per entry of buttonPlagueIds,
     * even for hidden ones; each view's tag is its plague id.
     */
    public ArrayList<View> buttonViews;
    /**
     * Read from a boolean resource in onCreate. When true, a plague with no enabled fields for
     * this plot gets no button at all.
     */
    public boolean checkPlagueFieldCount = false;
    /**
     * Its tag holds the toolbar, set in onCreate, so scrollToFirstUnmeasured can subtract both
     * heights from the scroll target.
     */
    public View headerView;

    /**
     * yesValues and noValue are read lazily from resources by isBooleanValueList and
     * indexOfNoValue and then kept for later calls.
     */
    public String[] yesValues;
    public String noValue;

    public Toast toast;

    public boolean hiddenPlaguesDisplayed = false;

    /**
     * Plague id mapped to true when that plague has a field notification. It exists only when
     * showsNotificationIndicators returns true, and refreshView treats a missing key as false.
     */
    public HashMap<Long, Boolean> notificationMap;

    public boolean hasLastMeasured = false;

    public boolean fieldNotificationsChanged = false;
    /**
     * Holds the pending delayed switch to the next plot, so onDestroy can cancel it; the runnable
     * sets it back to null when it finishes.
     */
    public Handler nextPlotHandler;

    /**
     * Loads the selected plot.
     *
     * @param plotId Plot ID
     * @return False if the plot could not be found
     */
    public boolean loadPlot(String plotId) {
        // These shared sets are passed to every query below; the where clauses are built by
        // concatenating the numeric ids into the text.
        ObjectSet cropSet = ApplicationBase.getDataContext().cropSet;
        ObjectSet cropPlagueSet = ApplicationBase.getDataContext().cropPlagueSet;
        ObjectSet plotPlagueSet = ApplicationBase.getDataContext().plotPlagueSet;
        ObjectSet measurementSet = ApplicationBase.getDataContext().measurementSet;

        try {
            // Clears the lists of any previously loaded plot, which matters in multi-plot mode
            // where this method runs again for each plot, and sets plot to null before the lookup.
            resetState();

            // A null id leaves plot null and the method returns false. A non-numeric id makes
            // Long.parseLong throw NumberFormatException, which this method does not catch;
            // onCreate's general catch handles it there.
            findPlot(plotId);
            if (plot == null)
                return false;

            List<Entity> pList = new Select().from(Crop.class).where("swofi_id = " +
                    plot.getCropId()).execute(cropSet);
            if (pList != null && pList.size() > 0)
                crop = (Crop) pList.get(0);

            // The plot's own plague list takes precedence, and the crop's list is used only when
            // the plot has none. Both are read in sort_order and then passed through sortPlagues,
            // which moves hidden plagues to the end.
            List<Entity> pPlagueList = new Select().from(PlotPlague.class).where(
                    "plot_id = " + plot.getId()).orderBy("sort_order ASC").execute(plotPlagueSet);
            if (pPlagueList != null && pPlagueList.size() > 0) {
                addPlotPlagues(pPlagueList);
            } else {
                pPlagueList = new Select().from(CropPlague.class).where("crop_id = " +
                        plot.getCropId()).orderBy("sort_order ASC").execute(cropPlagueSet);
                if (pPlagueList != null && pPlagueList.size() > 0)
                    addCropPlagues(pPlagueList);
            }

            // This local list shadows the field of the same name: it holds the grid plagues plus
            // the phenologic one, so both are checked for existing measurements.
            List<Long> plagueIds = new ArrayList<>();
            if (buttonPlagueIds != null && buttonPlagueIds.size() > 0)
                plagueIds.addAll(buttonPlagueIds);
            if (phenologicStateId != null)
                plagueIds.add(phenologicStateId);
            String measurementComments = null;
            for (Long plagueId : plagueIds) {
                try {
                    // Any row with a negative swofi_id for this plot and plague marks the plague
                    // as measured. The plot comments are copied from the first such measurement
                    // found, following the order of the list.
                    List<Entity> mList = new Select().from(Measurement.class).where(
                            "swofi_id < 0 AND swofi_plot_id = " + plot.getId() +
                                    " AND plague = " + plagueId).execute(measurementSet);
                    if (mList != null && mList.size() > 0) {
                        measuredPlagueIds.add(plagueId);
                        if (measurementComments == null) {
                            Measurement measurement = ((Measurement) mList.get(0));
                            if (measurement != null) {
                                measurementComments = measurement.getPlotComments();
                            }
                        }
                    }
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            }

            // When a local measurement carries comments that differ from the plot's, the plot
            // takes them and is persisted through updatePlot, which also sets its status to 2.
            if (supportsPointComments()) {
                if (measurementComments != null && (plot.elementComments == null ||
                        !plot.elementComments.equals(measurementComments))) {
                    plot.elementComments = measurementComments;
                    updatePlot();
                }
            }

            // If a hidden plague already has a measurement, hidden plagues are shown for the whole
            // plot, so a measured button is never concealed.
            if (!hiddenPlaguesDisplayed && hiddenPlagueIds != null) {
                for (Long hiddenId : hiddenPlagueIds) {
                    if (measuredPlagueIds.contains(hiddenId)) {
                        hiddenPlaguesDisplayed = true;
                        break;
                    }
                }
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(String.format(getString(R.string.act_label_select_measure),
                    plot.getName()));
        }

        String cropText = "-";
        if (crop != null)
            cropText = crop.getName();

        String title = String.format(getString(R.string.select_measurement), cropText);

        String sigpacCode = null;
        if (plot != null)
            sigpacCode = plot.getPacCode();
        String measurementTimeString = null;
        try {
            if (plot != null) {
                // Only measurements with a positive swofi_id count here. The list is sorted by
                // ascending date, so the last element is the newest one.
                List<Entity> mList = new Select().from(Measurement.class).where(
                        "swofi_id > 0 AND swofi_plot_id = " + plot.getId()).orderBy(
                                "date ASC").execute(measurementSet);
                if (mList != null && mList.size() > 0) {
                    Measurement lastMeasurement = (Measurement) mList.get(mList.size() - 1);
                    Date date = lastMeasurement.getDate();

                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    // Calendar.MONTH is zero-based, hence the +1. The hour is not padded while
                    // minutes and seconds are: hour 9, minute 7 and second 3 end as " 9:07:03".
                    measurementTimeString = "" + c.get(Calendar.DAY_OF_MONTH) + "/" +
                            (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR) + " " +
                            c.get(Calendar.HOUR_OF_DAY);
                    int minutes = c.get(Calendar.MINUTE);
                    measurementTimeString += ":" + (minutes < 10 ? "0" : "") + minutes;
                    int seconds = c.get(Calendar.SECOND);
                    measurementTimeString += ":" + (seconds < 10 ? "0" : "") + seconds;

                }
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        // Header
        updateHeader(title, sigpacCode, measurementTimeString);

        return true;
    }

    /**
     * Moves hidden plagues to the end, then fills the shared lists. Unlike addCropPlagues, this
     * skips a plague whose id was already added from an earlier entry.
     */
    public void addPlotPlagues(List<Entity> list) {
        List<Entity> sortedList = sortPlagues(list);
        for (Entity entity : sortedList) {
            PlotPlague plotPlague = (PlotPlague) entity;
            Plague currentPlague = plotPlague.getPlague();
            if (plagueIds.contains(currentPlague.getId()))
                continue;
            // With checkPlagueFieldCount set, getPlagueFields decides whether the plague has any
            // field enabled for this plot; an empty or null result drops the plague entirely, so
            // it is not in plagues or plagueIds either.
            if (checkPlagueFieldCount) {
                List<Field> enabledFields = getPlagueFields(currentPlague);
                if (enabledFields == null || enabledFields.isEmpty())
                    continue;
            }
            plagues.add(currentPlague);
            plagueIds.add(currentPlague.getId());
            if (isHidden(currentPlague))
                hiddenPlagueIds.add(currentPlague.getId());
            // Only the first plague whose name matches a phenologic state name becomes the wide
            // phenology button; any later match is treated as an ordinary grid plague. With two
            // such plagues A then B, A gets phenologicStateId and B gets a grid button.
            if (isPhenologicPlague(currentPlague.getName())) {
                if (phenologicStateName == null || phenologicStateName.isEmpty()) {
                    phenologicStateName = currentPlague.getName();
                    phenologicStateId = currentPlague.getId();
                } else {
                    plagueNames.add(currentPlague.getName());
                    buttonPlagueIds.add(currentPlague.getId());
                }
            } else {
                plagueNames.add(currentPlague.getName());
                buttonPlagueIds.add(currentPlague.getId());
            }
            // Called once per accepted plague after all lists are updated; the hook is empty here.
            onPlagueAdded(currentPlague);
        }
    }

    /**
     * Same filling rules as addPlotPlagues, but read from the crop's list and without the
     * duplicate-id check.
     */
    public void addCropPlagues(List<Entity> list) {
        List<Entity> sortedList = sortPlagues(list);
        for (Entity entity : sortedList) {
            CropPlague cropPlague = (CropPlague) entity;
            Plague currentPlague = cropPlague.getPlague();
            if (checkPlagueFieldCount) {
                List<Field> enabledFields = getPlagueFields(currentPlague);
                if (enabledFields == null || enabledFields.isEmpty())
                    continue;
            }
            plagues.add(currentPlague);
            plagueIds.add(currentPlague.getId());
            if (isHidden(currentPlague))
                hiddenPlagueIds.add(currentPlague.getId());
            if (isPhenologicPlague(currentPlague.getName())) {
                if (phenologicStateName == null || phenologicStateName.isEmpty()) {
                    phenologicStateName = currentPlague.getName();
                    phenologicStateId = currentPlague.getId();
                } else {
                    plagueNames.add(currentPlague.getName());
                    buttonPlagueIds.add(currentPlague.getId());
                }
            } else {
                plagueNames.add(currentPlague.getName());
                buttonPlagueIds.add(currentPlague.getId());
            }
            onPlagueAdded(currentPlague);
        }
    }

    /**
     * Moves the hidden plagues to the end of the list.
     */
    public List<Entity> sortPlagues(List<Entity> list) {
        // Returns null for a null input. The split is stable within each group: [A, H1, B, H2]
        // with H1 and H2 hidden becomes [A, B, H1, H2]. Because isHidden always returns false
        // here, the order stays unchanged unless isHidden is overridden.
        List<Entity> sortedList = null;
        if (list != null) {
            sortedList = new ArrayList<Entity>();
            List<Entity> hiddenList = new ArrayList<Entity>();
            for (Entity entity : list) {
                boolean hidden = false;
                // && binds tighter than ||, so each instanceof test pairs with its own cast and
                // only PlotPlague or CropPlague entries can be hidden.
                if (entity instanceof PlotPlague &&
                        isHidden(((PlotPlague) entity).getPlague()) ||
                        entity instanceof CropPlague &&
                        isHidden(((CropPlague) entity).getPlague())) {
                    hidden = true;
                }
                if (hidden)
                    hiddenList.add(entity);
                else
                    sortedList.add(entity);
            }
            if (!hiddenList.isEmpty())
                sortedList.addAll(hiddenList);
        }
        return sortedList;
    }

    /**
     * Hook used by sortPlagues and the add methods; no plague is hidden unless this is overridden.
     */
    public boolean isHidden(Plague p) {
        return false;
    }

    public void updateHeader(String title, String sigpacCode, String measurementTimeString) {
        // The check is reset on every plot load, and the caption's enabled state follows the
        // check's current enabled state.
        if (fillUnmeasuredCheck != null) {
            fillUnmeasuredCheck.setChecked(false);
            if (fillUnmeasuredCaption != null)
                fillUnmeasuredCaption.setEnabled(fillUnmeasuredCheck.isEnabled());
        }

        final TextView subtitle = (TextView) findViewById(R.id.select_measurement_header_subtitle);
        if(subtitle != null)
            subtitle.setText(title);

        View sigpacContainer = findViewById(R.id.select_measurement_sigpac_container);
        if(sigpacContainer != null)
            sigpacContainer.setVisibility(View.VISIBLE);

        TextView pacCodeText = (TextView) findViewById(R.id.select_measurement_sigpac_code);
        if (pacCodeText != null && sigpacCode != null)
            pacCodeText.setText(sigpacCode);

        TextView lastMeasuredView = (TextView) findViewById(
                R.id.select_measurement_last_measured_value);
        // hasLastMeasured becomes true only when the view exists and a time string was given;
        // otherwise the view shows the no_value string. The assignment inside setText changes only
        // the local parameter.
        if (lastMeasuredView != null && measurementTimeString != null) {
            hasLastMeasured = true;
            lastMeasuredView.setText(measurementTimeString);
        } else {
            hasLastMeasured = false;
            if (lastMeasuredView != null)
                lastMeasuredView.setText(measurementTimeString = getString(R.string.no_value));
        }

        String description = null;
        if (plot != null && plot.description != null && !plot.description.isEmpty())
            description = plot.description;

        View descriptionContainer = findViewById(R.id.select_measurement_description_container);
        TextView descriptionContentView = (TextView) findViewById(
                R.id.select_measurement_description_value);
        if (descriptionContainer != null && descriptionContentView != null &&
                description != null) {
            descriptionContainer.setVisibility(View.VISIBLE);
            // The description is treated as HTML and rendered with a resource image getter and a
            // list tag handler. The raw HTML is kept as the view's tag next to the rendered text,
            // for the click listener that receives this activity.
            Spanned content = Html.fromHtml(description,
                    new DialogUtils.ResourceImageGetter(this), new ListTagHandler());
            descriptionContentView.setText(content);
            descriptionContentView.setTag(description);
            descriptionContentView.setOnClickListener(new HtmlToastClickListener(this));
            descriptionContentView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new LinkHeaderLayoutListener(this, descriptionContentView));
        }

        // The menu title follows the plot's unable state; updateUnableMenuTitle does nothing until
        // the options menu has been created.
        updateUnableMenuTitle(plot != null && plot.unableToMeasure);
        refreshView();
        // Computed after refreshView from the state at load time: true when the plot is at
        // measured state 1, any plague is measured, or any plague is not prospected.
        measurementRemoved = (plot != null && plot.getMeasured() == 1) ||
                (measuredPlagueIds != null && !measuredPlagueIds.isEmpty())
                || (plot != null && plot.getNotProspectedPlagueListCount() > 0);
    }

    public void onPlagueAdded(Plague e) {
    }

    /**
     * Creates default measurements for the plagues that haven't been measured yet.
     */
    public boolean validatePlagues(boolean hiddenPlaguesIncluded,
            boolean displayDialog) {
        // Collects the plagues that still need a default measurement: grid and phenology plagues,
        // minus hidden ones unless they are shown or included, minus not-prospected and already
        // measured ones. The not-prospected list is removed here whether or not
        // supportsNotProspected returns true.
        List<Long> plagueIds = new ArrayList<>();
        if (buttonPlagueIds != null && buttonPlagueIds.size() > 0) {
            plagueIds.addAll(buttonPlagueIds);
        }
        if (phenologicStateId != null)
            plagueIds.add(phenologicStateId);
        if (!hiddenPlaguesDisplayed && !hiddenPlaguesIncluded && hiddenPlagueIds != null &&
                !hiddenPlagueIds.isEmpty()) {
            plagueIds.removeAll(hiddenPlagueIds);
        }
        if (plot.getNotProspectedPlagueList() != null &&
                !plot.getNotProspectedPlagueList().isEmpty())
            plagueIds.removeAll(plot.getNotProspectedPlagueList());
        if (measuredPlagueIds != null)
            plagueIds.removeAll(measuredPlagueIds);

        String missingPlagueNames = "";

        // Without an available location nothing is created and the method returns false.
        if (ApplicationBase.checkLocationAvailable(this)) {
            if (plagues != null && plagues.size() > 0) {
                for (Plague p : plagues) {
                    if (plagueIds.contains(p.getId())) {
                        // createNotMeasurable is the inverse of hiddenPlaguesIncluded. From
                        // finalizeMeasurement, which includes hidden plagues, field types are not
                        // checked. Otherwise a plague with a non-yes/no value-list field returns 0
                        // and is simply left unmeasured. A result of -1 adds a line to the error
                        // list and 1 marks the plague measured.
                        int saved = createMeasurement(p, !hiddenPlaguesIncluded);
                        if (saved == -1) {
                            if (p.getName() != null && !p.getName().isEmpty()) {
                                // Each failed plague adds a "\n - name" line, appended after the
                                // alert message.
                                missingPlagueNames += "\n - " +
                                        (!p.getName().isEmpty() ? p.getName() :
                                        getString(R.string.alert_fill_plague_no_name_caption));
                            }
                        } else if (saved == 1) {
                            measuredPlagueIds.add(p.getId());
                        }

                    }
                }
            }

            // Rebuilds the buttons so newly filled plagues show as done before any alert appears.
            refreshView();

            // Any listed failure makes the result false; the alert is shown only when
            // displayDialog is true.
            if (!missingPlagueNames.isEmpty()) {
                if (displayDialog)
                    DialogUtils.showAlert(this,
                            getString(R.string.alert_fill_plague_form_title),
                            getString(R.string.alert_fill_plague_msg) + missingPlagueNames);
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isNotProspected(Long pid) {
        // Always false unless supportsNotProspected is overridden; a null id is never not
        // prospected.
        if (!supportsNotProspected())
            return false;
        if (pid != null) {
            List<Long> dbList = plot.getNotProspectedPlagueList();
            if (dbList != null)
                return dbList.contains(pid);
        }
        return false;
    }

    public boolean supportsNotProspected() {
        return false;
    }

    public boolean supportsPointComments() {
        return true;
    }

    public void savePlotComments(String notes) {
        boolean ok = true;
        // ok is still true at this point, so the update runs only when the comment really changes:
        // null to text, text to null, or text to different text. Saving the same text does
        // nothing.
        if ((plot.elementComments == null && ok && notes != null) ||
                (plot.elementComments != null && ok && (notes == null || (plot.elementComments != null &&
                        !plot.elementComments.equals(notes))))) {

            String oldComments = null;
            if (plot.elementComments != null)
                oldComments = plot.elementComments;
            // The old value is kept so the in-memory plot can be restored if the database update
            // fails.
            plot.elementComments = notes;

            // Update DB
            try {
                updatePlot();
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                ok = false;
                plot.elementComments = oldComments;
            }
            if (ok) {
                ObjectSet<Measurement> measurementObjectSet = ApplicationBase.getDataContext()
                        .measurementSet;
                try {
                    // The shared measurement set is filled with this plot's local measurements,
                    // copied to a list, and then cleared before the copy is put back, so only
                    // these rows are saved. Every one of them takes the new comments, the current
                    // date and status 2.
                    measurementObjectSet.fill("(swofi_id < 0) AND (swofi_plot_id = "
                            + plot.getId() + ")", null, "swofi_id DESC");
                    List<Measurement> measurements = new ArrayList<>();
                    if (ApplicationBase.getDataContext().measurementSet != null)
                        measurements
                                .addAll(ApplicationBase.getDataContext().measurementSet);
                    if (!measurements.isEmpty()) {
                        Date now = new Date();
                        for (Measurement m : measurements) {
                            m.setPlotComments(notes);
                            m.setDate(now);
                            m.setStatus(2);
                        }
                        measurementObjectSet.clear();
                        measurementObjectSet.addAll(measurements);
                        measurementObjectSet.save();
                        measurementObjectSet.clear();
                    }
                    // Measured state -1 is the same value createMeasurement writes after saving a
                    // single measurement.
                    plot.setMeasured(-1);
                    refreshView();
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        // Any failure, in the plot update or in the measurement save, shows one long toast;
        // cancelToast first removes a toast still on screen.
        if (!ok) {
            String message = getString(R.string.error_setting_point_comments);
            cancelToast();
            toast = Toast.makeText(
                    ApplicationBase.getAppContext(),
                    message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Shows the box to save the current location notes.
     */
    public void showPointCommentDialog(View v) {
        // The parameter is not used. The dialog is prefilled with the current plot comments, and
        // the Delete button appears only when a comment exists.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
                DialogUtils.getAlertDialogThemeResource());
        alertDialog.setTitle(R.string.alert_dialog_title_point_comment);

        final EditText input = new EditText(MeasureSelectorBase.this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        input.setHint(R.string.input_point_comment_hint);
        input.setHintTextColor(getResources().getColor(
                R.color.input_hint_text_custom_dialog_color));
        input.setMinHeight((int) getResources().getDimension(
                R.dimen.min_edit_text_dialog_height));
        input.setTextColor(getResources().getColor(
                R.color.input_text_custom_dialog_color));

        boolean hasValue = false;
        if (plot != null && plot.elementComments != null) {
            hasValue = true;
            input.setText(plot.elementComments);
        }

        LinearLayout container = new LinearLayout(MeasureSelectorBase.this);
        container.setPadding((int) getResources().getDimension(
                R.dimen.custom_dialog_margin), 0, (int) getResources().getDimension(
                        R.dimen.custom_dialog_margin), 0);
        container.addView(input);
        alertDialog.setView(container);

        // Ok and Cancel Buttons
        alertDialog.setPositiveButton(R.string.alert_dialog_button_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // Saving runs only through OK, which the show listener keeps disabled for
                        // empty text; clearing a comment therefore goes through the Delete button,
                        // which passes null.
                        savePlotComments(input.getText().toString());
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        dialog.cancel();
                    }
                });

        if (hasValue) {
            alertDialog.setNeutralButton(R.string.delete_text,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            savePlotComments(null);
                        }
                    });

        }

        final AlertDialog dialog = alertDialog.create();

        // Dialog buttons exist only after show(), so the OK button is looked up and wired here.
        // Its first enabled state comes from the prefilled text: an existing comment enables it at
        // once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button okButton = dialog
                        .getButton(DialogInterface.BUTTON_POSITIVE);

                // Detect input change
                input.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable e) {
                        int newLength = e.length();
                        okButton.setEnabled(newLength > 0);
                    }
                });

                int dbTextLength = input.getText().length();
                okButton.setEnabled(dbTextLength > 0);
            }
        });

        dialog.show();

    }

    public void refreshView() {
        // The caption container is made visible and its text formatted with fillUnmeasuredValue
        // only on the first call for the activity.
        if (!captionShown) {
            View fillUnmeasuredCheckContainer =
                    findViewById(R.id.select_measurement_fill_unmeasured_check_container);
            if (fillUnmeasuredCheckContainer != null)
                fillUnmeasuredCheckContainer.setVisibility(View.VISIBLE);
            TextView fillUnmeasuredCaptionText =
                    (TextView) findViewById(R.id.select_measurement_fill_unmeasured_caption);
            if (fillUnmeasuredCaptionText != null)
                fillUnmeasuredCaptionText
                        .setText(String.format(
                                getString(R.string.select_measurement_fill_unmeasured_text),
                                fillUnmeasuredValue));
            captionShown = true;
        }
        if (fillUnmeasuredCheck != null) {
            // With every visible plague measured, the check and its caption are disabled.
            // Otherwise the check is unchecked first, so the following isChecked is false and both
            // end up enabled.
            if (allPlaguesMeasured()) {
                fillUnmeasuredCheck.setEnabled(false);
                if (fillUnmeasuredCaption != null)
                    fillUnmeasuredCaption.setEnabled(false);
            } else {
                fillUnmeasuredCheck.setChecked(false);
                fillUnmeasuredCheck.setEnabled(!fillUnmeasuredCheck.isChecked());
                if (fillUnmeasuredCaption != null)
                    fillUnmeasuredCaption.setEnabled(!fillUnmeasuredCheck.isChecked());
            }
        }

        // The notification map is rebuilt from the database on every refresh, so it follows
        // changes made in other screens.
        if (showsNotificationIndicators() && notificationMap != null) {
            List<FieldNotification> fieldNotifications =
                    ApplicationBase.getDataContext().getFieldNotifications(plot.getId());
            notificationMap.clear();
            for (FieldNotification fn : fieldNotifications)
                notificationMap.put(fn.plagueId, true);
        }

        // getDimension returns pixels, so dividing by density gives dp, truncated to int. Example:
        // 1080 px at density 2.75 is about 392.7 dp; an 80 dp button with 8 dp margins takes 96
        // dp, and round(4.09) gives 4 buttons per row.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double deviceDpWidth = metrics.widthPixels / metrics.density;
        int buttonWidthDp = (int)
                (getResources().getDimension(R.dimen.measurement_button_width) / metrics.density);
        int buttonMarginDp = (int)
                (getResources().getDimension(R.dimen.measurement_button_margin) / metrics.density);
        int plaguesPerRow = 0;
        int plaguesPerColumn = 0;
        int plaguesCount = buttonPlagueIds.size();
        boolean finished = false;

        plaguesPerRow = (int) Math.round(deviceDpWidth / (buttonWidthDp + buttonMarginDp * 2));
        // Keeps the division below valid when the screen is narrower than about half a button.
        if (plaguesPerRow == 0)
            plaguesPerRow = 1;
        // Continuing the example, 10 plagues over 4 per row gives 2.5, and ceil makes 3 rows. With
        // no plagues the row count is 0 and the loop below never runs.
        double rows = (double) plaguesCount / (double) plaguesPerRow;
        plaguesPerColumn = (int) Math.ceil(rows);
        if (rows - (double) plaguesPerColumn > 0)
            plaguesPerColumn++;

        TableRow tr;
        LayoutInflater inflater;
        View v;
        ImageButton b;
        TextView txt;
        TableLayout container;

        container = (TableLayout) findViewById(R.id.select_measurement_button_container);
        // The grid is torn down and rebuilt on every call, so nothing outside this method may keep
        // references to old button views; buttonViews is refilled in the same order.
        container.removeAllViews();

        if (buttonViews != null)
            buttonViews.clear();
        else
            buttonViews = new ArrayList<View>();

        boolean hidden = hiddenPlaguesDisplayed;
        boolean notifications = showsNotificationIndicators();

        // finished stops both loops once the last index is placed, so the last row may be partial:
        // with 10 plagues and 4 per row, the third row holds only indices 8 and 9.
        for (int i = 0; (i < plaguesPerColumn && !finished); i++) {
            tr = new TableRow(this);

            int hiddenChildren = 0;
            for (int j = 0; j < plaguesPerRow && !finished; j++) {

                int index = i * plaguesPerRow + j;
                Long pid = buttonPlagueIds.get(index);
                Long plotId = plot.getId();

                inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.measure_selector_button, null);
                b = (ImageButton) v.findViewById(R.id.button_container_button);
                b.setTag(R.id.plague_id, pid);
                b.setTag(R.id.plot_id, plotId);
                // Icon priority is not prospected first, then done, then pending, so a plague both
                // measured and not prospected shows the not-prospected icon.
                boolean done = measuredPlagueIds.contains(pid);
                int imageRes = 0;
                if (isNotProspected(pid))
                    imageRes = R.drawable.ic_plague_not_prospected_btn;
                else if (!done)
                    imageRes = R.drawable.ic_plague_btn;
                else
                    imageRes = R.drawable.ic_plague_done_btn;
                b.setImageResource(imageRes);

                // Hidden plagues are still inflated and added with their button and name set to
                // GONE, so buttonViews keeps one entry per id for scrollToFirstUnmeasured to find.
                boolean manageVisibility = true;
                if (manageVisibility && hiddenPlagueIds.contains(pid) && !hidden)
                    manageVisibility = false;
                if (!manageVisibility)
                    hiddenChildren++;
                b.setVisibility(manageVisibility ? View.VISIBLE : View.GONE);

                if (notifications) {
                    ImageView indicator = (ImageView) v
                            .findViewById(R.id.button_container_notification_indicator);
                    // A plague without an entry in the map shows no indicator.
                    Boolean hasNotifications = notificationMap.get(pid);
                    if (hasNotifications == null)
                        hasNotifications = false;
                    indicator.setVisibility(hasNotifications ? View.VISIBLE : View.GONE);
                }

                txt = (TextView) v.findViewById(R.id.button_container_text);
                txt.setText(plagueNames.get(index));
                txt.setTag(R.id.plague_id, pid);
                txt.setVisibility(manageVisibility ? View.VISIBLE : View.GONE);

                // The plague id in the view's tag is what scrollToFirstUnmeasured compares
                // against.
                v.setTag(buttonPlagueIds.get(index));
                buttonViews.add(v);

                tr.addView(v);

                b.setClickable(true);
                b.setOnClickListener(new MeasureLaunchClickListener(this));

                finished = (index == plaguesCount - 1);
            }

            // A row whose children are all hidden is itself hidden, so it leaves no empty space in
            // the table.
            if(tr.getChildCount() == hiddenChildren)
                tr.setVisibility(View.GONE);

            container.addView(tr);
        }

        // The wide button is inflated even when there is no phenologic plague and is then dropped.
        // contains(null) is false, so that case gets the pending icon.
        inflater = getLayoutInflater();
        v = inflater.inflate(R.layout.measure_selector_wide_button, null);
        b = (ImageButton) v.findViewById(R.id.button_container_button);
        b.setImageResource(measuredPlagueIds.contains(phenologicStateId) ?
                R.drawable.ic_phenology_done_btn : R.drawable.ic_phenology_btn);

        ViewGroup phenologyContainer = (ViewGroup) findViewById(R.id.phenologic_state_button_container);
        phenologyContainer.removeAllViews();

        // The phenology button carries the same plague and plot tags as the grid buttons but uses
        // a different click listener class.
        if (phenologicStateId != null) {
            phenologyContainer.setVisibility(View.VISIBLE);
            txt = (TextView) v.findViewById(R.id.button_container_text);
            txt.setText(phenologicStateName);
            phenologyContainer.addView(v);
            b.setTag(R.id.plague_id, phenologicStateId);
            b.setTag(R.id.plot_id, plot.getId());

            b.setClickable(true);
            b.setOnClickListener(new MeasureLaunchListener(this));
        } else
            phenologyContainer.setVisibility(View.GONE);

        // With neither grid plagues nor a phenologic plague, the empty message replaces the
        // fill-unmeasured controls.
        if (buttonPlagueIds.size() == 0 && phenologicStateId == null) {
            findViewById(R.id.select_measurement_no_plagues_message).setVisibility(View.VISIBLE);
            findViewById(R.id.select_measurement_fill_unmeasured_check).setVisibility(View.GONE);
            findViewById(R.id.select_measurement_fill_unmeasured_caption).setVisibility(View.GONE);
        } else {
            findViewById(R.id.select_measurement_no_plagues_message).setVisibility(View.GONE);
            findViewById(R.id.select_measurement_fill_unmeasured_check).setVisibility(View.VISIBLE);
            findViewById(R.id.select_measurement_fill_unmeasured_caption).setVisibility(
                    View.VISIBLE);
        }

        // The label reads "measure next plot" only when more plots are queued and the current plot
        // is at measured state 1. Enabling is applied in order: disabled when measured, disabled
        // when there is nothing to measure, then always enabled when more plots remain. A measured
        // plot with two queued ids ends enabled with the next-plot label.
        if (finalizeButton != null) {
            boolean hasNext = plotIds != null && !plotIds.isEmpty();
            boolean hasMeasurement = plot != null && plot.getMeasured() == 1;
            int textRes = hasNext && hasMeasurement ? R.string.button_measure_next_plot :
                    R.string.button_finalize;
            TextView textView = (TextView) finalizeButton.getTag(R.id.select_measurement_finalize_button_text);
            if (textView != null)
                textView.setText(textRes);
            finalizeButton.setEnabled(!hasMeasurement);
            if (buttonPlagueIds.size() == 0 && phenologicStateId == null)
                finalizeButton.setEnabled(false);
            if (hasNext)
                finalizeButton.setEnabled(true);
        }
    }

    public void finalizeMeasurement() {
        boolean done = false;
        // Captured before any change, so the delayed runnable can tell whether this plot was newly
        // finalized and belongs in measuredPlotIds.
        final boolean measured = plot.getMeasured() == 1;
        if (plot.getMeasured() != 1) {
            // Short-circuit: validatePlagues runs only while some hidden plague is unmeasured
            // (containsAll is true for an empty hidden list). It then fills every pending plague,
            // hidden ones included, without its own dialog; on failure a toast explains and the
            // view scrolls to the first hidden plague.
            if (!measuredPlagueIds.containsAll(hiddenPlagueIds) && !validatePlagues(true, false)) {
                cancelToast();
                toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.error_fill_unmeasured_hidden_plagues), Toast.LENGTH_LONG);
                toast.show();
                scrollToFirstUnmeasured();
            } else {
                try {
                    // Measured state 1 and status 2 are set in memory first; done becomes true
                    // only after the update succeeds.
                    plot.setMeasured(1);
                    plot.setStatus(2);
                    new Update(Plot.class).set(plot).execute(
                            ApplicationBase.getDataContext().plotSet);
                    done = true;
                } catch (AdaFrameworkException e) {
                    cancelToast();
                    toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.finalize_measurement_error), Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                }
            }
        } else
            done = true;
        if (done) {
            // In multi-plot mode a loading dialog covers a one-second delay. The runnable then
            // removes the head id, records it when newly finalized, and either finishes with
            // RESULT_OK or loads the new head.
            if (plotIds != null && !plotIds.isEmpty()) {
                if (loadingDialog != null && !loadingDialog.isShowing())
                    loadingDialog.show();
                nextPlotHandler = new Handler();
                nextPlotHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (loadingDialog != null && loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        boolean addToList = !measured;
                        Long currentId = plotIds.remove(0);
                        if (addToList) {
                            if (measuredPlotIds == null)
                                measuredPlotIds = new ArrayList<Long>();
                            measuredPlotIds.add(currentId);
                        }
                        if (plotIds.isEmpty()) {
                            setMeasureResult(RESULT_OK);
                            finish();
                        } else {
                            // A failed load shows the id of the plot just finished, clears all
                            // state and blanks the header while the activity stays open.
                            if (!loadPlot("" + plotIds.get(0))) {
                                cancelToast();
                                toast = Toast.makeText(getApplicationContext(),
                                        String.format(getString(R.string.load_next_plot_error),
                                                " " + (currentId == null ? "null" : currentId)),
                                        Toast.LENGTH_LONG);
                                toast.show();
                                resetState();
                                updateHeader("", "", null);
                            }
                        }
                        // The handler reference is cleared after the run, so onDestroy finds
                        // nothing left to cancel.
                        nextPlotHandler.removeCallbacksAndMessages(null);
                        nextPlotHandler = null;
                    }
                }, 1000);
            } else {
                // Without queued plots, a finalized plot ends the activity immediately.
                setMeasureResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Every toast in this class is assigned to the toast field, so cancelling it first keeps only
     * one toast on screen.
     */
    public void cancelToast() {
        if (toast != null)
            toast.cancel();
    }

    public void scrollToFirstUnmeasured() {
        // Hidden plagues are revealed and the grid rebuilt before searching, so the target view is
        // visible and has a height.
        hiddenPlaguesDisplayed = true;
        refreshView();
        View firstImp = null;
        // The target is the first id in hiddenPlagueIds, matched against the plague id each button
        // view carries in its tag.
        if (hiddenPlagueIds != null && !hiddenPlagueIds.isEmpty()) {
            Long firstId = hiddenPlagueIds.get(0);
            if (firstId != null) {
                for (View v : buttonViews) {
                    if (((Long) v.getTag()).longValue() == firstId.longValue()) {
                        firstImp = v;
                        break;
                    }
                }
            }
        }

        if (firstImp != null && scrollView != null) {
            // The scroll offset is the header height plus the toolbar's height, taken from the
            // header's tag.
            int diff = 0;
            if (headerView != null) {
                diff = headerView.getHeight();
                Toolbar toolbar = (Toolbar) headerView.getTag();
                if (toolbar != null)
                    diff += toolbar.getHeight();
            }
            DialogUtils.scrollToView(scrollView, firstImp, diff);
        }
    }

    /**
     * Clears the data of the loaded plot.
     */
    public void resetState() {
        // Each list is cleared when it exists and created otherwise, so after this call all of
        // them are non-null and empty. plot and crop become null, so findPlot must run before
        // anything reads plot again.
        if (plagues != null)
            plagues.clear();
        else
            plagues = new ArrayList<Plague>();
        if (plagueIds != null)
            plagueIds.clear();
        else
            plagueIds = new ArrayList<Long>();
        if (measuredPlagueIds != null)
            measuredPlagueIds.clear();
        else
            measuredPlagueIds = new ArrayList<Long>();

        hiddenPlaguesDisplayed = false;
        if (hiddenPlagueIds != null)
            hiddenPlagueIds.clear();
        else
            hiddenPlagueIds = new ArrayList<Long>();

        // The notification map is touched only when indicators are shown; otherwise it stays as it
        // is, possibly null.
        if (showsNotificationIndicators()) {
            if (notificationMap != null)
                notificationMap.clear();
            else
                notificationMap = new HashMap<Long, Boolean>();
        }

        if (plagueNames != null)
            plagueNames.clear();
        else
            plagueNames = new ArrayList<String>();
        if (buttonPlagueIds != null)
            buttonPlagueIds.clear();
        else
            buttonPlagueIds = new ArrayList<Long>();

        phenologicStateId = null;
        phenologicStateName = null;
        plot = null;
        crop = null;
        hasLastMeasured = false;
        measurementRemoved = false;
    }

    public void findPlot(String plotId) {
        // The id is trimmed and parsed as a long; a null id, or no matching row, leaves plot null.
        List<Entity> pList = plotId != null ?
                new Select().from(Plot.class).where(
                        "swofi_id = " + Long.parseLong(plotId.trim())).execute(
                                ApplicationBase.getDataContext()
                                .plotSet) : null;
        plot = (Plot) (pList != null && !pList.isEmpty() ? pList.get(0) : null);
    }

    /**
     * Creates a measurement for the indicated plague filled with default values.
     *
     * @param p Plague
     * @param createNotMeasurable True to require that all the plague fields are acceptable.
     * @return 0 if not saved because a field isn't acceptable.
     *         -1 if an error happened.
     *         1 if saved;
     */
    public int createMeasurement(Plague p, boolean createNotMeasurable) {
        // Returns 0 before anything is written, but the sequence id has already been consumed at
        // that point.
        int savedValue = 0;
        try {
            Measurement measurement = new Measurement();
            // The stored sequence value is decreased by one for every measurement: a value of -5
            // gives this measurement -5 and leaves -6 for the next call.
            Long id = ApplicationBase.getDataContext().getSequenceId();
            Long nextId = id - 1;
            measurement.setId(id);
            ApplicationBase.getDataContext().setSequenceId(nextId);
            measurement.setPlot(plot.getId());
            measurement.setCrop(plot.getCropId());
            measurement.setDate(new Date());
            measurement.setPlague(p.getId());

            Location loc = ApplicationBase.getCurrentLocation();
            Point newLocation = null;
            if (loc != null) {
                newLocation = new Point();
                // Coordinates are stored as longitude then latitude. Without a current location
                // the measurement gets no location.
                newLocation
                        .setCoordinates(new double[] { loc.getLongitude(), loc.getLatitude() });
            }
            if (newLocation != null)
                measurement.setLocation(newLocation);

            List<Measure> measures = new ArrayList<Measure>();
            List<Field> enabledPlagueFields = getPlagueFields(p);
            List<String> valueListValues;

            // With createNotMeasurable false this check always passes; with true, any enabled
            // field whose value list is not a yes/no list makes the method return 0.
            if (!allFieldsAcceptable(p, enabledPlagueFields, createNotMeasurable)) {
                savedValue = 0;
            } else {
                boolean error = false;
                for (Field f : enabledPlagueFields) {
                    // Observation and plot-comment fields get no Measure row at all.
                    if ((!isObservationsField(f) && !isPlotCommentsField(f))) {
                        Field.FieldType type = f.getFieldType();
                        String stringValue = null;
                        Measure measure = new Measure();
                        measure.setFieldId(f.getId());
                        measure.setMeasurementId(measurement.getId());
                        Integer vectorLength = f.getVectorLength();
                        // A field with a positive vector length gets one string of that many slots
                        // joined by the separator: length 3 on a Long field with
                        // fillUnmeasuredValue 0 gives "0", separator, "0", separator, "0". Boolean
                        // slots get "false" and String slots stay empty.
                        if (vectorLength != null && vectorLength.intValue() > 0) {
                            VectorMeasure vectorMeasure = new VectorMeasure();
                            for (int j = 0, length = vectorLength.intValue(); j < length; j++) {
                                if (stringValue == null)
                                    stringValue = "";
                                switch (type) {
                                case Boolean:
                                case BooleanVector:
                                    stringValue += false;
                                    break;
                                case Long:
                                case LongVector:
                                    stringValue += fillUnmeasuredValue;
                                    break;
                                case Double:
                                case DoubleVector:
                                    stringValue += fillUnmeasuredValue;
                                    break;
                                case String:
                                case StringVector:
                                    stringValue += "";
                                    break;
                                }
                                if (j < length - 1)
                                    stringValue += VectorMeasure.STRING_SEPARATOR;
                            }
                            if (stringValue != null) {
                                vectorMeasure.setVectorValue(stringValue);
                                // After the string value is set, the getter for the field's type
                                // is read and its result passed to the matching setter.
                                switch (type) {
                                case Boolean:
                                case BooleanVector:
                                    vectorMeasure.setVectorBooleanValues(vectorMeasure
                                            .getVectorBooleanValues());
                                    break;
                                case Long:
                                case LongVector:
                                    vectorMeasure.setVectorLongValues(vectorMeasure
                                            .getVectorLongValues());
                                    break;
                                case Double:
                                case DoubleVector:
                                    vectorMeasure.setVectorDoubleValues(vectorMeasure
                                            .getVectorDoubleValues());
                                    break;
                                case String:
                                case StringVector:
                                    vectorMeasure.setVectorStringValues(vectorMeasure
                                            .getVectorStringValues());
                                    break;
                                }
                                // The vector row is inserted before the Measure that refers to it.
                                new Insert().into(VectorMeasure.class).values(vectorMeasure)
                                        .execute(
                                        ApplicationBase.getDataContext().vectorMeasureSet);
                                measure.setVectorMeasure(vectorMeasure);
                            }
                        } else {
                            // Plain Boolean fields skip the value-list lookup and are stored as
                            // false below. For other scalar fields with a value list, the default
                            // index is 0, the first value.
                            if (type != Field.FieldType.Boolean) {
                                ValueList valueList = f.getValueList();
                                if (valueList != null) {
                                    valueListValues = getValueListValues(valueList);
                                    int index = 0;

                                    // For the phenologic plague's phenologic field, the value from
                                    // the newest synchronized measurement that is not marked not
                                    // measurable is reused, when it is still in the value list.
                                    if (isPhenologicPlague(p.getName()) && isPhenologicField(f)) {
                                        // Reuse the value of the last synchronized measurement
                                        ObjectSet<Measurement> measurementSet =
                                                ApplicationBase.getDataContext().measurementSet;
                                        // The shared set is cleared before and after the fill, so
                                        // it holds only this query's rows and nothing stays behind
                                        // for other users of the set.
                                        measurementSet.clear();
                                        measurementSet.fill("(plague = " +
                                                p.getId() + ") AND (swofi_plot_id = " +
                                                plot.getId() + ") AND (swofi_id > 0)",
                                                null, "date ASC");
                                        // The rows are copied first and filtered in the copy, so
                                        // the shared set is never changed while it is being
                                        // iterated.
                                        List<Measurement> measurementList = new ArrayList<
                                                Measurement>(ApplicationBase.getDataContext().measurementSet);
                                        for (Measurement m : ApplicationBase.getDataContext().measurementSet) {
                                            if (m.getNotMeasurable())
                                                measurementList.remove(m);
                                        }
                                        measurementSet.clear();

                                        if (!measurementList.isEmpty()) {
                                            List<Measure> pastMeasures = measurementList
                                                    .get(measurementList.size() - 1).getMeasures();
                                            stringValue = null;
                                            Measure m = null;
                                            if (pastMeasures != null) {
                                                for (Measure currentMeasure : pastMeasures) {
                                                    if (currentMeasure.getFieldId().equals(
                                                            f.getId())) {
                                                        m = currentMeasure;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (m != null && m.getStringMeasure() != null)
                                                stringValue = m.getStringMeasure().getStringValue();
                                            // A previous value missing from the current list gives
                                            // index -1, which is replaced by 0 below.
                                            if (stringValue != null)
                                                index = valueListValues.indexOf(stringValue);

                                        }
                                        measurementList.clear();
                                    }
                                    // A yes/no list always gets its "no" entry, even over an index
                                    // reused from a past phenology value; -1 falls back to the
                                    // first value. An empty list leaves stringValue as it was.
                                    if (!valueListValues.isEmpty()) {
                                        if (isBooleanValueList(valueList))
                                            index = indexOfNoValue(valueListValues);
                                        if (index < 0)
                                            index = 0;
                                        stringValue = valueListValues.get(index);
                                    }
                                }
                            }
                            // Double and Long parse the chosen value, or use fillUnmeasuredValue
                            // when there is none; Boolean is always false; every other type is
                            // stored as text, empty when there is no value. A non-numeric
                            // value-list entry on a numeric field ends the loop with the result
                            // -1.
                            try {
                                if (type == Field.FieldType.Double) {
                                    DoubleMeasure doubleMeasure = new DoubleMeasure();
                                    doubleMeasure.setDoubleValue(stringValue != null ? Double
                                            .parseDouble(stringValue) : Double
                                            .valueOf(fillUnmeasuredValue));
                                    new Insert().into(DoubleMeasure.class)
                                            .values(doubleMeasure)
                                            .execute(
                                            ApplicationBase.getDataContext()
                                                    .doubleMeasureSet);
                                    measure.setDoubleMeasure(doubleMeasure);
                                } else if (type == Field.FieldType.Long) {
                                    LongMeasure longMeasure = new LongMeasure();
                                    longMeasure.setLongValue(stringValue != null ? Long
                                            .parseLong(stringValue) : Long.valueOf(
                                                    fillUnmeasuredValue));
                                    new Insert().into(LongMeasure.class).values(longMeasure)
                                            .execute(
                                            ApplicationBase.getDataContext().longMeasureSet);
                                    measure.setLongMeasure(longMeasure);
                                } else {
                                    if (type == Field.FieldType.Boolean) {
                                        BooleanMeasure booleanMeasure = new BooleanMeasure();
                                        booleanMeasure.setBooleanValue(false);
                                        new Insert().into(BooleanMeasure.class)
                                                .values(booleanMeasure)
                                                .execute(
                                                        ApplicationBase.getDataContext()
                                                                .booleanMeasureSet);
                                        measure.setBooleanMeasure(booleanMeasure);
                                    } else {
                                        StringMeasure stringMeasure = new StringMeasure();
                                        stringMeasure
                                                .setStringValue(stringValue != null ? stringValue : "");
                                        new Insert().into(StringMeasure.class)
                                                .values(stringMeasure)
                                                .execute(
                                                        ApplicationBase.getDataContext()
                                                                .stringMeasureSet);
                                        measure.setStringMeasure(stringMeasure);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                error = true;
                                break;
                            }
                        }
                        // The Measure row is inserted after its typed value row, and one is added
                        // for every processed field.
                        new Insert().into(Measure.class).values(measure)
                                .execute(ApplicationBase.getDataContext().measureSet);
                        measures.add(measure);
                    }
                }
                if (error) {
                    savedValue = -1;
                } else {
                    measurement.setMeasures(measures);
                    measurement.setPhotos(new ArrayList<>());
                    measurement.setNotMeasurable(false);
                    measurement.setComments("");
                    measurement.setPlotComments(plot.elementComments);

                    // Saving is checked by counting all of the plot's measurements before and
                    // after the insert: 4 before and 5 after gives 1; any other count gives -1.
                    List<Entity> plotMeasurements = new Select().from(Measurement.class).where(
                            "swofi_plot_id=" + measurement.getPlot()).execute(
                                    ApplicationBase.getDataContext().measurementSet);
                    int numMeasurements = 0;
                    if (plotMeasurements != null)
                        numMeasurements = plotMeasurements.size();

                    // Save measurement
                    new Insert().into(Measurement.class).values(measurement)
                            .execute(ApplicationBase.getDataContext().measurementSet);

                    plotMeasurements = new Select().from(Measurement.class).where(
                            "swofi_plot_id=" + measurement.getPlot()).execute(
                                    ApplicationBase.getDataContext().measurementSet);

                    if (numMeasurements + 1 == (plotMeasurements != null
                            ? plotMeasurements.size() : 0)) {
                        savedValue = 1;

                        // Indicate measured plot
                        plot.setMeasured(-1);
                        plot.setStatus(2);

                        try {
                            new Update(Plot.class).set(plot).execute(
                                    ApplicationBase.getDataContext()
                                            .plotSet);
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }
                    } else
                        savedValue = -1;
                }
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            savedValue = -1;
        } catch (Exception e) {
            e.printStackTrace();
            savedValue = -1;
        }
        return savedValue;
    }

    public List<Field> getPlagueFields(Plague p) {
        // A null list at the end means no restriction: every field of the plague is returned.
        List<Long> enabledPlagueFields = null;

        int enabledOrderIndex = -1;
        if (plot.getPlagueOrder() != null && !plot.getPlagueOrder().isEmpty() &&
                plot.getEnabledPlagueFields() != null &&
                !plot.getEnabledPlagueFields().isEmpty()) {
            // plagueOrder is a comma list of plague ids; the position of this plague in it selects
            // its group of enabled fields. Entries that are not numbers are logged and skipped,
            // but they still count as positions.
            String[] temOrder = plot.getPlagueOrder().split(",");
            for (int i = 0, l = temOrder.length; i < l; i++) {
                try {
                    Long pId = Long.parseLong(temOrder[i].trim());
                    if (pId.longValue() == p.getId().longValue()){
                        enabledOrderIndex = i;
                        break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if (enabledOrderIndex >= 0) {
            // Splitting on "]," leaves a leading "[" on every group and a trailing "]" on the
            // last. "[1,2],[5],[8,9]" gives "[1,2", "[5" and "[8,9]", so position 1 yields field
            // ids [5].
            String[] rawEnabledFieldsArray = plot.getEnabledPlagueFields().split("],");
            if (enabledOrderIndex < rawEnabledFieldsArray.length) {
                String rawEnabledFields = rawEnabledFieldsArray[enabledOrderIndex].trim();
                // An empty group written "[]" in the middle becomes "[" and then "", whose single
                // empty id fails to parse, so the plague ends up with no enabled fields at all.
                if (!rawEnabledFields.isEmpty()) {
                    if (enabledOrderIndex < rawEnabledFieldsArray.length - 1)
                        rawEnabledFields = rawEnabledFields.substring(1);
                    else
                        // The last entry still has its closing bracket
                        rawEnabledFields = rawEnabledFields.substring(1,
                                rawEnabledFields.length() - 1);
                    String[] enabledFieldIdTexts = rawEnabledFields.split(",");
                    enabledPlagueFields = new ArrayList<Long>();
                    for (int i = 0, l = enabledFieldIdTexts.length; i < l; i++) {
                        try {
                            Long fId = Long.parseLong(enabledFieldIdTexts[i].trim());
                            enabledPlagueFields.add(fId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        List<Field> fields = new ArrayList<Field>();
        for (Field f : p.getFields()) {
            if (enabledPlagueFields == null || enabledPlagueFields.contains(f.getId()))
                fields.add(f);
        }
        return fields;
    }

    /**
     * Checks if the field is acceptable: it has no value list or its value list is a yes/no
     * list.
     */
    public boolean isFieldAcceptable(Plague p, Field f) {
        // The plague parameter is not read here.
        return f.getValueList() == null || isBooleanValueList(f.getValueList());
    }

    public boolean allFieldsAcceptable(Plague p, List<Field> enabledPlagueFields,
            boolean createNotMeasurable) {
        // With createNotMeasurable false every field list is accepted. A null list is rejected and
        // an empty list accepted.
        if (!createNotMeasurable)
            return true;
        boolean acceptable = false;
        if (enabledPlagueFields != null) {
            acceptable = true;
            for (Field f : enabledPlagueFields) {
                if (!isFieldAcceptable(p, f)) {
                    acceptable = false;
                    break;
                }
            }
        }
        return acceptable;
    }

    /**
     * Checks whether all the visible plague buttons have been measured.
     */
    public boolean allPlaguesMeasured() {
        // Only grid plagues count here, not the phenologic one. Hidden plagues are ignored until
        // they are displayed, and not-prospected ones only when that feature is supported.
        // refreshView uses this to enable the fill check.
        List<Long> plagueIds = new ArrayList<Long>();
        if (buttonPlagueIds != null)
            plagueIds.addAll(buttonPlagueIds);
        if (measuredPlagueIds != null)
            plagueIds.removeAll(measuredPlagueIds);
        if (!hiddenPlaguesDisplayed && hiddenPlagueIds != null)
            plagueIds.removeAll(hiddenPlagueIds);
        if (supportsNotProspected() && plot != null && plot.getNotProspectedPlagueList() != null)
            plagueIds.removeAll(plot.getNotProspectedPlagueList());
        return plagueIds.size() == 0;
    }

    public boolean allMeasuredWithPhenology() {
        // Same as allPlaguesMeasured, plus the phenologic plague. This variant reads plot without
        // a null check.
        List<Long> plagueIds = new ArrayList<Long>();
        if (buttonPlagueIds != null)
            plagueIds.addAll(buttonPlagueIds);
        if (phenologicStateId != null)
            plagueIds.add(phenologicStateId);
        if (measuredPlagueIds != null)
            plagueIds.removeAll(measuredPlagueIds);
        if (!hiddenPlaguesDisplayed && hiddenPlagueIds != null)
            plagueIds.removeAll(hiddenPlagueIds);
        if (supportsNotProspected() && plot.getNotProspectedPlagueList() != null)
            plagueIds.removeAll(plot.getNotProspectedPlagueList());
        return plagueIds.size() == 0;
    }

    /**
     * These four resource getters feed the hidden-plagues confirmation dialog shown by the
     * finalize button and can be overridden.
     */
    public int getMeasureHiddenPlaguesDialogTitleResource() {
        return R.string.measure_hidden_plagues_dialog_title;
    }

    public int getMeasureHiddenPlaguesDialogMessageResource() {
        return R.string.measure_hidden_plagues_dialog_message;
    }

    public int getMeasureHiddenPlaguesDialogOkResource() {
        return R.string.alert_dialog_button_yes;
    }

    public int getMeasureHiddenPlaguesDialogCancelResource() {
        return R.string.alert_dialog_button_no;
    }

    /**
     * Builds a not measurable measurement for the plague.
     *
     * @param p
     * @param notes
     * @return The measurement, or null on error
     */
    public final Measurement createNotMeasurable(Plague p, String notes) {
        // The measurement is built in memory only; the caller saves it. A sequence id is consumed
        // even when the build fails later, and any exception returns null.
        Measurement measurement = null;
        try {
            measurement = new Measurement();
            Long id = ApplicationBase.getDataContext().getSequenceId();
            Long nextId = id - 1;
            measurement.setId(id);
            ApplicationBase.getDataContext().setSequenceId(nextId);
            measurement.setPlot(plot.getId());
            measurement.setCrop(plot.getCropId());
            measurement.setDate(new Date());
            measurement.setPlague(p.getId());

            Location loc = ApplicationBase.getCurrentLocation();
            Point newLocation = null;
            if (loc != null) {
                newLocation = new Point();
                newLocation
                        .setCoordinates(new double[] { loc.getLongitude(), loc.getLatitude() });
            }
            if (newLocation != null)
                measurement.setLocation(newLocation);

            // Not-measurable measurements carry no measures; the notes go into the measurement
            // comments and the plot's current comments are copied in.
            measurement.setMeasures(null);
            measurement.setComments(notes);
            measurement.setPlotComments(plot.elementComments);
            measurement.setNotMeasurable(true);
        } catch (Exception e) {
            measurement = null;
            e.printStackTrace();
        }
        return measurement;
    }

    /**
     * Marks the local measurements of the plot as not measurable, creating the missing ones, or
     * removes them when <CODE>wholePlot</CODE> is false.
     */
    public boolean saveMeasurements(boolean wholePlot, String notes) {
        boolean ok = false;
        // The shared measurement and measure sets are cleared before use and again at the end, so
        // rows from other queries never reach save().
        ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;
        measurementSet.clear();
        ApplicationBase.getDataContext().measureSet.clear();
        try {
            measurementSet.fill("(swofi_id < 0) AND (swofi_plot_id = " + plot.getId() + ")",
                    null, "swofi_id DESC");
            List<Measurement> measurements = new ArrayList<Measurement>();
            if (ApplicationBase.getDataContext().measurementSet != null)
                measurements.addAll(ApplicationBase.getDataContext().measurementSet);
            ok = true;

            // Whole-plot mode turns every local measurement into a not-measurable one with the
            // notes, resets their measure values through clearMeasures, and then creates
            // not-measurable measurements for plagues that have none.
            if (wholePlot) {
                List<Plague> pList = new ArrayList<>(plagues);
                List<Entity> plotMeasurements = new Select().from(Measurement.class).where(
                        "swofi_plot_id=" + plot.getId()).execute(
                                ApplicationBase.getDataContext().measurementSet);
                // This count covers all of the plot's measurements, local and synchronized, and
                // grows by one for each measurement created below; the final check compares it
                // with a fresh count. Example: 3 before and 2 created, so 5 are expected after
                // saving.
                int numMeasurements = plotMeasurements != null ? plotMeasurements.size() : 0;

                if (!measurements.isEmpty()) {
                    List<Long> pidList = new ArrayList<>();
                    List<Measure> measuresToRemove = new ArrayList<>();
                    Date now = new Date();
                    for (Measurement m : measurements) {
                        if (!pidList.contains(m.getPlague()))
                            pidList.add(m.getPlague());
                        if (m.getMeasures() != null)
                            measuresToRemove.addAll(m.getMeasures());
                        m.setNotMeasurable(true);
                        m.setComments(notes);
                        m.setDate(now);
                        m.setStatus(2);
                    }
                    if (!measuresToRemove.isEmpty())
                        ok = clearMeasures(measuresToRemove);
                    if (ok) {
                        // When the number of distinct measured plague ids equals the number of
                        // plagues, the list is emptied without comparing ids; otherwise the
                        // plagues that already have a measurement are removed one by one.
                        if (pidList.size() == pList.size())
                            pList.clear();
                        else {
                            List<Plague> toRemove = new ArrayList<>();
                            for (Plague p : pList) {
                                if (pidList.contains(p.getId()))
                                    toRemove.add(p);
                            }
                            pList.removeAll(toRemove);
                        }
                    }
                }

                if (ok && !pList.isEmpty()) {
                    for (Plague p : pList) {
                        Measurement m = createNotMeasurable(p, notes);
                        if (m != null) {
                            // New not-measurable measurements get status 1, while the existing
                            // ones were given status 2 above.
                            m.setStatus(1);
                            measurements.add(m);
                            numMeasurements++;
                        } else {
                            ok = false;
                            break;
                        }
                    }
                }
                // With nothing to save, for example a plot with no plagues and no local
                // measurements, the result is false.
                if (ok && !measurements.isEmpty()) {
                    measurementSet.clear();
                    measurementSet.addAll(measurements);
                    measurementSet.save();
                    plotMeasurements = new Select().from(Measurement.class).where(
                            "swofi_plot_id=" + plot.getId()).execute(
                                    ApplicationBase.getDataContext().measurementSet);
                    ok = numMeasurements == (plotMeasurements != null ? plotMeasurements.size() : 0);
                } else
                    ok = false;
            } else {
                // Otherwise every local measurement and each of its measures gets status 3 and is
                // saved; nothing is deleted here.
                if (!measurements.isEmpty()) {
                    List<Measure> measuresToRemove = new ArrayList<>();
                    for (Measurement m : measurements) {
                        if (m.getMeasures() != null)
                            measuresToRemove.addAll(m.getMeasures());
                        m.setStatus(3);
                    }
                    if (!measuresToRemove.isEmpty()) {
                        for (Measure m : measuresToRemove) {
                            m.setStatus(3);
                        }
                        ApplicationBase.getDataContext().measureSet.addAll(measuresToRemove);
                        ApplicationBase.getDataContext().measureSet.save();
                    }

                    measurementSet.save();
                }
            }
        } catch (AdaFrameworkException e1) {
            e1.printStackTrace();
            ok = false;
        }
        // Runs on success and on failure, so the shared sets are always left empty.
        ApplicationBase.getDataContext().measureSet.clear();
        measurementSet.clear();
        return ok;
    }

    public void updatePlot() throws AdaFrameworkException {
        // Every plot save in this class goes through here or a direct Update, and this one always
        // sets status 2 first.
        plot.setStatus(2);
        new Update(Plot.class).set(plot).execute(
                ApplicationBase.getDataContext().plotSet);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.measure_selector_menu, menu);
        // The item is kept so updateUnableMenuTitle can retitle it later; its first title follows
        // the loaded plot.
        unableToMeasureMenuItem = menu.findItem(R.id.menu_unable_to_measure);
        if (unableToMeasureMenuItem != null) {
            updateUnableMenuTitle(plot != null && plot.unableToMeasure);
            unableToMeasureMenuItem.setVisible(true);
        }
        MenuItem item = menu.findItem(R.id.menu_set_rest_not_prospected);
        // The not-prospected and comments items follow the same hooks that the rest of the class
        // checks.
        if (item != null)
            item.setVisible(supportsNotProspected());
        item = menu.findItem(R.id.menu_point_observations);
        if (item != null)
            item.setVisible(supportsPointComments());
        return true;
    }

    public void updateUnableMenuTitle(boolean unable) {
        if (unableToMeasureMenuItem != null)
            unableToMeasureMenuItem.setTitle(unable ? R.string.menu_unset_unable_to_measure : R.string.menu_set_unable_to_measure);
    }

    /**
     * Sets the plot as unable to measure with the cause, turning its local measurements into not
     * measurable ones (or removing them when <CODE>unable</CODE> is false).
     */
    public boolean setUnableToMeasure(boolean unable, String cause) {
        // Only the in-memory plot changes here; persisting the flags is left to
        // saveUnableToMeasure.
        plot.unableToMeasureCause = cause;
        plot.unableToMeasure = unable;
        return saveMeasurements(unable, cause);
    }

    /**
     * Persists the flags through updatePlot. The in-memory fields keep their new values even when
     * the save fails.
     */
    public boolean saveUnableToMeasure(boolean unable, String cause) {
        boolean ok = true;
        try {
            plot.unableToMeasureCause = cause;
            plot.unableToMeasure = unable;
            updatePlot();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Up navigation reports RESULT_CANCELED with the current measurement state before
        // finishing.
        case android.R.id.home:
            setMeasureResult(RESULT_CANCELED);
            cancelToast();
            finish();
            break;
        case R.id.menu_point_observations:
            showPointCommentDialog(null);
            break;
        case R.id.menu_unable_to_measure:
            if (plot != null) {
                boolean unable = plot.unableToMeasure;
                // For a plot not yet unable, a dialog asks for the cause, prefilled with any
                // earlier one. The positive and show listeners and the cancel callbacks receive
                // this activity; the show listener also gets the input and the handler.
                if (!unable) {
                    final MeasureHandler h = new MeasureHandler(this);
                    final MeasureRetryHandler retryCallback = new MeasureRetryHandler(this);
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
                            DialogUtils.getAlertDialogThemeResource());
                    alertDialog.setTitle(R.string.alert_dialog_title_unable_to_measure);

                    final EditText input = new EditText(this);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    input.setLayoutParams(lp);
                    input.setHint(R.string.input_unable_to_measure_reason_hint);
                    input.setHintTextColor(getResources().getColor(
                            R.color.input_hint_text_custom_dialog_color));
                    input.setMinHeight((int) getResources().getDimension(
                            R.dimen.min_edit_text_dialog_height));
                    input.setTextColor(getResources().getColor(
                            R.color.input_text_custom_dialog_color));

                    if (plot != null && plot.unableToMeasureCause != null) {
                        input.setText(plot.unableToMeasureCause);
                    }

                    LinearLayout container = new LinearLayout(this);
                    container.setPadding((int) getResources().getDimension(
                            R.dimen.custom_dialog_margin), 0, (int) getResources().getDimension(
                                    R.dimen.custom_dialog_margin), 0);
                    container.addView(input);
                    alertDialog.setView(container);

                    // Ok and Cancel Buttons
                    alertDialog.setPositiveButton(
                            R.string.alert_dialog_button_ok,
                            new NoOpDialogClickListener(this));

                    alertDialog.setNegativeButton(android.R.string.cancel,
                            new CancelCallbackClickListener(this, retryCallback));

                    final AlertDialog dialog = alertDialog.create();

                    dialog.setOnShowListener(new ConfirmDialogShowListener(this, dialog, input, h));

                    // On cancel callback
                    dialog.setOnCancelListener(new CancelCallbackListener(this, retryCallback));

                    dialog.show();
                } else {
                    // For a plot already unable, its local measurements are first marked with
                    // status 3. Only after that succeeds is the plot reset to measured state 0,
                    // saved as able, stripped of all measured plague ids and redrawn.
                    boolean ok = true;
                    if (plot != null) {
                        String cause = plot.unableToMeasureCause;
                        ok = saveMeasurements(false, null);
                        if (!ok) {
                            plot.unableToMeasureCause = cause;
                            plot.unableToMeasure = unable;
                        }
                    } else
                        ok = false;
                    if (!ok) {
                        cancelToast();
                        toast = Toast.makeText(this,
                                R.string.error_setting_plot_able_to_measure, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        plot.setMeasured(0);
                        ok = saveUnableToMeasure(false, null);
                        for (Plague p : plagues) {
                            measuredPlagueIds.remove(p.getId());
                        }
                        refreshView();
                    }
                    // The title keeps the "unset" wording when saving failed, because the plot is
                    // then still unable.
                    updateUnableMenuTitle(!ok);
                }
            }
            break;
        case R.id.menu_set_rest_not_prospected:
            // The option does nothing when the feature is unsupported or every plague, phenology
            // included, is already measured.
            if (!supportsNotProspected() || allMeasuredWithPhenology())
                break;
            TextView message = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) getResources().getDimension(R.dimen.space_margin);
            lp.setMargins(lp.leftMargin, margin, lp.rightMargin, lp.bottomMargin);
            message.setLayoutParams(lp);
            message.setText(R.string.alert_dialog_set_not_prospected_explanation_msg);
            DialogUtils.createAlertDialog(this, getString(R.string.alert_dialog_set_not_prospected_title),
                    getString(R.string.alert_dialog_set_not_prospected_msg),
                    new MeasureSelectorCheckHandler(this), new NoOpHandler2(this), null,
                    getString(R.string.alert_dialog_button_continue),
                    getString(R.string.alert_dialog_button_cancel), null, false, null, null,
                    new DialogTextStyler(this, message));
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void setMeasureResult(int result) {
        Intent resultData = new Intent();
        // Extras are written only for a loaded plot, with a single status key in priority order:
        // measured state 1, then some plague measured, then measurementRemoved.
        // "next_control_point" carries the current plot id whenever a plot queue exists.
        if (plot != null) {
            if (measuredPlotIds != null) {
                long[] plotIdArray = new long[measuredPlotIds.size()];
                int index = 0;
                for (Long l : measuredPlotIds)
                    plotIdArray[index++] = l;
                resultData.putExtra("control_point_measured_list", plotIdArray);
            }
            if (plotIds != null)
                resultData.putExtra("next_control_point", plot.getId());
            if (plot.getMeasured() == 1)
                resultData.putExtra("control_point_measured", plot.getId());
            else if (!measuredPlagueIds.isEmpty())
                resultData.putExtra("control_point_half_measured", plot.getId());
            else if (measuredPlagueIds.isEmpty() && measurementRemoved)
                resultData.putExtra("control_point_measure_removed", plot.getId());
        }
        // Set when a measurement form reported changed field notifications.
        if (fieldNotificationsChanged)
            resultData.putExtra("field_notifications_status_changed", true);
        setResult(result, resultData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is used as an index into RequestCode, so it must be 0 (LOCATOR) or 1
        // (MEASURE); any other value throws ArrayIndexOutOfBoundsException.
        RequestCode requestCodeEnum = RequestCode.values()[requestCode];
        switch (requestCodeEnum) {
        case LOCATOR:
            LocationTracker tracker = ApplicationBase.locationManager;
            if (tracker != null) {
                tracker.locate(true);
            }
            break;
        case MEASURE:
            // Result code 3 carries the saved plague's id in "plagueID". It is added once to
            // measuredPlagueIds, drops its not-prospected mark, and sets the plot to measured
            // state -1.
            if (resultCode == 3) {
                Long plagueID = (Long) data.getExtras().get("plagueID");
                if (!measuredPlagueIds.contains(plagueID))
                    measuredPlagueIds.add(plagueID);
                if (supportsNotProspected() && plot.isNotProspectedPlague(plagueID))
                    plot.removeNotProspectedPlague(plagueID);
                plot.setMeasured(-1);
                boolean save = true;
                // If the plot was unable and the form reports it is no longer, saveUnableToMeasure
                // persists the plot, so the second update is skipped.
                if (data.getExtras().get("unableToMeasure") != null) {
                    if (plot.unableToMeasure) {
                        if (!data.getExtras().getBoolean("unableToMeasure")) {
                            saveUnableToMeasure(false, null);
                            updateUnableMenuTitle(false);
                            save = false;
                        }
                    }
                }
                try {
                    if (save)
                        updatePlot();
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other result code causes a refresh only when the form reports changed field
                // notifications; otherwise the method returns early.
                if (data == null || !data.getBooleanExtra("field_notifications_status_changed",
                        false))
                    return;
                fieldNotificationsChanged = true;
            }
            refreshView();
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        // The pending next-plot switch is cancelled and the loading dialog dismissed, so neither
        // outlives the activity's window.
        if (nextPlotHandler != null)
            nextPlotHandler.removeCallbacksAndMessages(null);
        nextPlotHandler = null;
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        cancelToast();
        // The result must be set before the dispatcher finishes the activity.
        setMeasureResult(RESULT_CANCELED);
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The layout and these resources are loaded before loadPlot, which needs
            // phenologicStateNames to detect the phenologic plague and fillUnmeasuredValue for the
            // caption.
            checkPlagueFieldCount = getResources().getBoolean(
                    R.bool.config_check_plague_field_count_in_measure_selector);
            setContentView(R.layout.select_measure);

            if (showsNotificationIndicators())
                notificationMap = new HashMap<>();

            phenologicStateNames = Arrays.asList(getResources()
                    .getStringArray(R.array.phenologic_state_name_list));
            fillUnmeasuredValue = getResources().getInteger(
                    R.integer.config_fill_unmeasured_value);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setDisplayShowHomeEnabled(false);
                    ab.setDisplayShowTitleEnabled(true);
                    ab.setDisplayUseLogoEnabled(false);
                }
            }

            String plotId = null;
            // "plotIdList" takes precedence over "plotID": its first id is loaded now, and the
            // loading dialog exists only in this multi-plot mode.
            if (getIntent().hasExtra("plotIdList")) {
                long[] plotIdArray = getIntent().getLongArrayExtra("plotIdList");
                plotIds = new ArrayList<>();
                for (long l : plotIdArray)
                    plotIds.add(l);

                plotId = "" + plotIds.get(0);

                String waitMsg = getString(R.string.loading_data_msg);
                if (loadingDialog == null) {
                    loadingDialog = DialogUtils.createProgressDialog(this, null, waitMsg, false,
                            false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setOnCancelListener(null);
                }
            } else if (getIntent().hasExtra("plotID"))
                plotId = getIntent().getStringExtra("plotID");

            finalizeButton = (LinearLayout) findViewById(R.id.select_measurement_finalize_button);
            if (finalizeButton != null) {
                // The label view is kept in the button's tag so refreshView can change the text
                // without looking it up again.
                finalizeButton.setTag(R.id.select_measurement_finalize_button_text,
                        finalizeButton.findViewById(R.id.select_measurement_finalize_button_text));
                finalizeButton.setClickable(true);
                finalizeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        boolean ok = true;
                        // A quick count first: with 5 grid plagues and a phenologic one, exactly 6
                        // measured ids skip all further checks.
                        int numPlagues = buttonPlagueIds.size();
                        if (phenologicStateId != null) {
                            numPlagues++;
                        }
                        if (measuredPlagueIds.size() != numPlagues) {
                            int hiddenCount = 0;
                            int skippedCount = 0;
                            if (hiddenPlagueIds != null) {
                                hiddenCount = hiddenPlagueIds.size();
                            }
                            if (plot.getNotProspectedPlagueList() != null &&
                                    !plot.getNotProspectedPlagueList().isEmpty()) {
                                skippedCount = plot.getNotProspectedPlagueList().size();
                            }
                            // Otherwise the phenologic plague must be measured, and every grid
                            // plague that is not hidden, measured or not prospected counts as
                            // pending; either failure shows the matching message and blocks
                            // finalizing.
                            boolean allMeasured = (phenologicStateId == null || measuredPlagueIds
                                    .contains(phenologicStateId));
                            ok = allMeasured;
                            if (ok) {
                                List<Long> pendingPlagueIds = new ArrayList<>(buttonPlagueIds);
                                if (hiddenPlagueIds != null)
                                    pendingPlagueIds.removeAll(hiddenPlagueIds);
                                if (measuredPlagueIds != null)
                                    pendingPlagueIds.removeAll(measuredPlagueIds);
                                if (plot.getNotProspectedPlagueList() != null &&
                                        !plot.getNotProspectedPlagueList().isEmpty())
                                    pendingPlagueIds.removeAll(plot.getNotProspectedPlagueList());
                                ok = pendingPlagueIds.size() == 0;
                            }
                            if (!allMeasured || !ok) {
                                ok = false;
                                int messageRes = !allMeasured ?
                                        R.string.alert_dialog_msg_phenologic_sate_unmeasured :
                                                R.string.alert_dialog_msg_plagues_unmeasured;
                                AlertDialog.Builder builder = new AlertDialog.Builder(MeasureSelectorBase.this,
                                        DialogUtils.getAlertDialogThemeResource());
                                builder.setTitle(R.string.alert_dialog_title_incomplete_measurement);
                                builder.setMessage(messageRes);
                                builder.setPositiveButton(android.R.string.ok,
                                        new DismissClickListener(MeasureSelectorBase.this));
                                builder.create();
                                builder.show();
                            }
                        }
                        if (ok) {
                            // Hidden plagues not yet displayed lead to a confirmation dialog whose
                            // handlers receive this activity; otherwise finalizing starts at once.
                            if (!hiddenPlaguesDisplayed && hiddenPlagueIds != null &&
                                    !hiddenPlagueIds.isEmpty()) {
                                DialogUtils.showCustomDialog(
                                        MeasureSelectorBase.this,
                                        getString(getMeasureHiddenPlaguesDialogTitleResource()),
                                        getString(getMeasureHiddenPlaguesDialogMessageResource()),
                                        new MeasureSelectorRefreshHandler(MeasureSelectorBase.this),
                                        new MeasureSelectorReloadHandler(MeasureSelectorBase.this),
                                        null,
                                        getString(getMeasureHiddenPlaguesDialogOkResource()),
                                        getString(getMeasureHiddenPlaguesDialogCancelResource()),
                                        null,
                                        false, new NoOpMeasureSelectorHandler(
                                                MeasureSelectorBase.this), null, null
                                        );
                            } else
                                finalizeMeasurement();
                        }
                    }
                });
            }

            fillUnmeasuredCheck = (CheckBox) findViewById(R.id.select_measurement_fill_unmeasured_check);
            if (fillUnmeasuredCheck != null) {
                fillUnmeasuredCheck.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checking the box when nothing is left to measure is undone at once. When
                        // something is pending and the box becomes checked, the confirmation names
                        // fillUnmeasuredValue. Unchecking starts nothing here.
                        boolean allMeasured = allMeasuredWithPhenology();
                        CheckBox checkBox = ((CheckBox) v);
                        if (!allMeasured) {
                            if (checkBox.isChecked()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MeasureSelectorBase.this,
                                        DialogUtils.getAlertDialogThemeResource());
                                builder.setTitle(String.format(
                                        getString(R.string.alert_dialog_title_fill_unmeasured_forms), fillUnmeasuredValue));
                                builder.setMessage(String.format(
                                        getString(R.string.alert_dialog_msg_fill_unmeasured_forms), fillUnmeasuredValue));
                                builder.setPositiveButton(R.string.alert_dialog_button_continue,
                                        new MeasureToggleClickListener(MeasureSelectorBase.this));
                                builder.setNegativeButton(android.R.string.cancel,
                                        new UncheckOnClickListener(MeasureSelectorBase.this));
                                builder.setOnCancelListener(new UncheckOnCancelListener(
                                        MeasureSelectorBase.this));

                                builder.create();
                                builder.show().setCanceledOnTouchOutside(false);
                            }
                        } else
                            checkBox.setChecked(false);

                    }
                });

            }
            fillUnmeasuredCaption = findViewById(R.id.select_measurement_fill_unmeasured_caption);
            scrollView = (ScrollView) findViewById(R.id.activity_scroll_view);

            headerView = findViewById(R.id.select_measurement_header);
            // Set before loadPlot, since scrollToFirstUnmeasured reads the toolbar from this tag.
            // A missing header view throws and ends in the general catch.
            headerView.setTag(toolbar);

            // A failed first load shows the id, reports RESULT_CANCELED and closes the activity.
            if (!loadPlot(plotId)) {
                cancelToast();
                toast = Toast.makeText(
                        getApplicationContext(),
                        "" + getString(R.string.load_plot_error) + " "
                                + (plotId == null ? "null" : plotId),
                        Toast.LENGTH_LONG);
                toast.show();
                setMeasureResult(RESULT_CANCELED);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showToastRes(this, R.string.error_msg_load_info_try_again);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume asks for the location permission. The permission callbacks set
        // resumeHandled false and pausedBefore true, so later resumes re-check the permission and
        // restart the locator when needed.
        if (!resumeHandled) {
            if (!pausedBefore) {
                resumeHandled = true;
                requestLocationPermission();
            } else {
                if (!DialogUtils.arePermissionsGranted(this, new String[] {
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                })) {
                    locationRequested = false;
                }
                if (locationRequested) {
                    if (ApplicationBase.getLocationManager() == null)
                        ApplicationBase.startLocator(this);
                    if (ApplicationBase.getLocatorListeners() == 0)
                        ApplicationBase.restartLocator();
                }
                pausedBefore = true;
            }
        }
    }

    @Override
    public void onPause() {
        // The shared listener count is lowered, never below zero, and updates stop only when this
        // activity requested location.
        if (locationRequested && ApplicationBase.locationManager != null) {
            int listeners = ApplicationBase.locatorListeners;
            if (listeners > 0) {
                listeners--;
                ApplicationBase.locatorListeners = listeners;
            }
            ApplicationBase.locationManager.stopUpdates();
        }
        super.onPause();
    }

    public int indexOfNoValue(List<String> valueListValues) {
        // The exact "no" string is tried first, then its lower-case form; -1 when neither is in
        // the list.
        if (noValue == null)
            noValue = getString(R.string.constant_boolean_list_value_no_value);
        int index = valueListValues.indexOf(noValue);
        if (index == -1)
            index = valueListValues.indexOf(noValue.toLowerCase());
        return index;
    }

    public boolean isPhenologicPlague(String name) {
        if (phenologicStateNames == null || name == null)
            return false;
        // Only the plague name is lower-cased, so the configured names match only when they are
        // lower case themselves; a configured "abc" matches "Abc 2" by substring.
        name = name.toLowerCase();
        for (String s : phenologicStateNames) {
            if (name.indexOf(s) != -1)
                return true;
        }
        return false;
    }

    public boolean isPhenologicField(Field field) {
        if (phenologicStateNames == null)
            return false;
        // Same substring rule as isPhenologicPlague, applied to the field name; a field without a
        // name never matches.
        String fieldName = field.getName();
        if (fieldName == null)
            return false;
        fieldName = fieldName.toLowerCase();
        for (String s : phenologicStateNames) {
            if (fieldName.contains(s))
                return true;
        }
        return false;
    }

    public boolean isPlotCommentsField(Field field) {
        String fieldName = field.getName();
        // compareTo on both lower-cased strings makes this a case-insensitive equality test, not a
        // substring match.
        return fieldName != null
                && fieldName.toLowerCase().compareTo(
                        getString(R.string.plot_comments_field_name).toLowerCase()) == 0;
    }

    public boolean isObservationsField(Field field) {
        String fieldName = field.getName();
        return fieldName != null
                && fieldName.toLowerCase().compareTo(
                        getString(R.string.observations_field_name).toLowerCase()) == 0;
    }

    /**
     * Checks whether the plague can be set as not prospected: it isn't a quarantine plague nor
     * the phenologic state.
     */
    public boolean canBeSetNotProspected(Plague plague) {
        if (!supportsNotProspected())
            return false;
        // Requires getQuarantine() to be non-null here, whereas isNotQuarantined treats null as
        // not quarantined.
        return !plague.getQuarantine().booleanValue() && !isPhenologicPlague(plague.getName());
    }

    public boolean isNotQuarantined(Plague plague) {
        return !Boolean.TRUE.equals(plague.getQuarantine());
    }

    public boolean singlePresenceAbsence() {
        return false;
    }

    public boolean singleCounting() {
        return false;
    }

    public boolean showsNotificationIndicators() {
        return false;
    }

    @Override
    public void onLocationPermissionGranted() {
        // The locator is started only when it was not requested before and no manager exists; zero
        // listeners forces a restart. The flags then send later resumes to the re-check branch.
        if (!locationRequested && ApplicationBase.getLocationManager() == null)
            ApplicationBase.startLocator(this);
        if (ApplicationBase.getLocatorListeners() == 0)
            ApplicationBase.restartLocator();
        locationRequested = true;
        resumeHandled = false;
        pausedBefore = true;
    }

    @Override
    public void onLocationPermissionDenied() {
        // Drops one listener, never below zero, when location had been requested but no manager
        // exists.
        if (locationRequested && ApplicationBase.getLocationManager() == null) {
            int listeners = ApplicationBase.locatorListeners;
            if (listeners > 0) {
                listeners--;
                ApplicationBase.locatorListeners = listeners;
            }
        }
        locationRequested = false;
        resumeHandled = false;
        pausedBefore = true;
    }

    public boolean isBooleanValueList(ValueList valueList) {
        // Reads at least two yes values from the resource array. Exactly two list values are
        // required: one must equal either yes value and one the no value, ignoring case; three
        // values always give false.
        if (yesValues == null)
            yesValues = getResources().getStringArray(
                    R.array.constant_boolean_list_value_yes_value_list);
        if (noValue == null)
            noValue = getString(R.string.constant_boolean_list_value_no_value);
        List<String> values = getValueListValues(valueList);
        boolean result = false;
        if (values != null && values.size() == 2) {
            String v1 = values.get(0);
            String v2 = values.get(1);
            if ((yesValues[0].equalsIgnoreCase(v1) || yesValues[0].equalsIgnoreCase(v2) ||
                    yesValues[1].equalsIgnoreCase(v1) || yesValues[1].equalsIgnoreCase(v2)) &&
                    (noValue.equalsIgnoreCase(v1) || noValue.equalsIgnoreCase(v2)))
                result = true;
        }
        return result;
    }

    public List<String> getValueListValues(ValueList valueList) {
        // Values cached on the list are returned as they are. Otherwise every ValueListValue row
        // is read and filtered by list id in memory, and only a non-empty result is cached, so an
        // empty list is queried again on every call.
        if (valueList.getValues() != null)
            return valueList.getValues();
        List<String> valueListValues = new ArrayList<String>();
        try {
            List<Entity> vList = new Select().from(ValueListValue.class).execute(
                    ApplicationBase.getDataContext().valueListValueSet);
            if (vList != null && vList.size() > 0) {
                for (Entity e : vList) {
                    ValueListValue v = (ValueListValue) e;
                    if (v.getValueList().getId().longValue() == valueList.getId().longValue())
                        valueListValues.add(v.getValue());
                }
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            valueListValues = new ArrayList<String>();
        }
        if (!valueListValues.isEmpty())
            valueList.values = new ArrayList<>(valueListValues);
        return valueListValues;
    }

    /**
     * Resets the values of the given measures and saves them.
     */
    public boolean clearMeasures(List<Measure> measurements) {
        boolean ok = true;
        try {
            List<BooleanMeasure> booleanMeasurements = new ArrayList<>();
            List<LongMeasure> longMeasurements = new ArrayList<>();
            List<DoubleMeasure> doubleMeasurements = new ArrayList<>();
            List<StringMeasure> stringMeasurements = new ArrayList<>();
            List<VectorMeasure> vectorMeasurements = new ArrayList<>();

            for (Measure m : measurements) {
                String replacementValue = null;
                if (m.getVectorMeasure() != null) {
                    VectorMeasure vm = m.getVectorMeasure();
                    // The stored type name picks the replacement: "0" for numbers, "" for strings,
                    // "false" for booleans; an unknown type keeps the original elements. The slot
                    // count is preserved, so three stored values become three replacements. split
                    // treats the separator as a regular expression.
                    String type = vm.getVectorType();
                    String inputData = vm.getVectorValue();
                    String[] inputDataArray = inputData.split(VectorMeasure.STRING_SEPARATOR);
                    Field.FieldType fieldType = Field.FieldType.valueOf(type);
                    switch (fieldType) {
                    case Long:
                    case LongVector:
                        replacementValue = "0";
                        break;
                    case Double:
                    case DoubleVector:
                        replacementValue = "0";
                        break;
                    case String:
                    case StringVector:
                        replacementValue = "";
                        break;
                    case Boolean:
                    case BooleanVector:
                        replacementValue = "false";
                        break;
                    default:
                        break;
                    }
                    String stringValue = "";
                    for (int j = 0, l = inputDataArray.length; j < l; j++) {
                        if (replacementValue != null)
                            stringValue += replacementValue;
                        else
                            stringValue += inputDataArray[j];
                        if (j < l - 1)
                            stringValue += VectorMeasure.STRING_SEPARATOR;
                    }
                    vm.setVectorValue(stringValue);
                    // The typed arrays are refreshed only for the plain type names, not for the
                    // *Vector names.
                    switch (fieldType) {
                    case Boolean:
                        vm.setVectorBooleanValues(vm.getVectorBooleanValues());
                        break;
                    case Long:
                        vm.setVectorLongValues(vm.getVectorLongValues());
                        break;
                    case Double:
                        vm.setVectorDoubleValues(vm.getVectorDoubleValues());
                        break;
                    case String:
                        vm.setVectorStringValues(vm.getVectorStringValues());
                        break;
                    }
                    vm.setStatus(2);
                    vectorMeasurements.add(vm);
                } else if (m.getBooleanMeasure() != null) {
                    // Scalar measures are reset as well: booleans to false, doubles and longs to
                    // null, strings to an empty string, each with status 2.
                    BooleanMeasure bm = m.getBooleanMeasure();
                    bm.setBooleanValue(false);
                    bm.setStatus(2);
                    booleanMeasurements.add(bm);
                } else if (m.getDoubleMeasure() != null) {
                    DoubleMeasure dm = m.getDoubleMeasure();
                    dm.setDoubleValue(null);
                    dm.setStatus(2);
                    doubleMeasurements.add(dm);
                } else if (m.getLongMeasure() != null) {
                    LongMeasure lm = m.getLongMeasure();
                    lm.setLongValue(null);
                    lm.setStatus(2);
                    longMeasurements.add(lm);
                } else if (m.getStringMeasure() != null) {
                    StringMeasure sm = m.getStringMeasure();
                    sm.setStringValue("");
                    sm.setStatus(2);
                    stringMeasurements.add(sm);
                }

                m.setStatus(2);
            }

            // Each typed set is cleared, filled with only the changed rows, saved and cleared
            // again, and the Measure rows are saved last.
            if (!booleanMeasurements.isEmpty()) {
                ApplicationBase.getDataContext().booleanMeasureSet.clear();
                ApplicationBase.getDataContext().booleanMeasureSet.addAll(booleanMeasurements);
                ApplicationBase.getDataContext().booleanMeasureSet.save();
                ApplicationBase.getDataContext().booleanMeasureSet.clear();
            }

            if (!doubleMeasurements.isEmpty()) {
                ApplicationBase.getDataContext().doubleMeasureSet.clear();
                ApplicationBase.getDataContext().doubleMeasureSet.addAll(doubleMeasurements);
                ApplicationBase.getDataContext().doubleMeasureSet.save();
                ApplicationBase.getDataContext().doubleMeasureSet.clear();
            }

            if (!longMeasurements.isEmpty()) {
                ApplicationBase.getDataContext().longMeasureSet.clear();
                ApplicationBase.getDataContext().longMeasureSet.addAll(longMeasurements);
                ApplicationBase.getDataContext().longMeasureSet.save();
                ApplicationBase.getDataContext().longMeasureSet.clear();
            }

            if (!stringMeasurements.isEmpty()) {
                ApplicationBase.getDataContext().stringMeasureSet.clear();
                ApplicationBase.getDataContext().stringMeasureSet.addAll(stringMeasurements);
                ApplicationBase.getDataContext().stringMeasureSet.save();
                ApplicationBase.getDataContext().stringMeasureSet.clear();
            }

            if (!vectorMeasurements.isEmpty()) {
                ApplicationBase.getDataContext().vectorMeasureSet.clear();
                ApplicationBase.getDataContext().vectorMeasureSet.addAll(vectorMeasurements);
                ApplicationBase.getDataContext().vectorMeasureSet.save();
                ApplicationBase.getDataContext().vectorMeasureSet.clear();
            }

            ApplicationBase.getDataContext().measureSet.clear();
            ApplicationBase.getDataContext().measureSet.addAll(measurements);
            ApplicationBase.getDataContext().measureSet.save();
            ApplicationBase.getDataContext().measureSet.clear();
        } catch (AdaFrameworkException e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * The ordinal of each constant is the request code, which onActivityResult turns back into a
     * constant by index.
     */
    public enum RequestCode {
        LOCATOR, MEASURE;
    }

}
