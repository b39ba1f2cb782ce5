/*
 * List row view that carries the id of the plot it shows, so adapter code can compare it before
 * reusing a recycled row. It adds no behaviour beyond the stored id.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.sylerio.plaguemanagement.activity.ListSelectionActivity;

/**
 * Radio row of the control point list: a ListSelectionActivity.ListRowView that also keeps the id
 * of the plot it shows, so a recycled row is reused only for the same plot.
 */
public class RadioRowView extends ListSelectionActivity.ListRowView {

	/**
	 * Null until setItemId is called, for instance on a newly inflated row.
	 */
	public Long itemId;

	public RadioRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
}
