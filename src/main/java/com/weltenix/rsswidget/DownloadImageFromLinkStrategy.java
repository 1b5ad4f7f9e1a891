/*
 * Downloads the image at the link given at construction, passing each fetch to
 * ParsingHelper.downloadImageToBytes.
 */
package com.weltenix.rsswidget;

import android.content.Context;

public class DownloadImageFromLinkStrategy extends DownloadImageStrategy {
	private String mLink;
	public DownloadImageFromLinkStrategy(String link){
		mLink = link;
	}
	@Override
	public byte[] downloadImageIntoBytes(Context context) {
		return ParsingHelper.downloadImageToBytes(mLink, context);
	}
}
