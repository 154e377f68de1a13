/*
 * Shows a moment's photos full screen in a ViewPager, one ImageView per page, with a
 * "current/total" counter. The record list comes from the starting Intent as a serializable extra.
 * The counter and the adapter share that list, so both use the same size. onCreate sets the
 * adapter and the page listener before jumping to the chosen page, then fills the counter itself.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.bean.PhotoRecords;
import com.galdarix.sgj.util.ImageLoader;

import java.util.ArrayList;

/**
 * The photos of one moment, one a page, starting at photo_selected_key; tapping a photo closes it.
 */
public class MomentsPhotosDetialActivity extends BaseActivity {
	private ArrayList<PhotoRecords> mRecords;
	private ImageLoader mImageLoader;
	private TextView mIndexTv;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_photos_detail);
		mRecords = (ArrayList<PhotoRecords>) getIntent().getSerializableExtra(MomentsActivity.PHOTO_LIST_KEY);
		if (mRecords == null) {
			// A missing extra becomes an empty list, so getCount and the counter never read null.
			mRecords = new ArrayList<PhotoRecords>();
		}
		mImageLoader = new ImageLoader(this);
		mIndexTv = (TextView) findViewById(R.id.photo_index_tv);
		ViewPager pager = (ViewPager) findViewById(R.id.photos_vp);
		pager.setAdapter(new PhotosAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		int selected = getIntent().getIntExtra(MomentsActivity.PHOTO_SELECTED_KEY, 0);
		pager.setCurrentItem(selected, false);
		// The pager clamps the requested item into range, so getCurrentItem gives the page
		// actually shown: with 3 photos, a selection of 7 lands on index 2 and reads "3/3".
		showIndex(pager.getCurrentItem());
	}

	private void showIndex(int position) {
		// Positions are zero-based, so the second of four photos shows "2/4".
		mIndexTv.setText((position + 1) + "/" + mRecords.size());
	}

	private class PhotosAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mRecords.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(MomentsPhotosDetialActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageLoader.addTask(mRecords.get(position).url, image, R.drawable.default_img);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
