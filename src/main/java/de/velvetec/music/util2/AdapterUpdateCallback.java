/*
 * Forwards DiffUtil list updates to a RecyclerView adapter and shifts each position by a fixed
 * offset. With offset 2, an insertion at list position 0 is reported to the adapter at position 2.
 */
package de.velvetec.music.util2;

import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class AdapterUpdateCallback implements ListUpdateCallback {
  private final RecyclerView.Adapter<?> adapter;
  private final int offset;

  @Override
  public void onInserted(int position, int count) {
    this.adapter.notifyItemRangeInserted(this.offset + position, count);
  }

  @Override
  public void onRemoved(int position, int count) {
    this.adapter.notifyItemRangeRemoved(this.offset + position, count);
  }

  @Override
  public void onMoved(int fromPosition, int toPosition) {
    // Both ends of a move are shifted: with offset 3, a move from 0 to 4 becomes a move from 3 to
    // 7.
    this.adapter.notifyItemMoved(this.offset + fromPosition, this.offset + toPosition);
  }

  @Override
  public void onChanged(int position, int count, Object payload) {
    // The payload is passed through unchanged, so partial-bind payloads from DiffUtil still reach
    // the adapter.
    this.adapter.notifyItemRangeChanged(this.offset + position, count, payload);
  }

  public AdapterUpdateCallback(RecyclerView.Adapter<?> adapter, int offset) {
    Intrinsics.checkParameterIsNotNull(adapter, "adapter");
    this.adapter = adapter;
    this.offset = offset;
  }
}
