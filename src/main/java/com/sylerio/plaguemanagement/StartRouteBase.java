/*
 * Shows the control points (plots) of all stored routes, with their measurement state, and starts
 * the map, filter, notification and measuring screens for results. A background load reads routes,
 * crops and field notifications into fresh collections and then swaps them into the shared fields
 * in one step. `refreshControlPoints(false)` gives the current `plots` list to the adapter and
 * reruns its filter, which replaces `visibleItems` with the rows that are shown. Every result
 * except the filter result merges the measured ids it reports into `measuredPlotIds` and triggers
 * a full reload. The nested adapter keeps the full list and the filtered list apart, so row
 * positions always refer to `visibleItems`.
 */
package com.sylerio.plaguemanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.rennera.ada.Entity;
import com.rennera.ada.q.Select;
import com.sylerio.plaguemanagement.activity.BaseActivity;
import com.sylerio.plaguemanagement.activity.DataLoadBaseActivity;
import com.sylerio.plaguemanagement.activity.FieldNotificationSelectionActivity;
import com.sylerio.plaguemanagement.activity.FilterSelectorActivity;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.DeleteFieldNotificationHandler;
import app.ui.DialogUtils;
import app.ui.LoadPlotHandler;
import app.ui.PlotFilterAdapter;
import app.ui.RefreshRouteHandler;
import app.ui.RouteFlagHandler;
import app.ui.SpanCache;

import static com.sylerio.plaguemanagement.activity.FilterSelectorBaseActivity.*;

/**
 * Control point list opened by Main's start-route button: the plots of the synchronised routes with
 * their measurement state, narrowed by the values returned from the filter screen. A control point
 * opens its route map; the visible unmeasured ones can be measured in sequence.
 */
public class StartRouteBase extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Only `REQUEST_FILTER` is handled apart in `onActivityResult`; every other code takes the
     * reload path.
     */
    public static final int REQUEST_FILTER = 0, REQUEST_NOTIFICATIONS = 1, REQUEST_MAP = 2, REQUEST_MEASURE = 3;

    /**
     * Replaced by a new list on each load, never changed in place, so the identity check in
     * `refreshControlPoints` can tell that a load has happened.
     */
    public List<Plot> plots = new ArrayList<>();
    public List<FieldNotification> fieldNotifications = new ArrayList<>();
    /**
     * Ids that child screens reported as measured; kept across reloads and never cleared here, so
     * a plot stored as unmeasured still shows as measured. Ids are added without a duplicate
     * check.
     */
    public List<Long> measuredPlotIds = new ArrayList<>();
    // Route of each control point (the first route listing it)
    public Map<Long, Long> plotRouteIds = new HashMap<>();
    /** Routes on whose map points may be created, moved and erased. */
    public Set<Long> creationRouteIds = new HashSet<>();
    // Species and variety names by crop id
    public Map<Long, String> speciesNames = new HashMap<>();
    public Map<Long, String> varietyNames = new HashMap<>();

    public String filterText, filterEntityName, filterMunicipality, filterSpecies, filterVariety, filterStatus;
    public String filterCollaboratorName, filterCollaboratorNif;
    /**
     * Null means no entity filter; the check on `hasExtra` keeps a missing extra from becoming -1.
     */
    public Long filterEntityId;
    // Measure state codes shown: -1 half measured, 0 not measured, 1 measured; null shows all
    public List<Integer> measureFilterCodes;

    public View filterVarietyTag;
    public Button notificationButton;
    public PlotFilterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_route);
        adapter = new PlotFilterAdapter(this, this, plots);
        ListView listView = findViewById(R.id.start_route_list);
        listView.setEmptyView(findViewById(R.id.start_route_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        notificationButton = findViewById(R.id.start_route_notifications);
        filterVarietyTag = findViewById(R.id.filter_variety_tag);
        // All these views share one listener; the tag views have no case of their own and reach
        // the default branch of `onClick`.
        for (int id : new int[] { R.id.start_route_filter, R.id.start_route_notifications, R.id.start_route_measure, R.id.clear_filter,
                R.id.filter_text_tag, R.id.filter_entity_tag, R.id.filter_municipality_tag, R.id.filter_variety_tag, R.id.filter_status_tag })
            findViewById(id).setOnClickListener(this);
        // Before the first load the notification list is empty, so the button reads a count of 0
        // and is disabled.
        updateNotificationButton();
    }

    @Override
    public void loadData() {
        refreshControlPoints(true);
    }

    /**
     * With reload, reads the control points, crops and field notifications again in the background
     * and then comes back here without it; without reload, shows the loaded list under the filter.
     */
    public void refreshControlPoints(boolean reload) {
        if (reload) {
            // The callback only rebuilds the fields through `loadControlPoints`; the list itself
            // is redrawn through `refreshControlPoints(false)`.
            new DataLoadBaseActivity.LoadTask(new DialogUtils.Callback() {
                @Override
                public void onHandle(Object result) {
                    loadControlPoints();
                }
            }, new RouteFlagHandler(this, false)).execute();
            // Returning here keeps the old data from being filtered and shown while the load is
            // still running.
            return;
        }
        // The references differ only after `loadControlPoints` has replaced `plots`; a refresh
        // that only changes the filter keeps the same list and skips this block.
        if (adapter.items != plots) {
            SpanCache.clear();
            adapter.setItems(plots);
            // Set again, the list builds its rows afresh instead of keeping the recycled ones.
            ((ListView) findViewById(R.id.start_route_list)).setAdapter(adapter);
        }
        // A null text becomes an empty constraint. The Android `Filter` matches on a worker thread
        // and publishes on the UI thread, so the visible rows change after this call returns.
        adapter.getFilter().filter(filterText == null ? "" : filterText.toLowerCase());
        updateFilterTags();
        updateNotificationButton();
    }

    public void loadControlPoints() {
        DataContext dataContext = ApplicationBase.getDataContext();
        List<Plot> loaded = new ArrayList<>();
        Map<Long, Long> routeIds = new HashMap<>();
        Set<Long> creationIds = new HashSet<>();
        // The first route that lists a plot owns it. For example, if routes 3 and 5 both hold plot
        // 7 and route 3 comes first, plot 7 maps to route 3 and is added only once. Null entries
        // are skipped.
        for (Entity entity : new Select().from(Route.class).execute(dataContext.routeSet)) {
            // The creation flag is recorded even for routes that list no plots.
            if (((Route) entity).getEnableCreation()) creationIds.add(((Route) entity).getId());
            for (Plot plot : ((Route) entity).getPlotElementList()) {
                if (plot != null && !routeIds.containsKey(plot.getId())) {
                    routeIds.put(plot.getId(), ((Route) entity).getId());
                    loaded.add(plot);
                }
            }
        }
        Map<Long, String> species = new HashMap<>(), varieties = new HashMap<>();
        for (Entity entity : new Select().from(Crop.class).execute(dataContext.cropSet)) {
            Crop crop = (Crop) entity;
            species.put(crop.getId(), crop.species);
            varieties.put(crop.getId(), crop.variety);
        }
        // A null result becomes an empty list, so the later `size()` and `isEmpty()` calls never
        // see null.
        List<FieldNotification> notifications = dataContext.getFieldNotificationsById(null);
        // Everything is assigned only after all reads finish, so a failed read leaves the earlier
        // fields in place together.
        speciesNames = species;
        varietyNames = varieties;
        fieldNotifications = notifications != null ? notifications : new ArrayList<FieldNotification>();
        plotRouteIds = routeIds;
        creationRouteIds = creationIds;
        plots = loaded;
    }

    public String getMeasurementText(Plot plot) {
        // A locally reported id upgrades only a stored 0. For example, stored 0 with the id in
        // `measuredPlotIds` gives 1, "measured". Stored -1 stays half measured. Any value other
        // than 1 or -1 reads as not measured.
        int measured = plot.getMeasured() == 0 && measuredPlotIds.contains(plot.getId()) ? 1 : plot.getMeasured();
        return getString(measured == 1 ? R.string.control_point_measured
                : measured == -1 ? R.string.control_point_half_measured : R.string.control_point_not_measured);
    }

    public void updateNotificationButton() {
        // The string resource receives the notification count, for example 3, as its format
        // argument.
        notificationButton.setText(String.format(getString(R.string.start_route_notifications), fieldNotifications.size()));
        notificationButton.setEnabled(!fieldNotifications.isEmpty());
    }

    public void updateFilterTags() {
        // The non-short-circuit `|` makes every tag call run, so each tag is shown or hidden even
        // after an earlier one returned true. With `||`, later tags could keep stale text. The
        // variety tag falls back to the species when no variety is set.
        boolean shown = showFilterTag(R.id.filter_text_tag, filterText) | showFilterTag(R.id.filter_entity_tag, filterEntityName)
                | showFilterTag(R.id.filter_municipality_tag, filterMunicipality)
                | showFilterTag(R.id.filter_variety_tag, filterVariety != null ? filterVariety : filterSpecies)
                | showFilterTag(R.id.filter_status_tag, filterStatus);
        findViewById(R.id.start_route_filter_tags).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Only null hides a tag; an empty string still shows it and counts as shown.
     */
    public boolean showFilterTag(int tagId, String value) {
        TextView tag = findViewById(tagId);
        tag.setText(value);
        tag.setVisibility(value != null ? View.VISIBLE : View.GONE);
        return value != null;
    }

    public void onFilterTagClicked(int tagId) {
        TextView tag = findViewById(tagId);
        // The tag's full text is shown as a toast, since the tag itself may not have room for it.
        showTagTooltip(tag.getText().toString(), tag);
    }

    public void showTagTooltip(String text, View tag) {
        DialogUtils.showToast(this, text, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_route_filter:
                openFilter();
                break;
            case R.id.start_route_notifications:
                openFieldNotifications();
                break;
            case R.id.start_route_measure:
                openMeasureSelector();
                break;
            case R.id.clear_filter:
                // Clearing only resets the filter values; no reload is needed because `plots` is
                // unchanged.
                filterText = filterEntityName = filterMunicipality = filterSpecies = filterVariety = filterStatus = null;
                filterEntityId = null;
                measureFilterCodes = null;
                refreshControlPoints(false);
                break;
            default:
                onFilterTagClicked(view.getId());
        }
    }

    /**
     * A control point with a field notification due asks first whether to open its map, delete
     * the notification or see all notifications.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // `visibleItems` is used because the clicked position refers to the filtered rows, not to
        // `plots`.
        Plot plot = adapter.visibleItems.get(position);
        FieldNotification due = null;
        // A notification is due when its date is not after now; entries without a date are
        // ignored. If several are due, the last one in the list wins.
        for (FieldNotification notification : fieldNotifications) {
            if (plot.getId().equals(notification.plotId) && notification.notificationDate != null
                    && !notification.notificationDate.after(new Date())) due = notification;
        }
        if (due == null) {
            new LoadPlotHandler(this, plot).onHandle(null);
        } else {
            DialogUtils.showConfirmDialog(this, plot.getName(),
                    String.format(getString(R.string.start_route_notification_due), DialogUtils.displayDateFormat.format(due.notificationDate)),
                    new LoadPlotHandler(this, plot), new RefreshRouteHandler(this), new DeleteFieldNotificationHandler(this, due),
                    getString(R.string.start_route_open_map), getString(R.string.start_route_see_notifications), getString(R.string.delete_text),
                    true, new DialogUtils.Callback() {
                        @Override
                        public void onHandle(Object result) {
                            // Dismissing the question opens nothing
                        }
                    });
        }
    }

    public void openFilter() {
        // The map is built only from the loaded plots. Plots without a species name are skipped,
        // empty and duplicate varieties are left out, and a species without varieties still gets
        // an empty list. A `HashMap` can go in the intent because it is serializable.
        HashMap<String, List<String>> varietiesBySpecies = new HashMap<>();
        for (Plot plot : plots) {
            String species = speciesNames.get(plot.cropId), variety = varietyNames.get(plot.cropId);
            if (species == null) continue;
            if (!varietiesBySpecies.containsKey(species)) varietiesBySpecies.put(species, new ArrayList<String>());
            List<String> varieties = varietiesBySpecies.get(species);
            if (variety != null && !variety.isEmpty() && !varieties.contains(variety)) varieties.add(variety);
        }
        Intent intent = new Intent(this, FilterSelectorActivity.class);
        intent.putExtra(FILTER_VARIETY_DATA, varietiesBySpecies);
        startActivityForResult(intent, REQUEST_FILTER);
    }

    public void openFieldNotifications() {
        // The ids are sent in the order of `fieldNotifications`.
        long[] ids = new long[fieldNotifications.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = fieldNotifications.get(i).getID();
        Intent intent = new Intent(this, FieldNotificationSelectionActivity.class);
        intent.putExtra("id_list", ids);
        intent.putExtra("activity_mode_param", 1);
        startActivityForResult(intent, REQUEST_NOTIFICATIONS);
    }

    public void openRouteMap(Plot plot) {
        Intent intent = new Intent(this, RouteMapActivity.class);
        // The route id is sent only when the plot has a known route. Otherwise `contains(null)` on
        // the `HashSet` below is false, so creation is disabled.
        if (plotRouteIds.get(plot.getId()) != null) intent.putExtra("route_id", plotRouteIds.get(plot.getId()).longValue());
        intent.putExtra("plot_id", plot.getId().longValue());
        intent.putExtra("creation_enabled", creationRouteIds.contains(plotRouteIds.get(plot.getId())));
        startActivityForResult(intent, REQUEST_MAP);
    }

    /**
     * Measures the visible control points that are not measured yet, one after another.
     */
    public void openMeasureSelector() {
        List<Long> ids = new ArrayList<>();
        // Only visible rows are taken, so the current filter limits what is measured. Plots stored
        // as measured or already reported measured here are skipped.
        for (Plot plot : adapter.visibleItems) {
            if (plot.getMeasured() != 1 && !measuredPlotIds.contains(plot.getId())) ids.add(plot.getId());
        }
        // With nothing left to measure, the user gets a toast and no screen is started.
        if (ids.isEmpty()) {
            DialogUtils.showToast(this, getString(R.string.start_route_nothing_to_measure), null);
            return;
        }
        long[] plotIdList = new long[ids.size()];
        for (int i = 0; i < plotIdList.length; i++) plotIdList[i] = ids.get(i);
        Intent intent = new Intent(this, MeasureSelector.class);
        intent.putExtra("plotIdList", plotIdList);
        startActivityForResult(intent, REQUEST_MEASURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTER) {
            // A cancelled filter screen leaves the current filter as it was.
            if (resultCode == RESULT_OK && data != null) {
                filterText = data.getStringExtra(FILTER_TEXT_VALUE);
                filterEntityId = data.hasExtra(FILTER_ENTITY_VALUE) ? data.getLongExtra(FILTER_ENTITY_VALUE, -1) : null;
                filterEntityName = data.getStringExtra(FILTER_ENTITY_VALUE_TEXT);
                filterMunicipality = data.getStringExtra(FILTER_MUNICIPALITY_VALUE);
                filterSpecies = data.getStringExtra(FILTER_SPECIES_VALUE);
                filterVariety = data.getStringExtra(FILTER_VARIETY_VALUE);
                filterStatus = data.getStringExtra(FILTER_STATUS_VALUE);
                int status = Arrays.asList(getResources().getStringArray(R.array.status_filter_values)).indexOf(filterStatus);
                // The status text is looked up in one array, and its index picks the code from a
                // second array that must be in the same order. For example, the second value gives
                // `status_filter_codes[1]`. Unknown or null text gives null, which shows all
                // states.
                measureFilterCodes = status < 0 ? null : Collections.singletonList(getResources().getIntArray(R.array.status_filter_codes)[status]);
                refreshControlPoints(false);
            }
            return;
        }
        // Any other result, including a cancelled one, merges the reported measured ids before the
        // reload.
        if (data != null && data.hasExtra("control_point_measured_list")) {
            for (long id : data.getLongArrayExtra("control_point_measured_list")) measuredPlotIds.add(id);
        }
        // The reload runs in the background, so the loop below still searches the `plots` list
        // from before this result.
        refreshControlPoints(true);
        if (requestCode == REQUEST_NOTIFICATIONS && resultCode == RESULT_OK && data != null && data.hasExtra("map_plot_id")) {
            long plotId = data.getLongExtra("map_plot_id", -1);
            for (Plot plot : plots) {
                // Unboxing compares the id numerically; the deduplication during loading means at
                // most one plot matches.
                if (plot.getId() == plotId) openRouteMap(plot);
            }
        }
    }

    /**
     * Plot list adapter that shows the items matching the last filter constraint.
     */
    public abstract static class FilterableListAdapter extends BaseAdapter implements Filterable {
        public Context context;
        public List<Plot> items;
        public List<Plot> visibleItems;
        public Filter filter;

        public FilterableListAdapter(Context context, List<Plot> items) {
            this.context = context;
            // Both fields start as the same list, so every item shows until a filter result is
            // published.
            this.items = items;
            this.visibleItems = items;
        }

        public abstract boolean matches(Object object, CharSequence constraint);

        public abstract void onFilterPublished();

        public abstract void onItemsUpdated();

        /**
         * The visible rows go back to the full list until the next filter publishes its result.
         */
        public void setItems(List<Plot> items) {
            this.items = items;
            this.visibleItems = items;
            onItemsUpdated();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null visible list counts as empty instead of throwing.
            return visibleItems != null ? visibleItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable across filtering.
            return position;
        }

        @Override
        public Filter getFilter() {
            // The filter is created lazily once and reused for every later constraint.
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    public FilterResults performFiltering(CharSequence constraint) {
                        List<Plot> matching = new ArrayList<>();
                        // Matching runs on a worker thread, so it iterates over a copy; `setItems`
                        // may replace `items` on the UI thread meanwhile.
                        for (Plot plot : new ArrayList<>(items)) {
                            if (matches(plot, constraint != null ? constraint : "")) matching.add(plot);
                        }
                        FilterResults results = new FilterResults();
                        results.values = matching;
                        results.count = matching.size();
                        return results;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void publishResults(CharSequence constraint, FilterResults results) {
                        // Runs on the UI thread and swaps in the matching list that was built off
                        // the main thread.
                        visibleItems = (List<Plot>) results.values;
                        onFilterPublished();
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }
    }
}
