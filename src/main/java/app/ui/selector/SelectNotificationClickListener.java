/*
 * Records the tagged row position as the activity's selectedPosition and then calls onSelect, so
 * the position is stored before onSelect runs. Views without an R.id.item_pos tag are ignored.
 */
package app.ui.selector;

import android.view.View;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class SelectNotificationClickListener implements View.OnClickListener {
	public final FieldNotificationAdapter adapter;

	public SelectNotificationClickListener(FieldNotificationAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		Integer position = (Integer) view.getTag(R.id.item_pos);
		if (position != null) {
			adapter.activity.selectedPosition = position;
			adapter.activity.onSelect();
		}
	}
}
