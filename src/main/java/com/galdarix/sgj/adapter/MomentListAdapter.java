/*
 * Binds a list of posted moments, each a Photo record, into rows that show text, publish time,
 * location and either a photo grid, a video thumbnail or a voice-clip button, followed by that
 * moment's comments. Each Photo keeps the comment adapter and photo-grid adapter created on its
 * first bind, and later server callbacks update comments through photoInfo.mMsgAdapter. Adding,
 * replying to, liking and deleting comments go through RequestingServer; add and like responses
 * replace the moment's comment list with the list the server returns. The text and voice input bar
 * belongs to the host activity and is shared by every row, so each add or reply replaces its send
 * and record listeners. One MediaPlayer plays every voice clip until releasePlayer is called.
 */
package com.galdarix.sgj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdarix.sgj.AlertDialog;
import com.galdarix.sgj.MomentPlayVideoActivity;
import com.galdarix.sgj.MomentsActivity;
import com.galdarix.sgj.MomentsPhotosDetialActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.SendMomentsActivity;
import com.galdarix.sgj.bean.Comment;
import com.galdarix.sgj.bean.Photo;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.RequestingServer.AsyncHttpGetDataListener;
import com.galdarix.sgj.moments.voice.RecordButton.RecordListener;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.ImageUtils;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.videocache.HttpProxyCacheServer;
import com.galdarix.sgj.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MomentListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so deletePhoto also removes the moment from the caller's
	 * list.
	 */
	private List<Photo> mPhotoList;
	private MomentsActivity mActivity;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoad;
	/**
	 * A single player for moment clips and voice comments alike; starting any clip resets whatever
	 * it was doing before.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Codes compared with Comment.type; like entries are counted into one summary row rather than
	 * listed one by one.
	 */
	public static final String COMMENT_LIKE_TYPE ="10";
	public static final String COMMENT_WORDS_TYPE ="20";
	public static final String COMMENT_VOICE_TYPE ="30";

	/**
	 * The activity is kept as the concrete MomentsActivity because the adapter reads its owner
	 * flag and drives its input bar, record button and send button directly.
	 */
	public MomentListAdapter(MomentsActivity ctx, List<Photo> photoList) {
		this.mActivity = ctx;
		this.mPhotoList = photoList;
		mInflater = LayoutInflater.from(mActivity);
		mImageLoad = new ImageLoader(mActivity);
		mMediaPlayer = new MediaPlayer();
		// playVoice prepares the clip in the background; it starts here once it is ready.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});

	}

	@Override
	public int getCount() {
		return mPhotoList.size();

	}

	@Override
	public Photo getItem(int position) {
		return mPhotoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Matches by Photo.equals and refreshes only when an element was actually removed; a photo not
	 * in the list changes nothing.
	 */
	public void deletePhoto(Photo p){
		if(mPhotoList.remove(p)){
			notifyDataSetChanged();
		}
	}

	/**
	 * Rows are recycled, so every visibility, text and listener set here must be set on each bind,
	 * or a row would keep the state of the moment it showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder ;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_moments, null);
			holder = new ViewHolder();
			holder.mPublishTimeTv = (TextView) convertView
					.findViewById(R.id.moments_publish_time_tv);
			holder.mSaySomethingTv = (TextView) convertView
					.findViewById(R.id.moments_say_somethings_tv);
			holder.mPhotosGridView = (GridView) convertView
					.findViewById(R.id.moments_photo_list_gv);
			holder.mVideoView = (ImageView) convertView
					.findViewById(R.id.moments_video_view);
			holder.mVoiceBtn = (ImageView) convertView
					.findViewById(R.id.moments_voice_btn);
			holder.mAddCommentsBtn = (ImageButton) convertView
					.findViewById(R.id.moments_add_comment_btn);
			holder.mCommentListView = (ListView) convertView
					.findViewById(R.id.comment_listview);
			holder.mDivider = convertView.findViewById(R.id.divider);
			holder.mDeleteTv  = (TextView) convertView.findViewById(	R.id.moments_delete_comment_btn);
			holder.mLocationTv = (TextView) convertView.findViewById(R.id.moments_location_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The moment's own comment adapter is created once and kept on the Photo; it keeps the
		// ListView of the row that first bound it.
		final Photo momentInfo = mPhotoList.get(position);
		if(momentInfo.mMsgAdapter == null){
			momentInfo.mMsgAdapter = new CommentMsgAdapter(mActivity, holder.mCommentListView, momentInfo.mPhotoCommentList);
		}
		if(TextUtils.isEmpty(momentInfo.location)){
			holder.mLocationTv.setVisibility(View.GONE);
		}
		else{
			holder.mLocationTv.setVisibility(View.VISIBLE);
			holder.mLocationTv.setText(momentInfo.location);
		}
		
		if (MomentsActivity.MOMENT_CONTENT_PHOTO_TYPE.equals(momentInfo.contentType)) { // Show Photo

			holder.mPhotosGridView.setVisibility(View.VISIBLE);
			holder.mVideoView.setVisibility(View.GONE);
			holder.mVoiceBtn.setVisibility(View.GONE);
			// The grid adapter is cached on the Photo as well, so rebinding a row reuses it
			// instead of rebuilding the photo list.
			if(momentInfo.mPhotoListAdapter == null){
				momentInfo.mPhotoListAdapter = new PhotoListAdapter(mActivity, mInflater, momentInfo.mPhotoRecords, mImageLoad);
			}
			holder.mPhotosGridView.setAdapter(momentInfo.mPhotoListAdapter);
			
		} else if (MomentsActivity.MOMENT_CONTENT_VIDEO_TYPE.equals(momentInfo.contentType)) { // Show Video
			holder.mPhotosGridView.setVisibility(View.GONE);
			holder.mVideoView.setVisibility(View.VISIBLE);
			holder.mVoiceBtn.setVisibility(View.GONE);

			// MeasureSpec value 0 is UNSPECIFIED with size 0; measuring here gives
			// LoadVideoThumbnail a width and height to scale to, and when the width comes out 0
			// the task decodes without scaling.
			holder.mVideoView.measure(0, 0);
			// A video moment needs at least one entry in mPhotoRecords, or get(0) throws; a new
			// task is started on every bind of the row.
			new LoadVideoThumbnail(momentInfo.mPhotoRecords.get(0).url, holder.mVideoView).execute();
			holder.mVideoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Also stops a voice clip that is still preparing.
					stopSoundPlay();
					Intent intent = new Intent(mActivity, MomentPlayVideoActivity.class);
					intent.putExtra(SendMomentsActivity.MOMENT_VIDEO_FILE_PATH, momentInfo.mPhotoRecords.get(0).url);
					mActivity.startActivity(intent);
				}
			});

		} else if (MomentsActivity.MOMENT_CONTENT_VOICE_TYPE.equals(momentInfo.contentType)) { // Show voice
			holder.mPhotosGridView.setVisibility(View.GONE);
			holder.mVideoView.setVisibility(View.GONE);
			holder.mVoiceBtn.setVisibility(View.VISIBLE);
			holder.mVoiceBtn.setBackgroundResource(R.drawable.moment_voice_btn);
			holder.mVoiceBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Moment clips are always treated as remote, so they go through the caching
					// proxy in playVoice.
					playVoice(false, momentInfo.mPhotoRecords.get(0).url);
				}
			});
		}
		if(mActivity.isOwnerUser){
			holder.mDeleteTv.setVisibility(View.VISIBLE);
			holder.mDeleteTv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The confirmation runs as a separate activity, so its answer comes back to
					// the host activity's result callback with request code 198 and the row index
					// in the "position" extra, not to this adapter.
					int requestCode = 198;
					mActivity.startActivityForResult(new Intent(mActivity, AlertDialog.class)
					.putExtra("titleIsCancel", true).putExtra("okText", mActivity.getString(R.string.yes))
					.putExtra("cancelText",mActivity.getString(R.string.no) ).putExtra("msg", mActivity.getString(R.string.delete_moments_yes_no))
					.putExtra("cancel", true).putExtra("position", position), requestCode);
				}
			});
		}
		else{
			holder.mDeleteTv.setVisibility(View.GONE);
		}
		holder.mCommentListView.setAdapter(momentInfo.mMsgAdapter);
		holder.mCommentListView.setVisibility(View.VISIBLE);
		// The position given to this listener indexes the comment adapter's display list, where
		// index 0 is the like summary whenever the moment has likes; it shadows the row position.
		holder.mCommentListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDelPopupWindow(view, momentInfo, position);
				return false;
			}
		});

		holder.mPublishTimeTv.setText(Utiles.formatSendTime(momentInfo.createDate));

		holder.mPhotosGridView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(mActivity,
								MomentsPhotosDetialActivity.class);
						intent.putExtra(MomentsActivity.PHOTO_SELECTED_KEY, position);
						intent.putExtra(MomentsActivity.PHOTO_LIST_KEY,
								momentInfo.mPhotoRecords);
						mActivity.startActivity(intent);
					}
				});
		holder.mSaySomethingTv.setText(momentInfo.content);

		// The divider is hidden only under the last moment.
		if (mPhotoList.size() - 1 != position) {
			holder.mDivider.setVisibility(View.VISIBLE);
		} else {
			holder.mDivider.setVisibility(View.GONE);
		}
		holder.mAddCommentsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showPopupWindow(v, momentInfo);
			}
		});

		return convertView;
	}

	/**
	 * Non-static so it can use the outer inflater, activity, moment list and player. mCommentList
	 * is the Photo's own list; mLikeList and mMsgList are rebuilt from it by refreshDataList, and
	 * the list view shows mMsgList.
	 */
	public class CommentMsgAdapter extends BaseAdapter {

		private ListView mListView;
		private List<Comment> mCommentList;
		private Context mCtx;
		private List<Comment> mLikeList = new ArrayList<Comment>();
		private List<Comment> mMsgList = new ArrayList<Comment>();

		public CommentMsgAdapter(Context ctx, ListView listview,
				List<Comment> commentList) {
			mCtx = ctx;
			mListView = listview;
			this.mCommentList = commentList;
			refreshDataList();
		}

		/**
		 * A null response is ignored; otherwise the contents are replaced in place, so the Photo's
		 * list object stays the same and now holds the server's items.
		 */
		public void addCommentFinished(List<Comment> commentList) {
			if (commentList != null) {
				mCommentList.clear();
				mCommentList.addAll(commentList);
				refreshDataList();
			}
		}

		/**
		 * Removes by Comment.equals and rebuilds the display lists even if nothing was removed.
		 */
		public void delCommentFinished(Comment item) {
			if (mCommentList != null) {
				mCommentList.remove(item);
			}
			refreshDataList();
		}

		/**
		 * Removes only the current user's first like entry; the loop breaks right after remove, so
		 * the shrunken list is never indexed with the stale size.
		 */
		public void cancelLike() {
			User user = UserUtil.getUser(mCtx);
			int size = mCommentList.size();
			for (int i = 0; i < size; i++) {
				Comment c = mCommentList.get(i);
				if (COMMENT_LIKE_TYPE.equals(c.type)) {
					if (user.userId.equals(c.masterUserId)) {
						mCommentList.remove(i);
						refreshDataList();
						break;
					}
				}
			}
		}

		/**
		 * Reads the derived mLikeList, so it reflects mCommentList only as of the last
		 * refreshDataList call.
		 */
		public boolean isLiked() {
			User user = UserUtil.getUser(mCtx);
			boolean isLike = false;
			for (Comment c : mLikeList) {
			
				if (user.userId.equals( c.masterUserId )) {
					isLike = true;
					break;
				}
			}
			
			return isLike;
		}

		/**
		 * Splits comments into likes and everything else, then puts one made-up like entry at the
		 * front whose content is the like count. Example: [like, words, like, voice] gives
		 * mMsgList [like "2", words, voice].
		 */
		public void refreshDataList() {
			if (mCommentList != null) {
				if (mCommentList.size() >= 0) {
					mLikeList.clear();
					mMsgList.clear();

					for (Comment c : mCommentList) {
						if (COMMENT_LIKE_TYPE.equals(c.type)) {
							mLikeList.add(c);
						} else {
							mMsgList.add(c);
						}
					}
					if(mLikeList.size()>0){
						Comment likeComment = new Comment();
						likeComment.type = COMMENT_LIKE_TYPE;
						likeComment.content = Integer.toString(mLikeList.size());
						mMsgList.add(0,likeComment);
					}
				}
			}

			notifyDataSetChanged();
		}
		/**
		 * Looks up the comment's moment by photoId across every moment; with no match nothing on
		 * screen changes. Otherwise it opens the activity's input bar in text mode with a reply
		 * hint.
		 */
		private void replyComment(Comment	comment){
			Photo photoInfo = null ;
			for (Photo p : mPhotoList) {
				if(p.photoId.equals(comment.photoId)){
					photoInfo = p ;
					break ;
				}
			}
			final Photo fPhotoInfo = photoInfo ;
			if(photoInfo == null)
				return ;
			
			mActivity.mInputLayout.setVisibility(View.VISIBLE);
			mActivity.mTextInputLayout.setVisibility(View.VISIBLE);
			mActivity.mVoiceRecordBtn.setVisibility(View.GONE);
			mActivity.mTextInputTypeBtn.setVisibility(View.GONE);
			mActivity.mVoiceInputTypeBtn.setVisibility(View.VISIBLE);
			// The user id stands in for the name when the name is empty, both in the hint and in
			// the prefix.
			final String name = TextUtils.isEmpty(comment.masterUserName)?	comment.masterUserId:comment.masterUserName ;
			String	hintText = mActivity.getString(R.string.reply)+name+" :" ;
			mActivity.mInputEt.setHint(hintText);
			
			Utiles.openKeybord(mActivity.mInputEt, mActivity);
			if(mActivity.isOwnerUser){
				mActivity.mGoToSendPageBtn.setVisibility(View.GONE);
			}
			else{
				mActivity.mChatLayout.setVisibility(View.GONE);
			}
			
			// Replaces the listener left by any earlier add or reply; a voice reply is sent as a
			// plain voice comment with no "@name" prefix.
			mActivity.mVoiceRecordBtn.setRecordListener(new RecordListener() {
				@Override
				public void recordEnd(String resPath) {
					new SendVoiceComent(resPath, fPhotoInfo).run();
				}
			});
			
			mActivity.mSendInputBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The reply text gets an "@name, " prefix before it is sent; an empty reply is not sent.
					String	text = mActivity.mInputEt.getText().toString() ;
					// Example: name "u1" and text "hi" give "@u1, hi". The emptiness check uses
					// the typed text, not the prefixed content.
					String	content =  "@"+name+", "+	text ;
					if (!TextUtils.isEmpty(text)) {

						Utiles.closeKeybord(mActivity.mInputEt, mActivity);
						mActivity.mInputLayout.setVisibility(View.GONE);
						if(mActivity.isOwnerUser){
							mActivity.mGoToSendPageBtn.setVisibility(View.VISIBLE);
						}
						else{
							mActivity.mChatLayout.setVisibility(View.VISIBLE);
						}
						
						RequestingServer.addComments(mActivity, COMMENT_WORDS_TYPE, content, fPhotoInfo.photoId, false,
								new AsyncHttpGetDataListener() {

									@SuppressWarnings("unchecked")
									@Override
									public void onSuccess(Object data) {
										// The field is cleared only on success; after a failure
										// the typed text stays in the hidden input.
										mActivity.mInputEt.setText("");
										if (data != null) {

											List<Comment> commentList = (List<Comment>) data;
											fPhotoInfo.mMsgAdapter
													.addCommentFinished(commentList);
										}
										Utiles.getToast(
												mActivity,
												mActivity
														.getString(R.string.photo_comment_succeed))
												.show();

									}

									@Override
									public void onFailure(String content) {
										Utiles.getToast(
												mActivity,
												mActivity
														.getString(R.string.photo_comment_failure))
												.show();

									}
								});
					}
				}
			});
		}

		@Override
		public int getCount() {

			return mMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each branch resets the compound drawables and the image's visibility, since a recycled
		 * row may have shown another comment type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.comment_item, null);
				holder.mImageView = (ImageView) convertView
						.findViewById(R.id.comment_voice_iv);
				holder.mTextView = (TextView) convertView
						.findViewById(R.id.comment_words_tv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Comment comment = mMsgList.get(position);
			String content = null;
			if (COMMENT_WORDS_TYPE.equals(comment.type)) {
				
				holder.mTextView.setCompoundDrawables(null, null, null, null);
				holder.mImageView.setVisibility(View.GONE);
				holder.mTextView.setVisibility(View.VISIBLE);
				String name = TextUtils.isEmpty(comment.masterUserName)?	comment.masterUserId:comment.masterUserName ;
				content = name	+ " : " +  comment.content;
				holder.mTextView.setText(content);
				
			} 
			else if(COMMENT_VOICE_TYPE.equals(comment.type)){
				
				// A voice comment shows only "name : " as text; comment.content holds the clip's
				// path or URL, and isLocal decides which playVoice reads it as.
				holder.mTextView.setVisibility(View.VISIBLE);
				holder.mTextView.setCompoundDrawables(null, null, null, null);
				content = (TextUtils.isEmpty(comment.masterUserName)?	comment.masterUserId:comment.masterUserName) + " : " ;
				holder.mTextView.setText(content);
				
				holder.mImageView.setVisibility(View.VISIBLE);
				holder.mImageView.setBackgroundResource(R.drawable.moment_voice_btn);
				holder.mImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						playVoice(comment.isLocal,comment.content);
					}
				});
				
				// Long clicks on the clip icon are passed on to the comment list view, and
				// returning false leaves the event unconsumed.
				holder.mImageView.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						mListView.performLongClick();
						return false;
					}
				});
			} 
			else if(COMMENT_LIKE_TYPE.equals(comment.type)){
				// The summary row shows the like icon at fixed 1 to 42 pixel bounds, with the
				// count as its text.
				holder.mImageView.setVisibility(View.GONE);
				holder.mTextView.setVisibility(View.VISIBLE);
				Drawable like_icon = mActivity.getResources().getDrawable(R.drawable.like_icon);
				like_icon.setBounds(1, 1, 42, 42);
				holder.mTextView.setCompoundDrawablePadding(15);
				holder.mTextView.setCompoundDrawables(like_icon, null, null, null);
				holder.mTextView.setText(comment.content);
			}
			
			// Tapping any comment row starts a reply to that comment's author.
			holder.mTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					replyComment(comment);
					
				}
			});
			holder.mTextView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					mListView.performLongClick();
					return false;
				}
			});

			return convertView;
		}

		public class ViewHolder {
			public TextView mTextView;
			public ImageView mImageView;
		}

	}

	private void loadPhotoCommentList(final Photo photoInfo) {

		RequestingServer.getCommentList(mActivity, photoInfo.photoId, 0, false,
				new AsyncHttpGetDataListener() {

					@Override
					public void onSuccess(Object data) {

					}

					@Override
					public void onFailure(String content) {

					}
				});

	}

	/**
	 * position indexes the display list, so it can be the like summary; likes are never offered
	 * for deletion. A non-owner gets the popup only for a comment whose masterUserId is null or
	 * equals their own id.
	 */
	private void showDelPopupWindow(View view, final Photo photoInfo,
			final int position) {

		final Comment comment = (Comment) photoInfo.mMsgAdapter
				.getItem(position);
		if (comment.type != null && comment.type.equals(COMMENT_LIKE_TYPE)) {
			return;
		}
		if (!mActivity.isOwnerUser) {
			if (comment.masterUserId != null
					&& !comment.masterUserId.equals(
							UserUtil.getUser(mActivity).userId)) {
				return;
			}

		}

		View contentView = LayoutInflater.from(mActivity).inflate(
				R.layout.popup_delete_comments, null);

		final TextView tvDelete = (TextView) contentView
				.findViewById(R.id.tv_del_comments);
		TextView tvCancel = (TextView) contentView
				.findViewById(R.id.tv_del_comments_cancel);

		final PopupWindow popup = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		popup.setBackgroundDrawable(mActivity.getResources().getDrawable(
				R.drawable.pop_delete_comment));
		popup.setTouchable(true);

		// The popup closes before the request; the local list changes only after the server
		// confirms, and on failure the server's message is shown.
		tvDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				RequestingServer.delComments(mActivity,
						comment.photoFeedbackId, true,
						new AsyncHttpGetDataListener() {

							@Override
							public void onSuccess(Object data) {
								Log.d("Robin", "delete comments successful");
								photoInfo.mMsgAdapter
										.delCommentFinished(comment);

							}

							@Override
							public void onFailure(String content) {
								Log.d("Robin", "delete comments failed");
								Utiles.getToast(mActivity, content).show();

							}
						});

			}
		});
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// Example: a 600-pixel-wide row and an 80-pixel-tall popup give xOffset 60 and yOffset
		// 120; showAsDropDown measures from the anchor's bottom-left, so -120 lifts the popup 120
		// pixels above the row's bottom edge.
		int xOffset = view.getMeasuredWidth() / 10;
		int itemHeight = view.getMeasuredHeight();
		int yOffset = contentView.getMeasuredHeight() * 3 / 2;

		Log.d("MomentListAdapter", "xOffset = " + xOffset + ", yOffset="
				+ yOffset + ", itemHeight" + itemHeight);

		popup.showAsDropDown(view, xOffset, -yOffset);

	}

	/**
	 * The popup offers like or unlike, a voice comment and a text comment for one moment; its
	 * content is measured before showing so its size is known for placement.
	 */
	private void showPopupWindow(View view, final Photo photoInfo) {

		View contentView = LayoutInflater.from(mActivity).inflate(
				R.layout.add_comment_popup_layout, null);

		contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);

		popupWindow.setBackgroundDrawable(mActivity.getResources()
				.getDrawable(R.drawable.add_comment_popup_bg));
		int xOffset = contentView.getMeasuredWidth();
		int yOffset = contentView.getMeasuredHeight();
		Log.d("MomentListAdapter", "xOffset = " + xOffset + ", yOffset="
				+ yOffset);
		// Offsets equal to the popup's own width and height place it to the left of the button
		// with its bottom at the button's bottom; for a 300 by 100 popup, its top-left lands 300
		// pixels left of and 100 pixels above the button's bottom-left corner.
		popupWindow.showAsDropDown(view, -xOffset, -yOffset);

		// The liked state is read once when the popup opens; the label and the action taken both
		// follow this snapshot.
		final boolean isLiked = photoInfo.mMsgAdapter.isLiked();
		TextView likeTv = (TextView) contentView
				.findViewById(R.id.comment_like_tv);
		likeTv.setText(isLiked ? R.string.comment_cancel_like
				: R.string.comment_like);
		likeTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (isLiked) {
					RequestingServer.cancelLike(photoInfo.photoId,
							mActivity, new AsyncHttpGetDataListener() {

								@Override
								public void onSuccess(Object data) {
									photoInfo.mMsgAdapter.cancelLike();
									Utiles.getToast(
											mActivity,
											mActivity
													.getString(R.string.photo_comment_like_cancel))
											.show();

								}

								@Override
								public void onFailure(String content) {
									Utiles.getToast(
											mActivity,
											mActivity
													.getString(R.string.photo_comment_like_failure))
											.show();

								}

							});
				} else {
					// A like is sent as a like-type comment with empty content, and the returned
					// list replaces the local one.
					RequestingServer.addComments(mActivity, COMMENT_LIKE_TYPE,
							"", photoInfo.photoId, false,
							new AsyncHttpGetDataListener() {

								@SuppressWarnings("unchecked")
								@Override
								public void onSuccess(Object data) {
									if (data != null) {

										List<Comment> commentList = (List<Comment>) data;
										photoInfo.mMsgAdapter
												.addCommentFinished(commentList);
									}
									Utiles.getToast(
											mActivity,
											mActivity
													.getString(R.string.photo_comment_like_succeed))
											.show();

								}

								@Override
								public void onFailure(String content) {
									Utiles.getToast(
											mActivity,
											mActivity
													.getString(R.string.photo_comment_like_failure))
											.show();

								}
							});
				}

			}
		});

		TextView addVoiceCommentTv = (TextView) contentView
				.findViewById(R.id.comment_voice_tv);

		addVoiceCommentTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				addComments(COMMENT_VOICE_TYPE,photoInfo);
			}

		});

		TextView addTextCommentTv = (TextView) contentView
				.findViewById(R.id.comment_text_tv);

		addTextCommentTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				addComments(COMMENT_WORDS_TYPE,photoInfo);
			}
		});
	}

	/**
	 * Both modes replace the shared send and record listeners, so the most recent add or reply
	 * decides where input goes.
	 */
	private void addComments( String commentType,final Photo photoInfo) {
		
		mActivity.mInputLayout.setVisibility(View.VISIBLE);
		// Voice mode hides the text field and closes the keyboard; text mode clears the hint,
		// dropping any reply hint left by replyComment.
		if(commentType.equals(COMMENT_VOICE_TYPE)){
			mActivity.mTextInputLayout.setVisibility(View.GONE);
			mActivity.mVoiceRecordBtn.setVisibility(View.VISIBLE);
			mActivity.mTextInputTypeBtn.setVisibility(View.VISIBLE);
			mActivity.mVoiceInputTypeBtn.setVisibility(View.GONE);
			Utiles.closeKeybord(mActivity.mInputEt, mActivity);
		}
		else{
			mActivity.mTextInputLayout.setVisibility(View.VISIBLE);
			mActivity.mVoiceRecordBtn.setVisibility(View.GONE);
			mActivity.mTextInputTypeBtn.setVisibility(View.GONE);
			mActivity.mVoiceInputTypeBtn.setVisibility(View.VISIBLE);
			mActivity.mInputEt.setHint(null);
			Utiles.openKeybord(mActivity.mInputEt, mActivity);
		}
		if(mActivity.isOwnerUser){
			mActivity.mGoToSendPageBtn.setVisibility(View.GONE);
		}
		else{
			mActivity.mChatLayout.setVisibility(View.GONE);
		}
		
		mActivity.mVoiceRecordBtn.setRecordListener(new RecordListener() {
			@Override
			public void recordEnd(String resPath) {
				new SendVoiceComent(resPath, photoInfo).run();
			}
		});
		
		// The send button always posts a words comment; voice input reaches the server only
		// through the record listener.
		mActivity.mSendInputBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String	content = mActivity.mInputEt.getText().toString() ;
				if (!TextUtils.isEmpty(content)) {

					Utiles.closeKeybord(mActivity.mInputEt, mActivity);
					mActivity.mInputLayout.setVisibility(View.GONE);
					if(mActivity.isOwnerUser){
						mActivity.mGoToSendPageBtn.setVisibility(View.VISIBLE);
					}
					else{
						mActivity.mChatLayout.setVisibility(View.VISIBLE);
					}
					
					RequestingServer.addComments(mActivity, COMMENT_WORDS_TYPE, content, photoInfo.photoId, false,
							new AsyncHttpGetDataListener() {

								@SuppressWarnings("unchecked")
								@Override
								public void onSuccess(Object data) {
									mActivity.mInputEt.setText("");
									if (data != null) {

										List<Comment> commentList = (List<Comment>) data;
										photoInfo.mMsgAdapter
												.addCommentFinished(commentList);
									}
									Utiles.getToast(
											mActivity,
											mActivity
													.getString(R.string.photo_comment_succeed))
											.show();

								}

								@Override
								public void onFailure(String content) {
									Utiles.getToast(
											mActivity,
											mActivity
													.getString(R.string.photo_comment_failure))
											.show();

								}
							});
				}
			}
		});
	}

	/**
	 * The player is stopped if playing and always reset to idle, since setDataSource is only
	 * allowed in that state. Remote URLs are swapped for the proxy's local URL; local clips use
	 * the path as given. Failures are only printed.
	 */
	private void playVoice(boolean isLocal,String url) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			if(isLocal){
				mMediaPlayer.setDataSource(url);
			}
			else{
				// The proxy comes from the application object; playing through its URL lets the
				// stream be cached.
				HttpProxyCacheServer proxy = SGJApplication.getProxy(mActivity);
				String proxyUrl = proxy.getProxyUrl(url);
				mMediaPlayer.setDataSource(proxyUrl);
			}
			// prepareAsync() returns at once, so a slow source does not hold up the screen; the
			// prepared listener starts the clip. A clip that fails simply does not play.
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void stopSoundPlay(){
		try {
			// reset also cancels a clip that is still preparing, which isPlaying does not report.
			mMediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/** Frees the shared player when the screen is destroyed; nothing is played after this. */
	public void releasePlayer(){
		mMediaPlayer.release();
	}

	/**
	 * Caches one moment row's views so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView mPublishTimeTv;
		public TextView mSaySomethingTv;
		public TextView mDeleteTv;
		public TextView mLocationTv;
		public GridView mPhotosGridView;
		public ImageView mVideoView;
		public ListView mCommentListView;
		public ImageView mVoiceBtn;
		public ImageButton mAddCommentsBtn;
		public View mDivider;

	}

	/**
	 * Loads a video's thumbnail off the main thread, preferring a copy cached on disk under a path
	 * derived from the URL. It draws into the ImageView given at creation.
	 */
	private class LoadVideoThumbnail extends AsyncTask<String, String, Bitmap> {

		private final String mUrl;
		private final ImageView mImageView;

		public LoadVideoThumbnail(String url, ImageView iv) {
			Log.d("LoadVideoThumbnail constructor, ",
					" ImageView width:" + iv.getMeasuredWidth() + " height"
							+ iv.getMeasuredHeight());
			mUrl = url;
			mImageView = iv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap bitmap;
			String svaePath = ImageUtils.getThumbnailImagePath(mUrl);
			int width = mImageView.getMeasuredWidth();
			int height = mImageView.getMeasuredHeight();
			Log.d("LoadVideoThumbnail.doInBackground", " ImageView width:"
					+ width + " height" + height);
			File cacheFile = new File(svaePath);
			// With a cached file, the bitmap is decoded from disk, scaled to the view when its
			// measured width is positive.
			if (cacheFile.exists()) {
				if (width > 0)
					bitmap = ImageUtils.getBitmapByPath(svaePath, width, height);
				else
					bitmap = ImageUtils.getBitmapByPath(svaePath);
			} else {
				System.out.println("=1=" + mUrl);
				// Without a cached file, the frame comes from the URL and is saved to the cache
				// path at quality 100 so later binds read it from disk.
				if (width > 0)
					bitmap = ImageUtils.getBitMap(mUrl, width, height);
				else
					bitmap = ImageUtils.getBitMap(mUrl);
				try {

					ImageUtils.saveImageToSD(mActivity, svaePath, bitmap, 100);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// Runs on the main thread; a null bitmap leaves the view's existing background in
			// place.
			if (bitmap != null) {
				@SuppressWarnings("deprecation")
				Drawable drawable = new BitmapDrawable(mActivity
						.getResources(), bitmap);
				mImageView.setBackground(drawable);
			}

		}
	}

	/**
	 * Sends a recorded voice clip in two steps: upload the file, then post a voice comment whose
	 * content is the first returned URL. run() is called directly by the record listeners, so it
	 * starts on their thread.
	 */
	private class SendVoiceComent implements Runnable {

		private final String mResPath;
		private final MyProgressDialog mDialog;
		private final Photo	mPhotoInfo ;

		public SendVoiceComent(String path,Photo photoInfo) {
			this.mDialog = new MyProgressDialog(mActivity, false);
			mResPath = path;
			mPhotoInfo = photoInfo ;
		}

		@Override
		public void run() {
			// The progress dialog stays up across both requests and is dismissed in the comment
			// callbacks or on upload failure.
			mDialog.show();
			ArrayList<String> fileList = new ArrayList<String>();
			fileList.add(mResPath);
			RequestingServer.uploadFile(mActivity, fileList,
					COMMENT_WORDS_TYPE, new AsyncHttpGetDataListener() {

						@Override
						public void onSuccess(Object data) {
							if (data != null) {
								@SuppressWarnings("unchecked")
								ArrayList<String> urls = (ArrayList<String>) data;
								RequestingServer.addComments(mActivity,
										COMMENT_VOICE_TYPE, urls.get(0), mPhotoInfo.photoId, false,
										new AsyncHttpGetDataListener() {

											@Override
											public void onSuccess(Object data) {
												mActivity.mInputEt.setText("");
												mActivity.mInputLayout.setVisibility(View.GONE);
												if (data != null) {

													@SuppressWarnings("unchecked")
													List<Comment> commentList = (List<Comment>) data;
													mPhotoInfo.mMsgAdapter
															.addCommentFinished(commentList);
												}
												Utiles.getToast(
														mActivity,
														mActivity
																.getString(R.string.photo_comment_succeed))
														.show();

												// Both outcomes of the comment request close the
												// dialog and show the owner's send-page button or
												// the other user's chat bar again.
												mDialog.dismiss();
												
												if(mActivity.isOwnerUser){
													mActivity.mGoToSendPageBtn.setVisibility(View.VISIBLE);
												}
												else{
													mActivity.mChatLayout.setVisibility(View.VISIBLE);
												}
											}

											@Override
											public void onFailure(
													String content) {
												Utiles.getToast(
														mActivity,
														mActivity
																.getString(R.string.photo_comment_failure))
														.show();
												mDialog.dismiss();
												if(mActivity.isOwnerUser){
													mActivity.mGoToSendPageBtn.setVisibility(View.VISIBLE);
												}
												else{
													mActivity.mChatLayout.setVisibility(View.VISIBLE);
												}
											}
										});
							}

						}

						@Override
						public void onFailure(String content) {

							// When the upload fails the dialog closes, but the input bar and the
							// send-page button or chat bar are left as they were.
							mDialog.dismiss();
						}
					});

		}

	}

}
