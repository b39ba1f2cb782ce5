/*
 * Click listener that, whatever view was clicked, has the recover-data activity unbind and finish.
 */
package app.ui;

import android.view.View;

import com.sylerio.plaguemanagement.RecoverDataBase;

public class RecoverDataClickListener implements View.OnClickListener {

    public final RecoverDataBase activity;

    public RecoverDataClickListener(final RecoverDataBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.unbindAndFinish();
    }

}
