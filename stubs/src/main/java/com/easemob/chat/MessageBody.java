/*
 * Stand-in for the chat SDK (Easemob): the body of a message.
 */
package com.easemob.chat;

import android.os.Parcelable;

public abstract class MessageBody implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}
}
