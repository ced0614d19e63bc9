/*
 * Tells DiffUtil how two lists of radio stations differ. Rows match when their station ids are
 * equal, and a matched row counts as unchanged only when the two station objects are equal.
 */
package de.velvetec.music.util2;

import android.support.v7.util.DiffUtil;
import de.velvetec.music.radio.RadioStation;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DataSetDiffCallback extends DiffUtil.Callback {
  private final List<RadioStation> oldDataSet;
  private final List<RadioStation> newDataSet;

  @Override
  public int getOldListSize() {
    return this.oldDataSet.size();
  }

  @Override
  public int getNewListSize() {
    return this.newDataSet.size();
  }

  @Override
  public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
    // Matching by station id lets DiffUtil report an edited station as a change at its position
    // rather than as a removal plus an insertion.
    return this.oldDataSet.get(oldItemPosition).getStationId() == this.newDataSet.get(newItemPosition).getStationId();
  }

  @Override
  public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
    // Intrinsics.areEqual handles nulls and otherwise calls equals, so content equality rests on
    // RadioStation's equals.
    return Intrinsics.areEqual(this.oldDataSet.get(oldItemPosition), this.newDataSet.get(newItemPosition));
  }

  public DataSetDiffCallback(List<? extends RadioStation> oldDataSet, List<? extends RadioStation> newDataSet) {
    Intrinsics.checkParameterIsNotNull(oldDataSet, "oldDataSet");
    Intrinsics.checkParameterIsNotNull(newDataSet, "newDataSet");
    // The raw cast only drops the wildcard bound. Both lists are kept by reference, so they must
    // not change while DiffUtil is comparing them.
    this.oldDataSet = (List) oldDataSet;
    this.newDataSet = (List) newDataSet;
  }
}
