/*
 * A generic DiffUtil callback for lists of any ContextualMediaItem subtype. Items match when their
 * getId values compare equal with ==, and matched items count as unchanged when
 * Intrinsics.areEqual finds them equal.
 */
package de.velvetec.music.util2;

import android.support.v7.util.DiffUtil;
import de.velvetec.music.model.item.ContextualMediaItem;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ItemDiffCallback<T extends ContextualMediaItem> extends DiffUtil.Callback {
  private final List<T> oldList;
  private final List<T> newList;

  @Override
  public int getOldListSize() {
    return this.oldList.size();
  }

  @Override
  public int getNewListSize() {
    return this.newList.size();
  }

  @Override
  public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
    return this.oldList.get(oldItemPosition).getId() == this.newList.get(newItemPosition).getId();
  }

  @Override
  public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
    // A false result here makes DiffUtil report a change at that position instead of a removal and
    // an insertion.
    return Intrinsics.areEqual(this.oldList.get(oldItemPosition), this.newList.get(newItemPosition));
  }

  public ItemDiffCallback(List<? extends T> oldList, List<? extends T> newList) {
    Intrinsics.checkParameterIsNotNull(oldList, "oldList");
    Intrinsics.checkParameterIsNotNull(newList, "newList");
    // Both lists are stored by reference; the raw cast only removes the wildcard so they fit
    // List<T>.
    this.oldList = (List) oldList;
    this.newList = (List) newList;
  }
}
