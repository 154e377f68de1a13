package com.galdarix.sgj.view.multicolumn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.sgj.R;

/**
 * Wraps the ListView given in the layout. Pulling down at the top of the list shows the header
 * and, once released far enough, calls OnHeaderRefreshListener; pulling up at the end calls
 * OnFooterRefreshListener. The view stays in its refreshing state until the matching
 * on...RefreshComplete() call.
 */
public class ListViewPullToRefreshView extends LinearLayout {
	private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2;
	/** Only this share of the finger's way moves the views, so a pull feels heavy. */
	private static final float FRICTION = 0.3f;

	private final TextView mHeaderView, mFooterView;
	private final int mHeaderHeight, mFooterHeight;
	private AdapterView<?> mAdapterView;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private int mLastMotionY;
	private int mPullState = IDLE;
	private boolean mRefreshing;
	private boolean mScrollDownEnabled = true;
	private boolean mScrollUpOnlyWithData;

	public ListViewPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		mHeaderHeight = (int) (60 * density);
		mFooterHeight = (int) (60 * density);
		mHeaderView = label(context, R.string.pull_down_to_refresh);
		mFooterView = label(context, R.string.pull_up_to_load);
	}

	private static TextView label(Context context, int text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		return tv;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutParams header = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		header.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, header);
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			return startsPull(y - mLastMotionY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = y - mLastMotionY;
			if (mPullState == IDLE && !startsPull(dy)) {
				break;
			}
			int top = moveHeader(dy);
			if (mPullState == PULL_DOWN) {
				mHeaderView.setText(top >= 0 ? R.string.release_to_refresh : R.string.pull_down_to_refresh);
			} else {
				mFooterView.setText(-top >= mHeaderHeight + mFooterHeight ? R.string.release_to_load : R.string.pull_up_to_load);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = headerTopMargin();
			if (mPullState == PULL_DOWN && topMargin >= 0) {
				headerRefreshing();
			} else if (mPullState == PULL_UP && -topMargin >= mHeaderHeight + mFooterHeight) {
				footerRefreshing();
			} else if (mPullState != IDLE) {
				setHeaderTopMargin(-mHeaderHeight);
			}
			mPullState = IDLE;
			break;
		}
		return true;
	}

	/** Whether a move of dy starts a pull: down at the top of the list, up at its end. */
	private boolean startsPull(int dy) {
		if (mRefreshing || mAdapterView == null || Math.abs(dy) < 5) {
			return false;
		}
		if (dy > 0 && mScrollDownEnabled) {
			View first = mAdapterView.getChildAt(0);
			if (first == null || (mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= 0)) {
				mPullState = PULL_DOWN;
				return true;
			}
		} else if (dy < 0 && mFooterView.getVisibility() == View.VISIBLE) {
			int count = mAdapterView.getCount();
			if (count == 0 && mScrollUpOnlyWithData) {
				return false;
			}
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			if (last == null || (mAdapterView.getLastVisiblePosition() == count - 1 && last.getBottom() <= mAdapterView.getHeight())) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	/** Moves the header (and everything below it) by a share of dy; returns the new top margin. */
	private int moveHeader(int dy) {
		int top = headerTopMargin() + (int) (dy * FRICTION);
		if (mPullState == PULL_DOWN) {
			top = Math.max(top, -mHeaderHeight);
		} else {
			top = Math.min(top, -mHeaderHeight);
		}
		setHeaderTopMargin(top);
		return top;
	}

	private int headerTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int top) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = top;
		mHeaderView.setLayoutParams(params);
	}

	private void headerRefreshing() {
		mRefreshing = true;
		setHeaderTopMargin(0);
		mHeaderView.setText(R.string.refreshing);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mRefreshing = true;
		setHeaderTopMargin(-(mHeaderHeight + mFooterHeight));
		mFooterView.setText(R.string.loading);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/** Ends a header refresh: the header hides again and new pulls are taken. */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderView.setText(R.string.pull_down_to_refresh);
		mRefreshing = false;
	}

	/** Ends a footer refresh: the list moves back and new pulls are taken. */
	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mFooterView.setText(R.string.pull_up_to_load);
		mRefreshing = false;
	}

	/** Turns the header pull (pull down to refresh) off. */
	public void disableScroolDown() {
		mScrollDownEnabled = false;
	}

	/** Allows the footer pull (pull up to load more) only while the list holds rows. */
	public void disableScroolUpNoData() {
		mScrollUpOnlyWithData = true;
	}

	/** Shows or hides the footer; a hidden footer cannot be pulled. */
	public void setFooterViewVisibility(int visibility) {
		mFooterView.setVisibility(visibility);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(ListViewPullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(ListViewPullToRefreshView view);
	}
}
