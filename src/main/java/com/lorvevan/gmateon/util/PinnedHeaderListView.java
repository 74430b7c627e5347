package com.lorvevan.gmateon.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the current section's header pinned at its top while the list scrolls;
 * the next section's first row pushes it up.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Implemented by the adapter: the header for a position and how it is pinned there.
	 */
	public interface PinnedHeaderInterface {
		/** The next section's first row pushes the header up. */
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		View getPinnedHeaderView(int position);

		void setDistroyActionMode();
	}

	private PinnedHeaderInterface mAdapter;
	private View mHeaderView;
	private int mHeaderTop;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = (PinnedHeaderInterface) adapter;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mAdapter == null || totalItemCount == 0) {
			mHeaderView = null;
			return;
		}
		mHeaderView = mAdapter.getPinnedHeaderView(firstVisibleItem);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mHeaderView.getMeasuredHeight();
		mHeaderView.layout(0, 0, getWidth(), height);

		mHeaderTop = 0;
		View first = getChildAt(0);
		if (mAdapter.getPinnedHeaderState(firstVisibleItem) == PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP
				&& first != null && first.getBottom() < height) {
			mHeaderTop = first.getBottom() - height;
		}
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null) {
			canvas.save();
			canvas.translate(0, mHeaderTop);
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A selection still open ends when the list stops being shown.
		if (visibility != VISIBLE && mAdapter != null) {
			mAdapter.setDistroyActionMode();
		}
	}
}
