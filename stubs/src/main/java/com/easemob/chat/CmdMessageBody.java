/*
 * Stand-in for the chat SDK (Easemob): a command message's body, an action name; command messages
 * reach the peer's app but are not kept in conversations.
 */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
	}

	public static final Parcelable.Creator<CmdMessageBody> CREATOR = new Parcelable.Creator<CmdMessageBody>() {
		public CmdMessageBody createFromParcel(Parcel in) {
			return new CmdMessageBody(in.readString());
		}

		public CmdMessageBody[] newArray(int size) {
			return new CmdMessageBody[size];
		}
	};
}
