/*
 * Draws a tab strip's underline: a full-width bottom border, plus a thick indicator under the
 * child at selectedPosition. The indicator slides toward the next child and blends into its colour
 * as positionOffset goes from 0 to 1. selectedPosition, positionOffset and colorizer are public
 * fields set from outside and read on each draw; when colorizer is null, a single-colour default
 * is used.
 */
package app.ui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.sylerio.plaguemanagement.widget.SlidingTabLayout;

public class TabIndicatorView extends LinearLayout {

	public static final int DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;

	public final int bottomBorderThickness;
	public final Paint bottomBorderPaint;

	public final int selectedIndicatorThickness;
	public final Paint selectedIndicatorPaint;

	public final SimpleTabColorizer defaultColorizer;

	public int selectedPosition;
	public float positionOffset;
	public SlidingTabLayout.TabColorizer colorizer;

	public TabIndicatorView(Context context) {
		this(context, null);
	}

	public TabIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A LinearLayout skips onDraw by default, so without this call no indicator or border
		// would ever be painted.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;
		final TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		int primaryColor = outValue.data;

		// The border uses the theme foreground's RGB at alpha 0x26, that is 38 of 255 or about 15%
		// opacity.
		final int themeForegroundColor = Color.argb(DEFAULT_BOTTOM_BORDER_COLOR_ALPHA, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer.colors = new int[] { 0xFF33B5E5 };

		// 0f times any density is 0, so the border rectangle has zero height.
		bottomBorderThickness = (int) (0f * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(themeForegroundColor);

		// 3 dp converted to pixels, for example 6 px at density 2.0.
		selectedIndicatorThickness = (int) (3f * density);
		selectedIndicatorPaint = new Paint();
	}

	public static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		public int[] colors;

		@Override
		public final int getIndicatorColor(int position) {
			// Colours cycle by position, so with three colours position 4 uses colors[1]. The
			// array must be non-empty, or the modulo throws.
			return colors[position % colors.length];
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// selectedPosition must be a valid child index.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Interpolation happens only while scrolling toward a following tab, never from the
			// last one.
			if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// Blend the two indicator colors by the scroll offset
					float inverseRatio = 1.0f - positionOffset;
					// Each channel is mixed linearly; for example, at offset 0.25 a red of 200
					// moving toward 0 gives 0 * 0.25 + 200 * 0.75 = 150.
					float red = Color.red(nextColor) * positionOffset + Color.red(color) * inverseRatio;
					float green = Color.green(nextColor) * positionOffset + Color.green(color) * inverseRatio;
					float blue = Color.blue(nextColor) * positionOffset + Color.blue(color) * inverseRatio;
					color = Color.rgb((int) red, (int) green, (int) blue);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				// The edges move linearly; for example, left 0 and next left 100 at offset 0.5
				// give 50.
				left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
				right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
			}

			selectedIndicatorPaint.setColor(color);

			canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
		}

		// The border spans the full width and is drawn after the indicator, so it paints over the
		// indicator's bottom edge.
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
	}
}
