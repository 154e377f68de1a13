/*
 * Binds a list of OtherUser records to cells showing avatar, name, voice-chat price, star rating
 * and an online-status icon. Cells are reused through a ViewHolder kept in the view tag, so every
 * branch in getView must set each widget again, or a recycled cell keeps the previous user's
 * values. Cell width comes from the application's stored screen width and a 5 dp spacing, and the
 * avatar height follows from that width.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.List;

public class MainItemAdapter extends BaseAdapter {
	private Context mContext;
	private ImageLoader mImageLoader;
	private List<OtherUser> itemList;
	private SGJApplication app;
	/**
	 * Gap in pixels, converted once from 5 dp; the width formula in getView uses it three times
	 * across the row.
	 */
	private int spacing;
	
	private class ViewHolder {
		ImageView iv_avater;
		TextView tv_nickname;
		TextView tv_price;
		RatingBar rb_star;
		ImageView iv_onlineSatus ;
		public View ll;
	}

	public MainItemAdapter(Context context, List<OtherUser> itemList) {
		this.mContext = context;
		this.itemList = itemList;
		this.mImageLoader = new ImageLoader(context);
		app = (SGJApplication) context.getApplicationContext();
		spacing = Utiles.dip2px(context, 5);
	}
	
	public List<OtherUser> getItemList() {
		return itemList;
	}
	
	/**
	 * Replaces the list reference and redraws, so the adapter reads the caller's list directly
	 * from then on.
	 */
	public void setItemList(List<OtherUser> itemList) {
		this.itemList = itemList;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return itemList == null ? 0 : itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OtherUser item = itemList.get(position);
		View view = convertView;
		ViewHolder mViewHolder;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new cell is inflated only when no recycled view is given; its children are cached in
		// the tag so later calls skip findViewById.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_main, null);
			mViewHolder = new ViewHolder();
			mViewHolder.iv_avater = (ImageView) view
					.findViewById(R.id.iv_avater);
			mViewHolder.tv_nickname = (TextView) view
					.findViewById(R.id.tv_nickname);
			mViewHolder.tv_price = (TextView) view.findViewById(R.id.tv_price);
			mViewHolder.rb_star = (RatingBar) view.findViewById(R.id.rb_star);
			mViewHolder.ll = view.findViewById(R.id.ll);
			mViewHolder.iv_onlineSatus = (ImageView) view.findViewById(R.id.iv_main_item_online_status);
			view.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) view.getTag();
		}
		String avaterPath = item.getHeadImagePath();
		// A null path shows the default head icon, which also replaces a recycled cell's old
		// image.
		if (avaterPath != null) {
			mImageLoader.addTask(avaterPath, mViewHolder.iv_avater);
		} else {
			mViewHolder.iv_avater.setImageResource(R.drawable.head_icon_default);
		}
		// Only status 10 gets the idle icon; any other value gets the busy one.
		if(item.getStatus()==10)
			mViewHolder.iv_onlineSatus.setImageResource(R.drawable.online_status_idle);
		else 
			mViewHolder.iv_onlineSatus.setImageResource(R.drawable.online_status_busy);
		mViewHolder.tv_nickname.setText(item.getName());
		// 价格
		mViewHolder.tv_price.setText(String.format(
				mContext.getString(R.string.price_format),
				item.getPriceOfVoiceChat()));
		//等级
		float star = Float.parseFloat(item.getStarLevel());
		Log.d("Leo","the star Level is:"+star);
		// Example: star 3.2 gives 4 stars with a rating of 3.2. Below 0.1 the bar is emptied, so a
		// recycled cell does not keep the previous user's rating.
		if (0.1 <= star ) {
			int numStars = (int) Math.ceil(star);
			mViewHolder.rb_star.setNumStars(numStars);
			mViewHolder.rb_star.setRating(star);
		} else {
			mViewHolder.rb_star.setRating(0);
		}
		
		// Example: if the screen width is 1080 px and spacing is 15 px, width is (1080 - 45) / 2 =
		// 517, and the avatar height is 517 * 3 / 4 = 387 by integer division.
		int width = (SGJApplication.getmWidth() - spacing * 3) / 2;
		ViewGroup.LayoutParams ivParams = mViewHolder.iv_avater.getLayoutParams();
		ivParams.height = width * 3 / 4;
		mViewHolder.iv_avater.setLayoutParams(ivParams);
		// The container's layout params are reset only when its width differs; a cell not yet laid
		// out reports 0, so it gets the width set.
		if (mViewHolder.ll.getWidth() != width) {
			ViewGroup.LayoutParams params = mViewHolder.ll.getLayoutParams();
			params.width = width;
			mViewHolder.ll.setLayoutParams(params);
		}

		return view;
	}
}
