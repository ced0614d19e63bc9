/*
 * Section rows for a RecyclerView: a header with a title and an action button, and a section that
 * hosts its own nested RecyclerView of fixed height under a title and a button. Both inflate their
 * layouts without attaching them to the parent and find their children by id through kotterknife.
 * Only the bind methods that take a click listener make the button visible, and nothing here hides
 * it again.
 */
package de.velvetec.music.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kotterknife.ButterKnifeKt;

import de.velvetec.music.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

public abstract class SectionViewHolders {
	public static final class HeaderSectionViewHolder extends RecyclerView.ViewHolder {
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HeaderSectionViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HeaderSectionViewHolder.class), "button", "getButton()Landroid/widget/Button;"))};
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty buttonView = ButterKnifeKt.bindView(this, R.id.item_button);

		public HeaderSectionViewHolder(ViewGroup parent) {
			// attachToRoot is false because the RecyclerView adds the item view itself; attaching
			// here would give the view a parent before the RecyclerView does.
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_section_header, parent, false));
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[0]);
		}

		public final Button getButton() {
			return (Button) buttonView.getValue(this, viewProperties[1]);
		}

		public final void setTitle(int titleRes) {
			// Resolves the string through the view's context, so the text follows that context's
			// current resources.
			getTitle().setText(getTitle().getContext().getString(titleRes));
		}

		public final void bindHeader(int titleRes, int buttonRes, Function2<? super HeaderSectionViewHolder, ? super Button, Unit> buttonClickListener) {
			setTitle(titleRes);
			getButton().setText(getButton().getContext().getString(buttonRes));
			// Each bind replaces the previous listener, so a recycled header calls only the latest
			// callback, which receives this holder and its button.
			getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View it) {
					buttonClickListener.invoke(HeaderSectionViewHolder.this, HeaderSectionViewHolder.this.getButton());
				}
			});
			getButton().setVisibility(View.VISIBLE);
		}
	}

	public static final class ListSectionViewHolder extends RecyclerView.ViewHolder {
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ListSectionViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ListSectionViewHolder.class), "button", "getButton()Landroid/widget/Button;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ListSectionViewHolder.class), "recyclerView", "getRecyclerView()Landroid/support/v7/widget/RecyclerView;"))};
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty buttonView = ButterKnifeKt.bindView(this, R.id.item_button);
		private final ReadOnlyProperty innerListView = ButterKnifeKt.bindView(this, R.id.item_recycler_view);

		public ListSectionViewHolder(ViewGroup parent, RecyclerView.LayoutManager layoutManager, RecyclerView.ItemDecoration itemDecoration, int height) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_section, parent, false));
			// The height, in pixels, is written into the existing layout params before the first
			// layout and fixes the nested list's size, which is what lets setHasFixedSize hold.
			getRecyclerView().getLayoutParams().height = height;
			getRecyclerView().setHasFixedSize(true);
			// A LayoutManager can belong to only one RecyclerView, so each holder needs its own
			// instance; the decoration is optional and is skipped when null.
			getRecyclerView().setLayoutManager(layoutManager);
			if (itemDecoration != null) {
				getRecyclerView().addItemDecoration(itemDecoration);
			}
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[0]);
		}

		public final Button getButton() {
			return (Button) buttonView.getValue(this, viewProperties[1]);
		}

		public final RecyclerView getRecyclerView() {
			return (RecyclerView) innerListView.getValue(this, viewProperties[2]);
		}

		public final void bindSection(RecyclerView.Adapter<?> adapter, int titleRes) {
			getTitle().setText(getTitle().getContext().getString(titleRes));
			// A new adapter replaces the one from the holder's previous binding; this method
			// leaves the button untouched, so a button shown by an earlier bindSectionWithButton
			// stays visible.
			getRecyclerView().setAdapter(adapter);
		}

		public final void bindSectionWithButton(RecyclerView.Adapter<?> adapter, int titleRes, int buttonRes, Function2<? super ListSectionViewHolder, ? super Button, Unit> buttonClickListener) {
			// The title and adapter are bound first, then the button text, a fresh listener that
			// passes this holder and the button, and finally visibility.
			bindSection(adapter, titleRes);
			getButton().setText(getButton().getContext().getString(buttonRes));
			getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View it) {
					buttonClickListener.invoke(ListSectionViewHolder.this, ListSectionViewHolder.this.getButton());
				}
			});
			getButton().setVisibility(View.VISIBLE);
		}
	}

}
