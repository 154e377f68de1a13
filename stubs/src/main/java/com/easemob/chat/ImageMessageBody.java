/*
 * Stand-in for the chat SDK (Easemob): an image message's body. The app sends no images, so none
 * is made here; the type exists for the app's message previews.
 */
package com.easemob.chat;

public class ImageMessageBody extends FileMessageBody {
	ImageMessageBody(String fileName, String remoteUrl) {
		super(fileName, remoteUrl);
	}
}
