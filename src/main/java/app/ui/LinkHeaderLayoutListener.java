/*
 * One-shot layout listener that styles a header TextView as a link if its text turns out truncated
 * once laid out, using the link colour and an underline. It then unregisters itself.
 */
package app.ui;

import android.graphics.Paint;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.sylerio.plaguemanagement.MeasureSelectorBase;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class LinkHeaderLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MeasureSelectorBase selector;

    public final TextView view;

    public LinkHeaderLayoutListener(final MeasureSelectorBase selector,
                                    final TextView view) {
        this.selector = selector;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Set the header link looking like a link when text is truncated.
        if (DialogUtils.isEllipsized(view)) {
            view.setTextColor(selector.getResources().getColor(R.color.text_color_link_header));
            // OR-ing keeps the existing paint flags and adds the underline.
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        // The newer method name exists from API 16 on, so the branch picks whichever one exists.
        // Removing the listener makes the styling run only on the first layout pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

}
