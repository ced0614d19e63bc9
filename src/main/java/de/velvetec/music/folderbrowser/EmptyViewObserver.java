/*
 * Passes adapter notifications on to the owning FolderBrowserRecyclerView so it can recheck its
 * empty view. Plain changes, range insertions and range removals all trigger the same recheck,
 * while range changes and moves keep the no-op defaults of AdapterDataObserver.
 */
package de.velvetec.music.folderbrowser;

import android.support.v7.widget.RecyclerView;

public final class EmptyViewObserver extends RecyclerView.AdapterDataObserver {
  final FolderBrowserRecyclerView owner;

  @Override
  public void onChanged() {
    FolderBrowserRecyclerView.onAdapterChanged(this.owner);
  }

  @Override
  public void onItemRangeInserted(int positionStart, int itemCount) {
    FolderBrowserRecyclerView.onAdapterChanged(this.owner);
  }

  @Override
  public void onItemRangeRemoved(int positionStart, int itemCount) {
    FolderBrowserRecyclerView.onAdapterChanged(this.owner);
  }

  EmptyViewObserver(FolderBrowserRecyclerView owner) {
    this.owner = owner;
  }
}
