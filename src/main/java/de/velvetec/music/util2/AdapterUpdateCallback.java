package de.velvetec.music.util2;

import android.support.v7.widget.RecyclerView;

import kotlin.f.b.h;

/**
 * Forwards list update callbacks to an adapter, shifting every position by a fixed offset, e.g.
 * offset 1 turns position 0 into adapter position 1 to leave room for a leading item.
 */
public final class AdapterUpdateCallback implements android.support.v7.i.c_2 {
  private final RecyclerView.a_2<?> adapter;
  private final int offset;

  @Override
  public void a(int position, int count) {
    this.adapter.f(this.offset + position, count);
  }

  @Override
  public void b(int position, int count) {
    this.adapter.g(this.offset + position, count);
  }

  @Override
  public void c(int fromPosition, int toPosition) {
    // Both ends of a move are shifted so they stay in the adapter's coordinate space.
    this.adapter.e(this.offset + fromPosition, this.offset + toPosition);
  }

  @Override
  public void a(int position, int count, Object payload) {
    this.adapter.b(this.offset + position, count, payload);
  }

  public AdapterUpdateCallback(RecyclerView.a_2<?> adapter, int offset) {
    h.b(adapter, "adapter");
    this.adapter = adapter;
    this.offset = offset;
  }
}
