/*
 * Shows a list of stations, one SearchResultHolder per row, from the list passed to the
 * constructor. Every holder is given the client and a click listener that passes the holder and
 * station to the caller's callback. The adapter never sends change notifications itself, so the
 * list it shows is the one it was given.
 */
package de.velvetec.music.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import de.velvetec.music.api.DarFmClient;
import de.velvetec.music.api.Station;
import de.velvetec.music.ui.viewholder.SearchResultHolders;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SearchResultsAdapter extends RecyclerView.Adapter {
    /**
     * Stored as given; both the count and the binding read it directly at each call.
     */
    private final List<? extends Station> results;
    /**
     * Not used by the adapter itself; it is handed to each holder when the holder is created.
     */
    private final DarFmClient api;

    /**
     * Caller's callback; it gets the holder and the station but not the view that was clicked.
     */
    private final Function2<? super SearchResultHolders.SearchResultHolder, ? super Station, Unit> onClickListener;

    public SearchResultsAdapter(List<? extends Station> results,
                                DarFmClient api,
                                Function2<? super SearchResultHolders.SearchResultHolder, ? super Station, Unit> onClickListener) {
        Intrinsics.checkParameterIsNotNull(results, "results");
        Intrinsics.checkParameterIsNotNull(api, "api");
        Intrinsics.checkParameterIsNotNull(onClickListener, "onClickListener");
        this.results = results;
        this.api = api;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return this.results.size();
    }

    public SearchResultHolders.SearchResultHolder createHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // Each holder gets its own listener instance, but every instance forwards to the same
        // caller callback.
        return new SearchResultHolders.SearchResultHolder(viewGroup, new SearchResultsAdapter.SearchResultClickListener(), null, this.api);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((SearchResultHolders.SearchResultHolder) holder, position);
    }

    public void bindHolder(SearchResultHolders.SearchResultHolder holder, int position) {
        // The station is looked up before the null check, so a position outside the list fails
        // even when no holder is given.
        Station station = this.results.get(position);
        if (holder != null) {
            holder.bind(station, position);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.createHolder(viewGroup, viewType);
    }

    /**
     * Turns the holder's three-argument click callback into the caller's two-argument one. The
     * clicked view is dropped, so the callback cannot tell which view inside the row was tapped.
     */
    private final class SearchResultClickListener extends Lambda<Unit> implements Function3<SearchResultHolders.SearchResultHolder, View, Station, Unit> {
        SearchResultClickListener() {
            super(3);
        }

        @Override
        public Unit invoke(SearchResultHolders.SearchResultHolder holder, View view, Station station) {
            this.onClick(holder, view, station);
            return Unit.INSTANCE;
        }

        public void onClick(SearchResultHolders.SearchResultHolder holder, View view, Station station) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(station, "item");
            SearchResultsAdapter.this.onClickListener.invoke(holder, station);
        }
    }

}
