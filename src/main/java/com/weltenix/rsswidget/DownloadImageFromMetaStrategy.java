package com.weltenix.rsswidget;

import android.content.Context;

import org.jsoup.select.Elements;

/**
 * Finds the image link in the meta tags of a web page, then downloads that link.
 */
public class DownloadImageFromMetaStrategy extends DownloadImageStrategy {
	private String mLink, mLookAttr, mLookValue, mResultAttr, mIgnore;
	/**
	 * Create a new strategy to load an image link to download from a specific link
	 * @param link a link of a web page to search for the image in.
	 * @param lookAttr a meta tag attribute to look for in the web page. this can vary but often is 'property'.
	 * @param lookValue a value to look for in the meta tag. example: in &lt;meta property="og:image" content="http://images.example/image.jpg" /&gt; property is the attr and og:image is the value.
	 * @param resultAttr an attribute to return from the same meta tag (&lt;meta&gt;). example: in the example above content is the resultAttr.
	 * @param valueToIgnore if this value is found for download, the image is not downloaded.
	 */
	public DownloadImageFromMetaStrategy(String link, String lookAttr, String lookValue, String resultAttr, String valueToIgnore){
		mLink = link;
		mLookAttr = lookAttr;
		mLookValue = lookValue;
		mResultAttr = resultAttr;
		mIgnore = valueToIgnore;
	}
	/**
	 * Create a new strategy to load an image link to download from a specific link
	 * @param link a link of a web page to search for the image in.
	 * @param lookAttr a meta tag attribute to look for in the web page. this can vary but often is 'property'.
	 * @param lookValue a value to look for in the meta tag. example: in &lt;meta property="og:image" content="http://images.example/image.jpg" /&gt; property is the attr and og:image is the value.
	 * @param resultAttr an attribute to return from the same meta tag (&lt;meta&gt;). example: in the example above content is the resultAttr.
	 */
	public DownloadImageFromMetaStrategy(String link, String lookAttr, String lookValue, String resultAttr){
		// mIgnore stays null here, so only a missing link skips the download.
		mLink = link;
		mLookAttr = lookAttr;
		mLookValue = lookValue;
		mResultAttr = resultAttr;
	}
	@Override
	public byte[] downloadImageIntoBytes(Context context) {
		Elements metaElements = ParsingHelper.getMetaElements(mLink);
		String imageLink =  ParsingHelper.findElementValue(metaElements, mLookAttr, mLookValue, mResultAttr);
		// Returning null still leads to updateImage storing null with status 0 when run in the
		// background.
		if(imageLink==null || imageLink.equals(mIgnore)){
			return null;
		} else {
			return ParsingHelper.downloadImageToBytes(imageLink, context);
		}
	}
}
