/*
 * On click, shows the full HTML held in a truncated TextView's tag as a long toast placed over the
 * view. It reuses the selector's single toast slot.
 */
package app.ui;

import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class HtmlToastClickListener implements View.OnClickListener {

    public final MeasureSelectorBase selector;

    public HtmlToastClickListener(final MeasureSelectorBase selector) {
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        // Any failure is swallowed and the click does nothing, such as a view that is not a
        // TextView or a tag that is not a String.
        try {
            // Shows full html in a toast when clicking on a truncated textView.
            TextView txt = (TextView) v;
            if (DialogUtils.isEllipsized(txt)) {
                String html = (String) txt.getTag();
                Spanned htmlSpan = Html.fromHtml(
                        html,
                        new DialogUtils.ResourceImageGetter(selector),
                        new html.lists.ListTagHandler());
                // Cancelling first keeps only one toast on screen. The new toast is stored on the
                // selector so the next click or launch can cancel it.
                selector.cancelToast();
                selector.toast = Toast.makeText(
                        ApplicationBase.getAppContext(),
                        htmlSpan,
                        Toast.LENGTH_LONG);
                // Top-left gravity with the view's screen coordinates as offsets pins the toast's
                // corner to the view's corner.
                int[] location = {0, 0};
                txt.getLocationOnScreen(location);
                selector.toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1]);
                selector.toast.show();
            }
        } catch (Exception ignore) {
            // Do nothing when click.
        }
    }
}
