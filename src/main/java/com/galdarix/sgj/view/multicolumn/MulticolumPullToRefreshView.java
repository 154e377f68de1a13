package com.galdarix.sgj.view.multicolumn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.util.Utiles;

/**
 * Wraps a list. Pulling down while the list is at its top asks the header listener to reload;
 * pulling up while it is at its end asks the footer listener for more, unless load-more is off.
 * A note shows at the top or bottom until the matching complete call.
 */
public class MulticolumPullToRefreshView extends FrameLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(MulticolumPullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(MulticolumPullToRefreshView view);
	}

	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;
	private AbsListView list;
	private final TextView header;
	private final TextView footer;
	private final int touchSlop;
	/** How far a pull must go before it refreshes. */
	private final int pullDistance;
	private boolean scrollUpEnabled = true;
	private float downY;

	public MulticolumPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = Utiles.dip2px(context, 60);
		header = note(R.string.refreshing, Gravity.TOP);
		footer = note(R.string.pull_loading, Gravity.BOTTOM);
	}

	private TextView note(int text, int gravity) {
		TextView note = new TextView(getContext());
		note.setText(text);
		note.setGravity(Gravity.CENTER);
		note.setBackgroundColor(0xEEFFFFFF);
		int padding = Utiles.dip2px(getContext(), 10);
		note.setPadding(0, padding, 0, padding);
		note.setVisibility(View.GONE);
		addView(note, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
		return note;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				list = (AbsListView) getChildAt(i);
			}
		}
		// the notes stay above the list
		header.bringToFront();
		footer.bringToFront();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	/** Turns pull-up load-more on. */
	public void enableScroolUp() {
		scrollUpEnabled = true;
	}

	/** Turns pull-up load-more off, e.g. after the last page. */
	public void disableScroolUp() {
		scrollUpEnabled = false;
	}

	public void onHeaderRefreshComplete() {
		header.setVisibility(View.GONE);
	}

	public void onFooterRefreshComplete() {
		footer.setVisibility(View.GONE);
	}

	private boolean canPullDown(float dy) {
		return dy > touchSlop && !list.canScrollList(-1);
	}

	private boolean canPullUp(float dy) {
		return -dy > touchSlop && scrollUpEnabled && !list.canScrollList(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = ev.getY() - downY;
			return canPullDown(dy) || canPullUp(dy);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - downY;
			if (dy >= pullDistance && canPullDown(dy)) {
				header.setVisibility(View.VISIBLE);
				if (onHeaderRefreshListener != null) {
					onHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else if (-dy >= pullDistance && canPullUp(dy)) {
				footer.setVisibility(View.VISIBLE);
				if (onFooterRefreshListener != null) {
					onFooterRefreshListener.onFooterRefresh(this);
				}
			}
			break;
		}
		return true;
	}
}
