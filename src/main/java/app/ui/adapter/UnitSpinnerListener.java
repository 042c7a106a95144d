package app.ui.adapter;

import android.view.View;
import android.widget.AdapterView;

import app.model.ScoredValue;
import app.model.StyleConfig;

import java.util.ArrayList;

/**
 * On selection, stores the spinner index in selectedUnitIndex and the chosen unit's ratio in selectedUnitRatio.
 * The quantity callbacks multiply entered amounts by that selectedUnitRatio.
 */
class UnitSpinnerListener implements AdapterView.OnItemSelectedListener {

  final StyleConfig item;
  final ArrayList units;

  UnitSpinnerListener(StockSelectAdapter adapter, StyleConfig target, ArrayList unitList) {
    item = target;
    units = unitList;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    item.selectedUnitIndex = position;
    // units must hold ScoredValue entries in the same order as the spinner, or this cast or index
    // fails.
    item.selectedUnitRatio = ((ScoredValue) units.get(position)).ratio;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }
}
