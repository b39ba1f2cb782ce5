/*
 * Toggles every element of the sync selection list between all checked and none checked, keeping
 * the adapter's checkedCount, the label text and the header checkbox in step. The clicked view's
 * tag holds the state set by the previous click, so the button alternates.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.Iterator;

/**
 * Manages the "Select All/None" button logic in SynchronizeBase.
 */
public class SelectAllListener implements View.OnClickListener {
    public final TextView selectLabel;
    public final CheckBox selectCheckBox;
    public final SynchronizeBase.CheckElementAdapter listAdapter;

    @Override
    public void onClick(View v) {
        Boolean prevState = (Boolean) v.getTag();

        // A view with no tag yet counts as unchecked, so the first click selects all.
        if (prevState==null)
            prevState = false;

        // After selecting all, the label offers select none, and the reverse after clearing.
        int selectAllText = !prevState ? R.string.select_none_m_text : R.string.select_all_m_text;
        selectLabel.setText(selectAllText);
        selectCheckBox.setChecked(!prevState);
        if (!prevState) {
            // The adapter passed in must be a SelectableListAdapter and its items must be
            // SelectableElement instances, or the casts fail.
            SelectableListAdapter adapter = (SelectableListAdapter) listAdapter;
            Iterator iterator = adapter.items.iterator();
            while (iterator.hasNext())
                ((SynchronizeBase.SelectableElement) iterator.next()).checked = true;
            // checkedCount is set directly to match the new check states, not recounted.
            adapter.checkedCount = adapter.items.size();
            adapter.notifyDataSetChanged();
            adapter.onRowClicked(null);
        } else {
            SelectableListAdapter adapter = (SelectableListAdapter) listAdapter;
            Iterator iterator = adapter.items.iterator();
            while (iterator.hasNext())
                ((SynchronizeBase.SelectableElement) iterator.next()).checked = false;
            adapter.checkedCount = 0;
            adapter.notifyDataSetChanged();
            adapter.onRowClicked(null);
        }
        v.setTag(!prevState);
    }

    public SelectAllListener(SynchronizeBase synchronizeBase, TextView selectLabel, CheckBox selectCheckBox, SynchronizeBase.CheckElementAdapter listAdapter) {
        this.selectLabel = selectLabel;
        this.selectCheckBox = selectCheckBox;
        this.listAdapter = listAdapter;
    }
}
