package de.velvetec.music.util2;

import de.velvetec.music.model.item.ContextualMediaItem;

import java.util.List;

import kotlin.f.b.h;

/**
 * Diff callback for media item lists: items are the same when their ids match, and their contents
 * are the same when the two items are equal.
 */
public final class ItemDiffCallback<T extends ContextualMediaItem> extends android.support.v7.i.b_2.a_2 {
  private final List<T> oldList;
  private final List<T> newList;

  @Override
  public int a() {
    return this.oldList.size();
  }

  @Override
  public int b() {
    return this.newList.size();
  }

  @Override
  public boolean a(int oldItemPosition, int newItemPosition) {
    // Identity compares ids only, so an item whose other fields changed is reported as changed,
    // not as removed and re-added.
    return ((((ContextualMediaItem) this.oldList.get(oldItemPosition)).getId() == ((ContextualMediaItem) this.newList.get(newItemPosition)).getId()) ? 1 : null) != null;
  }

  @Override
  public boolean b(int oldItemPosition, int newItemPosition) {
    // Content check uses equality of the whole item, with null-safe comparison.
    return h.a((ContextualMediaItem) this.oldList.get(oldItemPosition), (ContextualMediaItem) this.newList.get(newItemPosition));
  }

  public ItemDiffCallback(List<? extends T> oldList, List<? extends T> newList) {
    h.b(oldList, "oldList");
    h.b(newList, "newList");
    this.oldList = (List) oldList;
    this.newList = (List) newList;
  }
}
