/*
 * Fetches an RSS feed from a URL with the DOM parser and turns each item of the first channel into
 * an RSSItem. Each item gets a plain-text title and description, a link and a publish date, plus
 * an image download strategy built from the url attribute of its first enclosure when it has one.
 * The channel's lastBuildDate becomes the update time of the returned data.
 */
package com.weltenix.haaretzwidget;

import android.content.Context;
import android.text.Html;

import com.weltenix.rsswidget.DownloadImageFromLinkStrategy;
import com.weltenix.rsswidget.RSS;

import java.io.StringReader;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class HaaretzRSS implements RSS {
	private Context context;
	
	public HaaretzRSS(Context context){
		this.context = context;
	}
	
	/**
	 * Any exception on the way ends the whole call with null instead of a partial list. That
	 * includes a channel or item missing a looked-up element, where item(0) gives null, and a date
	 * string that Date cannot parse.
	 */
	@Override
	public RSSData getData(String link){
		List<RSSItem> itemList = new LinkedList<RSS.RSSItem>();
		RSSData data = new RSSData();
		try {
			URL url = new URL(link);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// never resolve external entities of the feed
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty input is returned rather than null, because a null answer would
					// make the parser open the entity's system id itself.
					return new InputSource(new StringReader(""));
				}
			});

			Document doc = db.parse(new InputSource(url.openStream()));
			// Joins adjacent text nodes and drops empty ones across the whole tree before any
			// element is read.
			doc.getDocumentElement().normalize();
			Element channel = (Element) doc.getElementsByTagName("channel")
					.item(0);
			NodeList items = channel.getElementsByTagName("item");
			// Only the first lastBuildDate of the channel is used, parsed by the Date(String)
			// constructor; DataEngine compares this time with the one it stored.
			data.updateTime = new Date(channel.getElementsByTagName(
					"lastBuildDate").item(0).getTextContent());
			for (int i = 0; i < items.getLength(); i++) {
				RSSItem rssItem = new RSSItem();
				Element itemElement = (Element) items.item(i);
				// Html.fromHtml strips tags and decodes entities, so title and description are
				// kept as plain text.
				rssItem.title = Html.fromHtml(itemElement.getElementsByTagName("title")
						.item(0).getTextContent()).toString();
				rssItem.description = Html.fromHtml(itemElement
						.getElementsByTagName("description").item(0)
						.getTextContent()).toString();
				// if an image exists, attach a download strategy to the item
				NodeList enclosureElements = itemElement.getElementsByTagName("enclosure");
				if(enclosureElements.getLength()>0){
					// An enclosure without a url attribute makes getNamedItem return null, which
					// throws and ends the whole parse through the catch.
					String imageLink = enclosureElements
							.item(0).getAttributes().getNamedItem("url")
							.getNodeValue();
					rssItem.downloadImageStrategy = new DownloadImageFromLinkStrategy(imageLink);
				}
				rssItem.link = itemElement.getElementsByTagName("link").item(0).getTextContent();
				rssItem.pubdate = new Date(itemElement
						.getElementsByTagName("pubDate").item(0)
						.getTextContent());
				// add the item to the list
				itemList.add(rssItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		data.items = itemList;
		return data;
	}
}
