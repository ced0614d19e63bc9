package de.velvetec.music.util2;

import de.velvetec.music.radio.RadioStation;

import java.util.List;

import kotlin.f.b.h;

/**
 * Diff callback for radio station lists: the station id decides identity, full equality decides
 * whether contents changed.
 */
public final class DataSetDiffCallback extends android.support.v7.i.b_2.a_2 {
  private final List<RadioStation> oldDataSet;
  private final List<RadioStation> newDataSet;

  @Override
  public int a() {
    return this.oldDataSet.size();
  }

  @Override
  public int b() {
    return this.newDataSet.size();
  }

  @Override
  public boolean a(int oldItemPosition, int newItemPosition) {
    // Stations with equal ids count as the same item even if other fields differ.
    return ((((RadioStation) this.oldDataSet.get(oldItemPosition)).getStationId() == ((RadioStation) this.newDataSet.get(newItemPosition)).getStationId()) ? 1 : null) != null;
  }

  @Override
  public boolean b(int oldItemPosition, int newItemPosition) {
    return h.a((RadioStation) this.oldDataSet.get(oldItemPosition), (RadioStation) this.newDataSet.get(newItemPosition));
  }

  public DataSetDiffCallback(List<? extends RadioStation> oldDataSet, List<? extends RadioStation> newDataSet) {
    h.b(oldDataSet, "oldDataSet");
    h.b(newDataSet, "newDataSet");
    this.oldDataSet = (List) oldDataSet;
    this.newDataSet = (List) newDataSet;
  }
}
