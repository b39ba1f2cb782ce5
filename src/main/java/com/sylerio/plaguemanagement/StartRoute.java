/*
 * Overrides the variety filter tag click to show a tooltip with the species and variety filters
 * joined by a space; other tags go to the base handling.
 */
package com.sylerio.plaguemanagement;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class StartRoute extends StartRouteBase {
 @Override
 public void onFilterTagClicked(int tagId) {
  switch (tagId) {
   case R.id.filter_variety_tag:
    StringBuilder text = new StringBuilder();

    if (filterSpecies != null && !filterSpecies.isEmpty())
     text.append(filterSpecies);
    // The space is added only after species text, so species X and variety Y give "X Y". With both
    // empty, no tooltip is shown.
    if (filterVariety != null && !filterVariety.isEmpty())
     text.append(text.length() > 0 ? " " : "").append(filterVariety);
    // Show the tag info
    if (text.length() > 0)
     showTagTooltip(String.format(getString(R.string.show_filter_tag_info), text), filterVarietyTag);

    break;
   default:
    super.onFilterTagClicked(tagId);
   break;
  }
 }
}
