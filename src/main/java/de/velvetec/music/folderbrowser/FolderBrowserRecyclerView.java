/*
 * A RecyclerView that swaps itself with an optional empty view depending on whether its adapter
 * has items. setAdapter moves the one EmptyViewObserver from the old adapter to the new one, and
 * that observer calls back through onAdapterChanged. Visibility is therefore recomputed after each
 * adapter swap, after each setEmptyView call, and after each change, insert or remove the adapter
 * reports. Until both an empty view and an adapter are set, neither visibility is touched.
 */
package de.velvetec.music.folderbrowser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class FolderBrowserRecyclerView extends RecyclerView {
  private View emptyView;
  private final EmptyViewObserver observer;

  /**
   * A static entry point that EmptyViewObserver uses to reach the private updateVisibility.
   */
  public static final void onAdapterChanged(FolderBrowserRecyclerView recyclerView) {
    recyclerView.updateVisibility();
  }

  // shows the empty view instead of the list while the adapter has no items
  private final void updateVisibility() {
    int state;
    int emptyViewVisibility;
    // With no empty view or no adapter, nothing changes, so the list keeps whatever visibility it
    // last had.
    if (this.emptyView != null && getAdapter() != null) {
      boolean showEmptyView;
      boolean showList;
      // state is 1 for an empty adapter and 0 otherwise. For example, zero items gives state 1, so
      // the empty view becomes VISIBLE and the list GONE.
      state = getAdapter().getItemCount() == 0 ? 1 : 0;
      showEmptyView = state != 0;
      if (showEmptyView) {
        emptyViewVisibility = View.VISIBLE;
      } else {
        emptyViewVisibility = View.GONE;
      }
      // The empty view and the list always get opposite visibilities.
      this.emptyView.setVisibility(emptyViewVisibility);
      // state is reused: it first holds the emptiness flag, then the list's visibility constant.
      showList = state == 0;
      if (showList) {
        state = View.VISIBLE;
      } else {
        state = View.GONE;
      }
      setVisibility(state);
    }
  }

  @Override
  public void setAdapter(RecyclerView.Adapter newAdapter) {
    // The old adapter is read before super.setAdapter replaces it, so the shared observer can be
    // unregistered from it. Without this, the old adapter would keep calling back into this view.
    RecyclerView.Adapter adapter = getAdapter();
    if (adapter != null) {
      adapter.unregisterAdapterDataObserver(this.observer);
    }
    super.setAdapter(newAdapter);
    if (newAdapter != null) {
      newAdapter.registerAdapterDataObserver(this.observer);
    }
    // Recompute right away, since the observer only reacts to later notifications from the
    // adapter.
    updateVisibility();
  }

  public final void setEmptyView(View view) {
    Intrinsics.checkParameterIsNotNull(view, "emptyView");
    this.emptyView = view;
    updateVisibility();
  }

  public FolderBrowserRecyclerView(Context context) {
    super(context);
    Intrinsics.checkParameterIsNotNull(context, "context");
    // Each view gets exactly one observer, so the register and unregister calls in setAdapter
    // always act on the same object.
    this.observer = new EmptyViewObserver(this);
  }

  public FolderBrowserRecyclerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
    this.observer = new EmptyViewObserver(this);
  }

  public FolderBrowserRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(attributeSet, "attrs");
    this.observer = new EmptyViewObserver(this);
  }
}
