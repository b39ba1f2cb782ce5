/*
 * Base screen for a list that is either only viewed or used to pick one entry, chosen by an
 * integer intent extra read in onCreate. onCreate builds the toolbar, list, empty-state text and
 * select button, then refreshView matches their visibility and the button's enabled state to the
 * adapter count and selectedPosition. loadData runs LoadDataTask, which shows a progress dialog,
 * calls the subclass's loadItems off the UI thread and hands the result to a
 * ListSelectionCallback. Subclasses supply loadItems and onSelect; the default adapter and the
 * home-button path both cast this to FieldNotificationSelectionActivity, so other subclasses must
 * avoid them.
 */
package com.sylerio.plaguemanagement.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogUtils;
import app.ui.DialogUtils.Callback;
import app.ui.DialogUtils.BaseListAdapter;
import app.ui.selector.FieldNotificationAdapter;
import app.ui.selector.ListSelectionCallback;

import com.sylerio.plaguemanagement.xarxaficat.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ListSelectionActivity<T> extends BaseActivity {

    public BaseListAdapter<T> adapter;
    public ListView listView;
    public TextView noResultsView;
    public Button selectButton;
    /**
     * -1 means nothing picked; refreshView keeps the select button disabled while it holds this
     * value.
     */
    public int selectedPosition = -1;
    public SelectionMode selectionMode;

    public enum SelectionMode {
        VIEW, SELECT
    }

    /**
     * Checkable list row whose checked state lives in its radio button, so a ListView in choice
     * mode can drive it directly.
     */
    public static class ListRowView extends RelativeLayout implements Checkable {

        public boolean selectable;
        public RadioButton radioButton;
        public TextView nameView;
        public TextView subnameView;
        public Integer itemPosition;

        public ListRowView(Context context) {
            this(context, true);
        }

        /**
         * The attributes are ignored: a row inflated from XML is always selectable and uses the
         * default row layout.
         */
        public ListRowView(Context context, AttributeSet attrs) {
            this(context, true);
        }

        public ListRowView(Context context, boolean selectable) {
            this(context, selectable, null);
        }

        /**
         * A null rowLayoutId falls back to the radio-row layout; any layout passed must contain
         * the same radio, name and subname ids, because the radio button is used without a null
         * check.
         */
        public ListRowView(Context context, boolean selectable, Integer rowLayoutId) {
            super(context);
            this.selectable = selectable;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = inflater.inflate(rowLayoutId == null
                        ? R.layout.selection_list_radio_element_row : rowLayoutId, this);
                this.radioButton = (RadioButton) view.findViewById(R.id.list_row_radio);
                this.radioButton.setVisibility(this.selectable ? VISIBLE : GONE);
                // A non-selectable row hides its radio and shows the optional margin view in its
                // place.
                if (!this.selectable) {
                    View marginView = view.findViewById(R.id.row_margin);
                    if (marginView != null) {
                        marginView.setVisibility(VISIBLE);
                    }
                }
                this.nameView = (TextView) view.findViewById(R.id.list_row_name);
                this.subnameView = (TextView) view.findViewById(R.id.list_row_subname);
            }
            // Null until setItemPosition is called, so callers of getItemPosition must handle an
            // unbound row.
            this.itemPosition = null;
        }

        public Integer getItemPosition() {
            return this.itemPosition;
        }

        @Override
        public boolean isChecked() {
            return this.radioButton.isChecked();
        }

        /**
         * Calls are ignored on non-selectable rows, so their hidden radio never becomes checked;
         * toggle follows the same rule.
         */
        @Override
        public void setChecked(boolean checked) {
            if (this.selectable) {
                this.radioButton.setChecked(checked);
            }
        }

        public void setItemPosition(int position) {
            this.itemPosition = position;
        }

        public void setName(String name) {
            this.nameView.setText(name);
        }

        /**
         * The subname view is only ever made visible here, so a recycled row keeps it visible
         * after one call.
         */
        public void setSubname(CharSequence subname) {
            this.subnameView.setVisibility(View.VISIBLE);
            this.subnameView.setText(subname);
        }

        @Override
        public void toggle() {
            if (this.selectable) {
                this.radioButton.toggle();
            }
        }
    }

    /**
     * Loads the list data in the background and delivers the result, or null on any failure, to a
     * Callback on the UI thread.
     */
    public static class LoadDataTask extends AsyncTask<Void, Void, Object> {

        public int messageResId = R.string.loading_data_msg;
        /**
         * Held weakly so a task still running does not keep a finished activity reachable; each
         * step returns early once it is cleared.
         */
        public WeakReference<Activity> activityRef;
        public ProgressDialog progressDialog;
        public Callback callback;

        public LoadDataTask(Activity activity, Callback callback) {
            this(activity, callback, null);
        }

        public LoadDataTask(Activity activity, Callback callback, Integer messageResId) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.callback = callback;
            // Only a positive id replaces the default loading message; null or 0 keep it.
            if (messageResId != null && messageResId > 0) {
                this.messageResId = messageResId;
            }
        }

        @Override
        public Object doInBackground(Void... params) {
            try {
                if (this.activityRef == null || this.activityRef.get() == null) {
                    return null;
                }
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    // Any exception from loadItems, including a failed cast when the activity is
                    // not a ListSelectionActivity, is caught and turned into a null result.
                    return ((ListSelectionActivity<?>) activity).loadItems(activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        public void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // A cancelled task or a collected activity drops the result without calling the
            // callback, and the progress dialog is not dismissed on these paths.
            if (isCancelled() || this.activityRef == null) {
                return;
            }
            final Activity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            if (progressDialog != null) {
                // The dialog is dismissed before the callback runs, so the callback sees the
                // screen without the loading overlay.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (callback != null) {
                            callback.onHandle(result);
                        }
                    }
                });
            } else if (this.callback != null) {
                this.callback.onHandle(result);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (this.activityRef == null) {
                return;
            }
            Activity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Kept in a field so onPostExecute can dismiss the same dialog.
            progressDialog = DialogUtils.showProgressDialog(activity, null, activity.getString(messageResId), true, false);
        }
    }

    /**
     * Each call starts a new task; an AsyncTask instance can be executed only once.
     */
    @Override
    public void loadData() {
        LoadDataTask task = new LoadDataTask(this, new ListSelectionCallback(this));
        task.execute();
    }

    public abstract Object loadItems(Activity activity);

    public abstract void onSelect();

    /**
     * The extra is an ordinal of SelectionMode: 0 gives VIEW, 1 gives SELECT, and a missing extra
     * also gives VIEW. Any other value is out of range for values().
     */
    public void readSelectionMode() {
        Intent intent = getIntent();
        this.selectionMode = intent.hasExtra("activity_mode_param")
                ? SelectionMode.values()[intent.getIntExtra("activity_mode_param", 0)] : SelectionMode.VIEW;
    }

    /**
     * Safe to call before views exist; each part is skipped while its views are null. Example:
     * with an adapter count of 0 the list is hidden and the no-results text shown; with 3 items
     * the reverse.
     */
    public void refreshView() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        if (this.listView != null && this.noResultsView != null) {
            if (this.listView.getAdapter().getCount() <= 0) {
                this.listView.setVisibility(View.GONE);
                this.noResultsView.setVisibility(View.VISIBLE);
            } else {
                this.listView.setVisibility(View.VISIBLE);
                this.noResultsView.setVisibility(View.GONE);
            }
        }
        if (this.selectButton != null) {
            this.selectButton.setEnabled(this.selectedPosition != -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured for the click listener, whose own this is the anonymous listener.
        final ListSelectionActivity<T> me = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_list_activity);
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
        readSelectionMode();
        this.listView = (ListView) findViewById(R.id.data_list);
        // A subclass can set adapter before calling super.onCreate to replace the default
        // FieldNotificationAdapter, which starts with an empty list.
        if (this.adapter == null) {
            FieldNotificationSelectionActivity activity = (FieldNotificationSelectionActivity) this;
            this.adapter = (BaseListAdapter<T>) new FieldNotificationAdapter(activity, activity, new ArrayList<>());
        }
        this.listView.setAdapter(this.adapter);
        this.noResultsView = (TextView) findViewById(R.id.data_list_no_results);
        this.selectButton = findViewById(R.id.select_item_button);
        // In VIEW mode the select button is hidden, so onSelect can only be reached in SELECT
        // mode.
        this.selectButton.setVisibility(this.selectionMode == SelectionMode.VIEW ? View.GONE : View.VISIBLE);
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.onSelect();
            }
        });
        if (this.selectionMode == SelectionMode.SELECT) {
            TextView headerText = (TextView) findViewById(R.id.text_header);
            headerText.setText(R.string.select_field_notification_element);
            headerText.setVisibility(View.VISIBLE);
        }
        // Runs once with the empty adapter, so the no-results text shows and the select button is
        // disabled until data arrives.
        refreshView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here; other items go to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        FieldNotificationSelectionActivity activity = (FieldNotificationSelectionActivity) this;
        // Passes result code 0, the value of Activity.RESULT_CANCELED, with no data before
        // closing.
        activity.finishWithResult(0, null);
        activity.finish();
        return true;
    }
}
