/*
 * Backs a list of system messages, building one row per SystemMessageData and choosing which
 * buttons, status text and click actions it shows from the message's numeric type and its
 * resultStatus. The constructor and refresh both strip repeated invitation and application
 * messages from the given list before any row is drawn. Agree and reject buttons call reply
 * methods on SystemMessageActivity, and a successful reply writes the new status into the message
 * object and redraws the list. Gift messages fetch gift details through RequestingServer and show
 * them in a popup, while head-icon taps open group settings or a user's moments page.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdarix.sgj.GroupSettingActivity;
import com.galdarix.sgj.MomentsActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.SystemMessageActivity;
import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.bean.SystemMessageData;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.ImageLoader;

import java.util.List;

public class SystemMessageAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied: removeDuplicate removes entries from the same list object the
	 * caller passed in, so that list must support remove().
	 */
	private List<SystemMessageData> mDataList;
	private Context mContext;
	/**
	 * One loader per adapter, shared by the row head icons and the gift popup images.
	 */
	private ImageLoader mImageLoader;

	/**
	 * These values are sent back as the reply, and getView also compares resultStatus against them.
	 * A resultStatus of null or "0" is treated as not yet answered.
	 */
	private final String STATUS_AGREE = "10";
	private final String STATUS_REJECT = "20";
	
	/**
	 * Values that SystemMessageData.type holds as a decimal string; getView parses it with
	 * Integer.parseInt and switches on these, so a non-numeric type throws NumberFormatException.
	 * Types not listed here fall to the default row layout.
	 */
	private final int MESSAGE_TYPE_GROUP_INVITAION = 10;
	private final int MESSAGE_TYPE_GROUP_APPLICATION = 40;
	private final int MESSAGE_TYPE_GROUP_DISBANDMENT = 60;
	private final int MESSAGE_TYPE_GROUP_SET_TOP = 70;
	private final int MESSAGE_TYPE_RECEIVE_GIFT = 110; 
	private final int MESSAGE_TYPE_APPROVE_GROUP_APPLICATION = 120;
	
	public SystemMessageAdapter(Context context,
			List<SystemMessageData> dataList) {
		this.mDataList = dataList;
		this.mContext = context;
		this.mImageLoader = new ImageLoader(mContext);
		// Dedup runs before the first getCount call, so the list must be non-null here even though
		// getCount tolerates null.
		removeDuplicate();
	}

	public int getCount() {
		// A null list gives an empty list view rather than an exception.
		return mDataList != null ? mDataList.size() : 0;
	}

	public SystemMessageData getItem(int position) {
		return mDataList.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when rows before it are removed.
		return position;
	}

	/**
	 * Swaps in a new list, deduplicates it in place and asks the list view to redraw every row.
	 */
	public void refresh(List<SystemMessageData> dataList) {
		this.mDataList = dataList;
		removeDuplicate();
		notifyDataSetChanged();
	}

	/**
	 * Keeps the first message from each triggering user for group invitations (type 10) and group
	 * applications (type 40), removing later entries of the same type from the same user; other
	 * types are never removed. Example: [A/10, B/10, A/10, A/40] at i=0 removes index 2 and gives
	 * [A/10, B/10, A/40], since A/40 differs in type.
	 */
	private void removeDuplicate() {
		for (int i = 0; i < mDataList.size(); i++) {
		    for (int j = i + 1; j < mDataList.size(); j++) {
		        // Every element needs a non-null triggerUserId and type, and type must parse as an
		        // integer.
		        if (mDataList.get(i).triggerUserId.equals(
		        		mDataList.get(j).triggerUserId)
		        		&& (Integer.parseInt(mDataList.get(i).type) ==
		        		MESSAGE_TYPE_GROUP_INVITAION 
		        		|| Integer.parseInt(mDataList.get(i).type) ==
		        		MESSAGE_TYPE_GROUP_APPLICATION)
		        		&& mDataList.get(i).type.equals(mDataList.get(j).type)) {
		        
		        	mDataList.remove(j);
	        	    // Step back after a removal because the next element has shifted into index j;
	        	    // without this the entry right after each removed one would be skipped.
	        	    j--;
		        }
		    }
		}
	}
	
	/**
	 * Passes the message's remark to RequestingServer.getGiftInfo and, once the server answers,
	 * shows the sender, gift name, large image and price in a centred popup. If the request fails
	 * nothing is shown.
	 */
	private void ViewGift(final View v, final int position) {
		final SystemMessageData msgData = getItem(position);

		RequestingServer.getGiftInfo(
			mContext, msgData.remark, 
			new RequestingServer.AsyncHttpGetDataListener() {
				
				@Override
				public void onSuccess(Object data) {
					// The listener receives an untyped result; for this request it is cast to
					// Gift, so any other type would throw ClassCastException.
					final Gift giftData = (Gift) data;
					
					View contentView = LayoutInflater.from(mContext).inflate
							(R.layout.popup_gift_view, null);
					
					final TextView tvGiftTitle = (TextView) contentView.findViewById
							(R.id.tv_popup_gift_title);
					final ImageView ivGiftImage = (ImageView) contentView.findViewById
							(R.id.iv_popup_gift_image);
					final TextView tvGiftValue = (TextView) contentView.findViewById
							(R.id.tv_popup_gift_value);
					
					tvGiftTitle.setText
							(String.format(mContext.getString(R.string.gift_info_with_sender), 
									msgData.triggerUserName, giftData.getName()));
					mImageLoader.addTask(giftData.getBigImagePath(), ivGiftImage);
					tvGiftValue.setText(String.format(
							mContext.getString(R.string.gift_info_value), giftData.getPrice()));
					
					// The final true makes the popup focusable, so it takes focus from the list
					// while it is shown.
					final PopupWindow popup = new PopupWindow(
							contentView, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, true);
					popup.setBackgroundDrawable(mContext.getResources().getDrawable( 
							R.drawable.bg_graywhite));
					popup.setTouchable(true);
					// any touch closes the popup
					popup.setTouchInterceptor(new OnTouchListener() {
					
						public boolean onTouch(View v, MotionEvent event) {
							popup.dismiss();
							// Returning false lets the touch continue to normal handling after the
							// popup is told to close.
							return false;
						}
					});
					
					// The tapped button supplies the window to show in; the popup is centred with
					// a 20-pixel offset in x and y.
					popup.showAtLocation(v, Gravity.CENTER, 20, 20);
			}

			@Override
			public void onFailure(String content) {
			}
		});
	}
	
	/**
	 * A recycled row keeps the visibility and click listeners of the message it last showed, so
	 * each branch below sets the views it relies on.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_system_msg, null);

			holder.iv_headIcon = (ImageView)convertView.findViewById(R.id.iv_head_icon);
			holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
			holder.tv_msgTime = (TextView)convertView.findViewById(R.id.tv_msg_time);
			holder.tv_msgContent = (TextView)convertView.findViewById(R.id.tv_msg_content);
			holder.btn_agree = (Button)convertView.findViewById(R.id.btn_agree);
			holder.btn_reject = (Button)convertView.findViewById(R.id.btn_reject);
			holder.btn_view_gift = (Button)convertView.findViewById(R.id.btn_view_gift);
			holder.btn_delete = (Button)convertView.findViewById(R.id.btn_delete);
			
			holder.tv_status = (TextView)convertView.findViewById(R.id.tv_status);
					
			// The holder is stored as the row's tag so a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final SystemMessageData msgData = getItem(position);
		String headIconPath = msgData.headImagePath;
		if (headIconPath != null) {
			mImageLoader.addTask(headIconPath, holder.iv_headIcon);
		} else {
			// Setting the default explicitly also replaces an image left on a recycled row.
			holder.iv_headIcon.setImageResource(R.drawable.head_icon_default);
		}
		// The sender's name is the title; messages with no trigger user show the type name
		// instead.
		holder.tv_title.setText(
				(msgData.triggerUserName != null) ?
				msgData.triggerUserName: msgData.typeName
			);
		holder.tv_msgTime.setText(msgData.createDate);
		holder.tv_msgContent.setText(msgData.content);
		
		switch (Integer.parseInt(msgData.type)) {
		case MESSAGE_TYPE_GROUP_INVITAION:
			holder.btn_view_gift.setVisibility(View.GONE);
			// Answered invitations hide the buttons and show the outcome; the head icon still
			// opens group settings, flagged as a member only when agreed.
			if (msgData.resultStatus != null 
					&& !msgData.resultStatus.equals("0")) {
				if (msgData.resultStatus.equals(STATUS_AGREE)) {
					holder.btn_agree.setVisibility(View.GONE);
					holder.btn_reject.setVisibility(View.GONE);
					holder.tv_status.setVisibility(View.VISIBLE);
					holder.tv_status.setText(mContext.getString(R.string.msg_status_agreed));
					holder.iv_headIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, GroupSettingActivity.class);
							intent.putExtra("groupId", msgData.remark);
							intent.putExtra("isGroupMember", true);
							mContext.startActivity(intent);
						}
					});
				} else if (msgData.resultStatus.equals(STATUS_REJECT)) {
					holder.btn_agree.setVisibility(View.GONE);
					holder.btn_reject.setVisibility(View.GONE);
					holder.tv_status.setVisibility(View.VISIBLE);
					holder.tv_status.setText(mContext.getString(R.string.msg_status_rejected));
					holder.iv_headIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, GroupSettingActivity.class);
							intent.putExtra("groupId", msgData.remark);
							intent.putExtra("isGroupMember", false);
							mContext.startActivity(intent);
						}
					});
				}
			} else {
				// Unanswered: both buttons are shown, and each reply goes through the activity, so
				// mContext must be a SystemMessageActivity or the cast throws ClassCastException
				// on click.
				holder.btn_agree.setVisibility(View.VISIBLE);
				holder.btn_reject.setVisibility(View.VISIBLE);
				holder.tv_status.setVisibility(View.GONE);
				holder.iv_headIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, GroupSettingActivity.class);
						intent.putExtra("groupId", msgData.remark);
						intent.putExtra("isGroupMember", false);
						mContext.startActivity(intent);
					}
				});
				holder.btn_agree.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SystemMessageActivity)mContext).
								replyGroupInvitaionMessage(
								msgData.systemMessageId, STATUS_AGREE,
								new RequestingServer.AsyncHttpGetDataListener() {
							
									@Override
									public void onSuccess(Object data) {
										// Writing the status into the shared message object and
										// redrawing moves this row into the answered branch above;
										// on failure the row keeps its buttons.
										msgData.resultStatus = STATUS_AGREE;
										notifyDataSetChanged();
									}
								
									@Override
									public void onFailure(String content) {
									}
								}
							);
						}
				});
				holder.btn_reject.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SystemMessageActivity)mContext).
								replyGroupInvitaionMessage(
								msgData.systemMessageId, STATUS_REJECT,
								new RequestingServer.AsyncHttpGetDataListener() {
							
									@Override
									public void onSuccess(Object data) {
										msgData.resultStatus = STATUS_REJECT;
										notifyDataSetChanged();
									}
								
									@Override
									public void onFailure(String content) {
									}
								}
						);
					}
				});
			}
			break;
			
		// Applications reply with the remark and the applicant's triggerUserId rather than the
		// message id, and the head icon opens the applicant's moments page.
		case MESSAGE_TYPE_GROUP_APPLICATION:
			holder.btn_view_gift.setVisibility(View.GONE);
			holder.iv_headIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, MomentsActivity.class)
							.putExtra("user_id", msgData.triggerUserId));
				}
			});
			if (msgData.resultStatus != null 
					&& !msgData.resultStatus.equals("0")) {
				if (msgData.resultStatus.equals(STATUS_AGREE)) {
					holder.btn_agree.setVisibility(View.GONE);
					holder.btn_reject.setVisibility(View.GONE);
					holder.tv_status.setVisibility(View.VISIBLE);
					holder.tv_status.setText(mContext.getString(R.string.msg_status_agreed));
				} else if (msgData.resultStatus.equals(STATUS_REJECT)) {
					holder.btn_agree.setVisibility(View.GONE);
					holder.btn_reject.setVisibility(View.GONE);
					holder.tv_status.setVisibility(View.VISIBLE);
					holder.tv_status.setText(mContext.getString(R.string.msg_status_rejected));
				}
			} else {
				holder.btn_agree.setVisibility(View.VISIBLE);
				holder.btn_reject.setVisibility(View.VISIBLE);
				holder.tv_status.setVisibility(View.GONE);
				holder.btn_agree.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SystemMessageActivity)mContext).
								replyGroupApplicationMessage(
								msgData.remark,	msgData.triggerUserId, STATUS_AGREE,
								new RequestingServer.AsyncHttpGetDataListener() {
							
									@Override
									public void onSuccess(Object data) {
										msgData.resultStatus = STATUS_AGREE;
										notifyDataSetChanged();
									}
								
									@Override
									public void onFailure(String content) {
									}
								}
							);
						}
				});
				holder.btn_reject.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SystemMessageActivity)mContext).
								replyGroupApplicationMessage(
									msgData.remark,
									msgData.triggerUserId, STATUS_REJECT,
								new RequestingServer.AsyncHttpGetDataListener() {
							
									@Override
									public void onSuccess(Object data) {
										msgData.resultStatus = STATUS_REJECT;
										notifyDataSetChanged();
									}
								
									@Override
									public void onFailure(String content) {
									}
								}
							);
					}
				});
			}
			break;
			
		case MESSAGE_TYPE_GROUP_DISBANDMENT:
			// Cleared so a listener left from a recycled row does not fire for a disbanded group.
			holder.iv_headIcon.setOnClickListener(null);
			holder.btn_agree.setVisibility(View.GONE);
			holder.btn_reject.setVisibility(View.GONE);
			holder.btn_view_gift.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.GONE);
			break;

		case MESSAGE_TYPE_GROUP_SET_TOP:
		case MESSAGE_TYPE_APPROVE_GROUP_APPLICATION:
			// Both types open group settings with the user marked as a member.
			holder.iv_headIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, GroupSettingActivity.class);
					intent.putExtra("groupId", msgData.remark);
					intent.putExtra("isGroupMember", true);
					mContext.startActivity(intent);
				}
			});
			
			holder.btn_agree.setVisibility(View.GONE);
			holder.btn_reject.setVisibility(View.GONE);
			holder.btn_view_gift.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.GONE);
			break;
			
		// Only gift rows show the view-gift button; the head icon opens the sender's moments page.
		case MESSAGE_TYPE_RECEIVE_GIFT:
			holder.btn_agree.setVisibility(View.GONE);
			holder.btn_reject.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.GONE);
			holder.btn_view_gift.setVisibility(View.VISIBLE);
			holder.iv_headIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, MomentsActivity.class)
							.putExtra("user_id", msgData.triggerUserId));
				}
			});
			holder.btn_view_gift.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ViewGift looks the message up again by this position when the button is
					// tapped.
					ViewGift(v, position);
				}
			});
			break;
			
		default:
			// Unknown types show only the text and open the sender's moments page on a head-icon
			// tap.
			holder.iv_headIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, MomentsActivity.class)
							.putExtra("user_id", msgData.triggerUserId));
				}
			});
			holder.btn_agree.setVisibility(View.GONE);
			holder.btn_reject.setVisibility(View.GONE);
			holder.btn_view_gift.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.GONE);
			break;
		}
		
		// Deletion is left to the activity, which gets both the message id and the row position.
		holder.btn_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SystemMessageActivity)mContext).
						delSystemMesssage(msgData.systemMessageId, position);
			}
		});
		
		return convertView;
	}

	/**
	 * Caches a row's child views so getView looks each one up only once per inflated row.
	 */
	class ViewHolder {
		public ImageView iv_headIcon;
		public TextView tv_title;
		public TextView tv_msgTime;
		public TextView tv_msgContent;
		
		public Button btn_agree;
		public Button btn_reject;
		public Button btn_view_gift;
		public Button btn_delete;
		
		public TextView tv_status;
	}
	
}
