/*
 * Lists the loaded recordings and switches between the list and a no-data label, while keeping the
 * host activity's progress indicator in step with RecordingList's loading state. onCreateView
 * wires the adapter and subscribes to RefreshViewModel's shared trigger, so each posted refresh
 * re-runs updateEmptyState. Scrolling hides or shows the host's floating action button.
 */
package com.zenrilin.voiprecorder.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilin.voiprecorder.BaseMenuActivity;
import com.zenrilin.voiprecorder.R;
import com.zenrilin.voiprecorder.RecordingAdapter;
import com.zenrilin.voiprecorder.RecordingList;
import com.zenrilin.voiprecorder.base.BaseFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HomeFragment extends BaseFragment {
	private static final int defaultCount = 0;
	private RecyclerView recyclerView = null;
	private TextView noDataText = null;
	private RefreshViewModel viewModel = null;

	/**
	 * Runs on each refresh value. While loading it only shows progress. Otherwise it rebinds the
	 * whole adapter before reading its count, so the no-data label reflects the data just loaded.
	 */
	private void updateEmptyState() {
		BaseMenuActivity actv = getHostActivity();
		if (actv == null) { return; }
		if (RecordingList.isLoading()) {
			actv.showProgress();
		} else {
			actv.hideProgress();
			recyclerView.getAdapter().notifyDataSetChanged();
			if (recyclerView.getAdapter().getItemCount() == 0) {
				noDataText.setVisibility(TextView.VISIBLE);
				actv.setMenuResId(0);
			} else {
				noDataText.setVisibility(TextView.GONE);
				actv.setMenuResId(0);
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View viewContent = inflater.inflate(R.layout.fragment_home, container, false);
		recyclerView = viewContent.findViewById(R.id.recycler_home);
		noDataText = viewContent.findViewById(R.id.textNoData);
		LinearLayoutManager layout = new LinearLayoutManager(getContext());
		RecordingAdapter adap = new RecordingAdapter(getHostActivity());
		recyclerView.setLayoutManager(layout);
		recyclerView.setAdapter(adap);
		//Refresh view model
		viewModel = new ViewModelProvider(this).get(RefreshViewModel.class);
		// Binding to the view lifecycle owner drops the observer when the view is destroyed, so
		// updateEmptyState is not called for a discarded layout.
		viewModel.getRefreshTrigger().observe(HomeFragment.this.getViewLifecycleOwner(), new Observer<Integer>() {
			@Override
			public void onChanged(@Nullable Integer integer) {
				updateEmptyState();
			}
		});
		//Scroll & fab
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				FloatingActionButton fab = getHostActivity().getFloatingActionButton();
				// A positive dy means the list moved toward later items, which hides the button;
				// any scroll back (negative dy) shows it again.
				if (dy > 0 && fab.getVisibility() == FloatingActionButton.VISIBLE) {
					fab.hide();
				} else if (dy < 0 && fab.getVisibility() != FloatingActionButton.VISIBLE) {
					fab.show();
				}
			}
		});
		return viewContent;
	}

	@Override
	public void onResume() {
		if (recyclerView.getAdapter().getItemCount() == 0) {
			setMode(defaultCount);
		} else {
			setMode(defaultCount);
		}

		setActive(true);
		super.onResume();
		if (RecordingList.isLoading()) {
			getHostActivity().showProgress();
		} else {
			getHostActivity().hideProgress();
		}
	}

	@Override
	public void onStop() {
		// The progress indicator belongs to the host, so it is hidden here to avoid leaving it on
		// after this screen stops.
		getHostActivity().hideProgress();
		super.onStop();
	}
}
