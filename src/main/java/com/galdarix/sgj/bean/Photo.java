package com.galdarix.sgj.bean;

import com.galdarix.sgj.adapter.MomentListAdapter;
import com.galdarix.sgj.adapter.PhotoListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One moment (photo, video or voice post). Equal when photoId is equal.
 */
public class Photo {
	public String photoId;
	/** "10" photo, "20" video, "30" voice */
	public String contentType;
	public String content;
	public String location;
	public String createDate;
	/** JSON text of the record list */
	public String photoRecords;
	/** JSON text of the comment list */
	public String photoFeedbacks;
	public ArrayList<PhotoRecords> mPhotoRecords;
	public List<Comment> mPhotoCommentList;
	/** The row adapters kept with the moment (never sent or read as JSON). */
	public transient MomentListAdapter.CommentMsgAdapter mMsgAdapter;
	public transient PhotoListAdapter mPhotoListAdapter;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Photo)) {
			return false;
		}
		String other = ((Photo) o).photoId;
		return photoId == null ? other == null : photoId.equals(other);
	}

	@Override
	public int hashCode() {
		return photoId == null ? 0 : photoId.hashCode();
	}
}
