/*
 * Stand-in for the chat SDK (Easemob): a file message's body. The file already lies on a server at
 * remoteUrl; the receiving device gets a local path for it in its download folder, and
 * EMChatManager.downloadFile fetches it there.
 */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class FileMessageBody extends MessageBody {
	String fileName, remoteUrl, localUrl;

	public FileMessageBody(String fileName, String remoteUrl) {
		this.fileName = fileName;
		this.remoteUrl = remoteUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	/** The path on this device, known once the message has been received. */
	public String getLocalUrl() {
		return localUrl;
	}

	/** The server's share-secret for the file; this stand-in's server uses none. */
	public String getSecret() {
		return null;
	}

	/** The body as the receiving device holds it: the same file, stored at localUrl. */
	FileMessageBody received(String localUrl) {
		FileMessageBody copy = new FileMessageBody(fileName, remoteUrl);
		copy.localUrl = localUrl;
		return copy;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(remoteUrl);
		dest.writeString(localUrl);
	}

	public static final Parcelable.Creator<FileMessageBody> CREATOR = new Parcelable.Creator<FileMessageBody>() {
		public FileMessageBody createFromParcel(Parcel in) {
			FileMessageBody body = new FileMessageBody(in.readString(), in.readString());
			body.localUrl = in.readString();
			return body;
		}

		public FileMessageBody[] newArray(int size) {
			return new FileMessageBody[size];
		}
	};
}
