/*
 * Flips the checked state of the CheckBox stored under the R.id.item_cb tag of the clicked view; a
 * clicked view without that tag makes the call fail.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import com.sylerio.plaguemanagement.RouteMapBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Toggles the CheckBox tagged on the clicked view in RouteMapBase.
 */
public class CheckBoxToggleListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        CheckBox theCheckbox = (CheckBox) v.getTag(R.id.item_cb);
        theCheckbox.setChecked(!theCheckbox.isChecked());
    }

    public CheckBoxToggleListener(RouteMapBase routeMapActivity) {}
}
