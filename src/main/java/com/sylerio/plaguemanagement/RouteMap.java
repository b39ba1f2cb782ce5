/*
 * Supplies the route map's category and variety filters by reading the selected values of two
 * spinners in the given view. Each returns null when its spinner is absent or nothing is selected.
 */
package com.sylerio.plaguemanagement;

import android.view.View;
import android.widget.Spinner;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class RouteMap extends RouteMapBase {
 @Override
 public String getSelectedCategory(View v) {
  String plague = null;

  // plague category filter
  Spinner filter = (Spinner) v.findViewById(R.id.tool_custom_dialog_text_category_spinner);
  if (filter != null) {
   int position = filter.getSelectedItemPosition();
   // A negative position means no selection. The adapter must be an OptionAdapter whose values are
   // strings, or the casts throw.
   if (position >= 0)
    plague = (String) ((OptionAdapter) filter.getAdapter()).getValue(position);
  }

  return plague;
 }

 @Override
 public String getSelectedVariety(View v) {
  String inventariotaxon = null;

  // plague variety filter
  Spinner filter = (Spinner) v.findViewById(R.id.tool_custom_dialog_text_variety_spinner);
  if (filter != null) {
   int position = filter.getSelectedItemPosition();
   if (position >= 0)
    inventariotaxon = (String) ((OptionAdapter) filter.getAdapter()).getValue(position);
  }

  return inventariotaxon;
 }
}
