/*
 * Base for RecyclerView rows that inflate a layout, remember the item last bound, and forward
 * clicks and long clicks on the row to Kotlin function listeners as (holder, view, item). bind
 * must have run before the row is tapped, because both handlers read the stored item.
 */
package de.velvetec.music.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public abstract class ClickableViewHolder<VH, T> extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    private final Function3<VH, View, T, Unit> clickListener;
    private final Function3<VH, View, T, Boolean> longClickListener;

    private T item;

    public ClickableViewHolder(int layoutRes,
                               ViewGroup parent,
                               Function3<? super VH, ? super View, ? super T, Unit> onClickListener,
                               Function3<? super VH, ? super View, ? super T, Boolean> longClickListener) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));

        this.clickListener = (Function3<VH, View, T, Unit>) onClickListener;
        this.longClickListener = (Function3<VH, View, T, Boolean>) longClickListener;

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public final T getItem() {
        return item;
    }

    public void bind(T item, int position) {
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        T item = this.item;
        if (item == null) {
            // A click before any bind has stored an item throws a NullPointerException here.
            Intrinsics.throwNpe();
        }

        clickListener.invoke((VH) this, v, item);
    }

    @Override
    public final boolean onLongClick(View v) {
        // With no long-click listener, or one that returns null, false is returned, so the long
        // press is reported as not handled.
        if (longClickListener != null) {
            T item = this.item;
            if (item == null) {
                Intrinsics.throwNpe();
            }

            Boolean handled = longClickListener.invoke((VH) this, v, item);
            if (handled != null) {
                return handled;
            }
        }

        return false;
    }
}
