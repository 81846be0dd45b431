/*
 * Presents the wrapped adapter's rows unchanged and adds one last row whose display starts a
 * background load. The flags keepOnAppending and loading are shared between getView and the task's
 * main-thread callback. Because loading is set before the task starts and cleared only when it
 * finishes, at most one load runs at a time.
 */
package com.teltebex.app;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and shows one pending row at its end while more data may come. Showing that
 * row runs cacheInBackground() off the main thread, then appendCachedData() on it; once
 * cacheInBackground() returns false the pending row goes and no more is asked.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private boolean keepOnAppending = true;
	private boolean loading = false;
	private View pendingView;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract boolean cacheInBackground();

	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		// The extra position exists only while keepOnAppending holds; e.g. 10 wrapped rows give 11
		// positions, and position 10 is the pending row.
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		// One type more than the wrapped adapter declares, though the pending row reports
		// IGNORE_ITEM_VIEW_TYPE, so it is never recycled as a wrapped row.
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) {
			return wrapped.getView(position, convertView, parent);
		}
		// Built once and returned for every later request for the last row.
		if (pendingView == null) {
			pendingView = getPendingView(parent);
		}
		// Stops a second task from starting when the list redraws the pending row while a load is
		// still running.
		if (!loading) {
			loading = true;
			new AppendTask().execute();
		}
		return pendingView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean more) {
			// Set before notifyDataSetChanged, so the new count already drops the pending row when
			// no more is expected. Clearing loading lets the next redraw of that row start another
			// load.
			keepOnAppending = more;
			loading = false;
			appendCachedData();
			notifyDataSetChanged();
		}
	}
}
