/*
 * Lists every image path on external storage, newest first, in a grid, and toggles selection on a
 * working copy of Bimp.tempSelectBitmap. A tap removes an image if it is selected and otherwise
 * adds it while there is room. The header's right button copies the working selection back into
 * Bimp and returns RESULT_OK. The back key returns without touching Bimp.
 */
package com.galdarix.sgj;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdarix.sgj.moments.utils.Bimp;
import com.galdarix.sgj.moments.utils.ImageItem;
import com.galdarix.sgj.moments.utils.PublicWay;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.HeaderBar;

import java.util.ArrayList;

/**
 * 相册：从设备的图片中选择，与已选的照片合计最多 PublicWay.num 张。点“完成”时写入
 * Bimp.tempSelectBitmap 并返回 RESULT_OK；返回键不改动已选的照片。
 */
public class MomentsAlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Bounding size for decoded thumbnails, both in the grid and stored with each selected item.
	 */
	private static final int THUMBNAIL_SIZE = 200;

	private final ArrayList<String> mPaths = new ArrayList<String>();
	/**
	 * A copy of the shared selection, so changes stay local until the header's button commits
	 * them.
	 */
	private final ArrayList<ImageItem> mSelected = new ArrayList<ImageItem>(Bimp.tempSelectBitmap);
	private AlbumAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_album);
		HeaderBar header = (HeaderBar) findViewById(R.id.header);
		header.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the shared list's contents rather than the list itself, so other
				// holders of Bimp.tempSelectBitmap see the new selection.
				Bimp.tempSelectBitmap.clear();
				Bimp.tempSelectBitmap.addAll(mSelected);
				setResult(RESULT_OK);
				finish();
			}
		});

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the image's file path, because it is the only column
				// requested.
				mPaths.add(cursor.getString(0));
			}
			cursor.close();
		}

		GridView grid = (GridView) findViewById(R.id.album_gv);
		mAdapter = new AlbumAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
	}

	/** Position of the path among the selected photos, or -1. */
	private int selectedIndex(String path) {
		// Matches by file path. It is a linear scan, repeated for every cell drawn in getView.
		for (int i = 0; i < mSelected.size(); i++) {
			if (path.equals(mSelected.get(i).getImagePath())) {
				return i;
			}
		}
		return -1;
	}

	private static Bitmap thumbnail(String path) {
		return Utiles.getScaledBitmap(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = mPaths.get(position);
		int index = selectedIndex(path);
		if (index >= 0) {
			mSelected.remove(index);
		} else if (mSelected.size() >= PublicWay.num) {
			Utiles.getToast(this, getString(R.string.photo_num_limitation)).show();
			return;
		} else {
			ImageItem item = new ImageItem();
			item.setImagePath(path);
			// The bitmap is decoded once when the image is selected and kept with the item.
			item.setBitmap(thumbnail(path));
			mSelected.add(item);
		}
		// Redraws the grid so the checkboxes follow the new selection.
		mAdapter.notifyDataSetChanged();
	}

	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_album_grid, parent, false);
			}
			String path = mPaths.get(position);
			((ImageView) convertView.findViewById(R.id.album_item_iv)).setImageBitmap(thumbnail(path));
			((CheckBox) convertView.findViewById(R.id.album_item_cb)).setChecked(selectedIndex(path) >= 0);
			return convertView;
		}
	}
}
