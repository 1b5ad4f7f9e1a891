/*
 * Renders RSS home-screen widgets through RemoteViews and handles the clicks that come back from
 * them as service intents. updateWidgetLayout draws the header (layout, logo, buttons, category
 * title) as a full update, and updateWidget fills the rows from DataEngine as a partial update, so
 * the header should be drawn first. Two static maps keyed by widget id hold the shared state: the
 * current start offset of each widget's page, and the item ids shown in each widget.
 * onHandleIntent redraws the header, moves the page or starts a refresh, and then redraws the
 * rows.
 */
package com.weltenix.rsswidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WidgetUpdateService extends IntentService {
	/**
	 * Item ids drawn by the last updateWidget for each widget, replaced on every redraw and read
	 * by getWidgetIdsWithItem. Being static, it lasts only while the process lives.
	 */
	private static SparseArray<List<Long>> mLoadedItems =  new SparseArray<List<Long>>();
	/**
	 * Start offset of each widget's page. SparseIntArray.get returns 0 for an unknown id, so a new
	 * widget starts at the first item. A negative value counts back from the end of the list and
	 * is resolved by adding the total item count.
	 */
	private static SparseIntArray mPageStarts = new SparseIntArray();
	private static final String ACTION_RSS_UPDATE = "action_update_rss"; 
	public static final String ACTION_NEXT = "action_next";
	public static final String ACTION_PREV = "action_prev";
	/**
	 * Set only on the prev and next button intents. When it is true, onHandleIntent also calls
	 * WidgetProvider.resetUpdator.
	 */
	private static final String EXTRA_MENUAL = "extra_is_menual";
	/**
	 * A widget whose row count is at or below this uses the small header and row layouts.
	 */
	final static int MAX_LINES_FOR_SMALL = 1;
	final static String EXTRA_APPWIDGET_ID = "widgetId";
			
	public WidgetUpdateService() {
		super("WidgetUpdateService");
	}
	
	/**
	 * Moves the page forward by the row count with no upper check; updateWidget wraps when the
	 * offset runs past the end. Example: start 3 with 3 rows becomes 6.
	 */
	public static void nextPage(Context context, int widgetId) {
		PrefrencesHelper pref = new PrefrencesHelper(context);
		int numOfRows = pref.getNumOfRows(widgetId);
		int curPage = mPageStarts.get(widgetId);
		mPageStarts.put(widgetId, curPage + numOfRows);
	}
	
	/**
	 * A negative stored start is made absolute before stepping back. Example: stored -1, 10 items,
	 * 3 rows gives 9, then 6. A result below zero, such as 0 - 3 = -3, is stored as is, and
	 * updateWidget reads it as 10 - 3 = 7, showing the last three items.
	 */
	public static void prevPage(Context context, int widgetId) {
		PrefrencesHelper pref = new PrefrencesHelper(context);
		int numOfRows = pref.getNumOfRows(widgetId);
		int curPage = mPageStarts.get(widgetId);
		if (curPage < 0) {
			String lang = pref.getLanguage(widgetId);
			Integer[] selections = pref.getCategoryIndexes(widgetId);
			DataEngine dataEngine = DataEngine.getInstance(context);
			int count = dataEngine.getTotalItems(selections, lang);
			curPage += count;
		}
		mPageStarts.put(widgetId, curPage - numOfRows);
	}
	
	/**
	 * Clears every offset, so each widget starts from its first item on its next redraw.
	 */
	public static void moveTobegining() {
		mPageStarts.clear();
	}
	
	/**
	 * With goNextPage set, each widget is advanced before it is redrawn. Only the rows are redrawn
	 * here, not the header.
	 */
	public static void updateAllWidgets(Context context, boolean goNextPage) { 
    	Integer[] ids = WidgetProvider.getAllWidgetIds(context);
    	for (Integer widgetId : ids) {
    		if (goNextPage)
    			nextPage(context, widgetId);
    		updateWidget(context, widgetId);    		
    	}
	}
	
	public static void onStartDownloading(Context context) { 
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        String pkgName = context.getApplicationContext().getPackageName();
        // A partial update: only these two visibility changes, the rest of the widget stays.
        RemoteViews rv_Header = new RemoteViews(pkgName, R.layout.widget_layout);
        rv_Header.setViewVisibility(R.id.pb_container, View.VISIBLE);
        rv_Header.setViewVisibility(R.id.img_refresh, View.GONE);
        Integer[] ids = WidgetProvider.getAllWidgetIds(context);
        for (int widgetId : ids) {
        	appWidgetManager.partiallyUpdateAppWidget(widgetId, rv_Header);
        }
    }
	
	/**
	 * The reverse of onStartDownloading: hides the progress container and shows the refresh button
	 * again on every widget.
	 */
	public static void onFinishDownloading(Context context) { 
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        String pkgName = context.getApplicationContext().getPackageName();
        RemoteViews rv_Header = new RemoteViews(pkgName, R.layout.widget_layout);
        rv_Header.setViewVisibility(R.id.pb_container, View.GONE);
        rv_Header.setViewVisibility(R.id.img_refresh, View.VISIBLE);
        Integer[] ids = WidgetProvider.getAllWidgetIds(context);
        for (int widgetId : ids) {
        	appWidgetManager.partiallyUpdateAppWidget(widgetId, rv_Header);
        }
    }
	
	
    /**
     * Sends a full update built on a fresh widget_layout, so it replaces the whole widget view.
     * onHandleIntent calls updateWidget right after it to put the rows back.
     */
    public static void updateWidgetLayout(Context context, int widgetId) {
    	PrefrencesHelper pref = new PrefrencesHelper(context);
    	
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        String pkgName = context.getApplicationContext().getPackageName();
        RemoteViews rv_Header = new RemoteViews(pkgName, R.layout.widget_layout);

        boolean isSmall = pref.getNumOfRows(widgetId) <= MAX_LINES_FOR_SMALL;
        int columns = pref.getNumOfColumns(widgetId);
        String language = pref.getLanguage(widgetId);
        boolean isRTL = LocaleHelper.isRTL(language);
        int header = R.id.header_container;
        int headerlayout = isSmall 
        		? isRTL ? R.layout.widget_header_small_rtl : R.layout.widget_header_small
        		: isRTL ? R.layout.widget_header_rtl : R.layout.widget_header;
		// Empties the header container first so that repeated calls do not stack several headers.
		rv_Header.removeAllViews(header);
		rv_Header.addView(header, new RemoteViews(pkgName, headerlayout));
        
        SkinHelper.applySkin(rv_Header, isSmall);
                
        // set logo icon        	
        if (!language.equals(LocaleHelper.getSystemLocale().getLanguage())) {
        	Drawable drawable = LocaleHelper.
        			getResources(context, pref.getLanguage(widgetId)).
        			getDrawable(R.drawable.logo);
        	Bitmap logo = drawableToBitmap(drawable);
        	rv_Header.setImageViewBitmap(R.id.img_icon, logo);
        }
	            
        // config button
        Intent settingsIntent = new Intent(context, SettingsActivity.class); 
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingsIntent.putExtra(SettingsActivity.EXTRA_OPEN_BY_USER, true);
        // The per-widget data Uri makes each widget's settings intent distinct, since the request
        // code is 0 for all of them. FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        Uri data = Uri.withAppendedPath(Uri.parse("customuri://widget/id/"), 
            String.valueOf(widgetId));
        settingsIntent.setData(data);
        PendingIntent pendingIntent = PendingIntent.getActivity (context, 0 /* no requestCode */, 
        		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
        rv_Header.setOnClickPendingIntent(R.id.img_settings, pendingIntent);
       
        // Update rss button
        Intent updateIntent = new Intent(context, WidgetUpdateService.class);
        updateIntent.putExtra(EXTRA_APPWIDGET_ID, widgetId);
        updateIntent.setAction(ACTION_RSS_UPDATE);
        data = ContentUris.withAppendedId(Uri.EMPTY, widgetId); // unique per widget
		updateIntent.setData(data);
        // The request code is the widget id and FLAG_UPDATE_CURRENT replaces the extras, so each
        // widget's refresh button carries its own id.
        PendingIntent updatePendingIntent = PendingIntent.getService(context, widgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv_Header.setOnClickPendingIntent(R.id.img_refresh, updatePendingIntent);
        
        // prev button
        Intent prevIntent = new Intent(context, WidgetUpdateService.class);
        prevIntent.putExtra(EXTRA_APPWIDGET_ID, widgetId);
        prevIntent.setAction(ACTION_PREV);
        prevIntent.putExtra(EXTRA_MENUAL, true);
        data = ContentUris.withAppendedId(Uri.EMPTY, widgetId);
        prevIntent.setData(data);
        // With flags 0, an existing matching PendingIntent is reused as it is; its extras are the
        // same on every call, so nothing is lost.
        PendingIntent prevPendingIntent = PendingIntent.getService(context, widgetId, prevIntent, 0);
        rv_Header.setOnClickPendingIntent(R.id.img_prev, prevPendingIntent);
        
        // next button
        Intent nextIntent = new Intent(context, WidgetUpdateService.class);
        nextIntent.putExtra(EXTRA_APPWIDGET_ID, widgetId);
        nextIntent.setAction(ACTION_NEXT);
        nextIntent.putExtra(EXTRA_MENUAL, true);
        data = ContentUris.withAppendedId(Uri.EMPTY, widgetId);
        nextIntent.setData(data);
        PendingIntent nextPendingIntent = PendingIntent.getService(context, widgetId, nextIntent, 0);
        rv_Header.setOnClickPendingIntent(R.id.img_next, nextPendingIntent);
        
        // set header
        Integer[] selections = pref.getCategoryIndexes(widgetId);
        StringBuilder sb = new StringBuilder();
        String[] categories = LocaleHelper.getResources(context, pref.getLanguage(widgetId)).getStringArray(R.array.cartegory_names);
        // Joins the selected category names in the widget's language, each followed by a
        // three-character separator. Example: selections {0, 2} build "A | C | ".
        for(Integer selection : selections) {
        	sb.append(categories[selection].trim()).append(" | ");
        }
        // Drops the final " | " (three characters) and trims the result, so the example above
        // becomes "A | C".
        String select = sb.substring(0, sb.length() - 3).trim();
        rv_Header.setTextViewText(R.id.txt_widget_header, select);        
        
        // Widgets of two columns or fewer hide the paging buttons. The title becomes INVISIBLE
        // rather than GONE, so it keeps its space in the layout.
        if (columns != PrefrencesHelper.NUM_OF_COLS_NOT_SET && columns <= 2) {
        	rv_Header.setViewVisibility(R.id.img_prev, View.GONE);
        	rv_Header.setViewVisibility(R.id.img_next, View.GONE);
        	rv_Header.setViewVisibility(R.id.txt_widget_header, View.INVISIBLE);
        }
        
        appWidgetManager.updateAppWidget(widgetId, rv_Header);
    }
    
	/**
	 * A BitmapDrawable gives back its own bitmap. Any other drawable is drawn at its intrinsic
	 * size into a new ARGB_8888 bitmap.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable) drawable).getBitmap();
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }
	    return bitmap;
	}
    
    
    /**
     * Scans the shown items of every widget. A widget id is added once for each match, so a widget
     * that lists an id twice appears twice. The Long is unboxed, so the values are compared by
     * number.
     */
    public static List<Integer> getWidgetIdsWithItem(long itemId) {
    	List<Integer> widgetIds = new ArrayList<Integer>();
    	for (int i = 0; i<mLoadedItems.size(); i++) {
    		int widgetId = mLoadedItems.keyAt(i);
    		List<Long> items = mLoadedItems.get(widgetId);
    		for (Long id : items) {
    			if (id == itemId) {
    				widgetIds.add(widgetId);
    			}
    		}
    	}    	
    	return widgetIds;
    }
    
    public static void updateWidget(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());    
        PrefrencesHelper pref = new PrefrencesHelper(context);
        DataEngine dataEngine = DataEngine.getInstance(context);
        
        int numOfRows = pref.getNumOfRows(widgetId);
        boolean getImages = pref.shouldDownloadImages(widgetId);
        int columns = pref.getNumOfColumns(widgetId);
        // Two separate notions are used here: narrowness comes from the column count and turns off
        // images and descriptions, while isSmall below comes from the row count and picks the
        // layout.
        boolean isSmallWidget = (columns != PrefrencesHelper.NUM_OF_COLS_NOT_SET && columns <= 2);
        getImages = getImages && !isSmallWidget;

        RemoteViews rv_Items = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
        
        String language = pref.getLanguage(widgetId);
        boolean isRTLLanguage = LocaleHelper.isRTL(language);
        boolean isSmall = (numOfRows <= MAX_LINES_FOR_SMALL);
        
        int itemLayout = isSmall 
        		? isRTLLanguage ? R.layout.row_rss_item_rtl_small : R.layout.row_rss_item_small
        		: isRTLLanguage ? R.layout.row_rss_item_rtl : R.layout.row_rss_item;
        
        Integer[] selections = pref.getCategoryIndexes(widgetId);
        
        int startPosition = mPageStarts.get(widgetId);
        // Resolves an offset counted from the end of the list, then clamps at 0 in case the total
        // is smaller than the backward step.
        if (startPosition < 0) {
        	int count = dataEngine.getTotalItems(selections, language);
        	startPosition += count;        	
        }
        if (startPosition < 0)
        	startPosition = 0;
        
        List<RSS.RSSItem> items = dataEngine.getItems(selections, language, numOfRows, startPosition);
        // Wraps past the end of the list. Example: 10 items, 3 rows, start 9 gives one item, so
        // the start becomes -1 and two items are taken from 0, showing 9, 0, 1. The next page is
        // -1 + 3 = 2.
        if (items.size() < numOfRows) { // reached list end
        	mPageStarts.put(widgetId, -items.size());
        	items.addAll(dataEngine.getItems(selections, language, numOfRows - items.size(), 0));
        }
        
        rv_Items.removeAllViews(R.id.items_container);
        // The old id list is dropped before the rows are rebuilt, so it matches what is drawn. If
        // there are fewer items than rows, the remaining slots stay empty.
        mLoadedItems.remove(widgetId);
        List<Long> loadedItemIds = new ArrayList<Long>();
        for (int i = 1; i <= numOfRows; i++) { // add items
        	if (i <= items.size()) {
	    		RemoteViews rv_Item = new RemoteViews(context.getApplicationContext().getPackageName(), itemLayout);
	    		
	            RSS.RSSItem item = items.get(i - 1);
	            
	            if (isSmallWidget) {
	            	rv_Item.setViewVisibility(R.id.txt_description, View.GONE);
	            	rv_Item.setViewVisibility(R.id.txt_header, View.GONE);
	            	rv_Item.setViewVisibility(R.id.txt_big_header, View.VISIBLE);
	            	rv_Item.setTextViewText(R.id.txt_big_header, item.title);
	            }
	            else {
		            rv_Item.setTextViewText(R.id.txt_header, item.title);
		            rv_Item.setTextViewText(R.id.txt_description, item.description);
	            }
	
	            if (item.link != null) {
		            // on click link
		    		Intent showItemIntent = new Intent(context, WidgetProvider.class);
		    	    showItemIntent.setAction(WidgetProvider.ACTION_SHOW_ITEM);
		    	    showItemIntent.putExtra("url", item.link);
		    	    Uri data = ContentUris.withAppendedId(Uri.EMPTY, widgetId);
		    	    showItemIntent.setData(data);
		    	    // The request code is the row number i and the data Uri names the widget, so
		    	    // each row of each widget has its own PendingIntent. FLAG_CANCEL_CURRENT
		    	    // replaces the old one so that the new url extra takes effect.
		    	    PendingIntent showItemPendingIntent = PendingIntent.getBroadcast (context.getApplicationContext(), i, showItemIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		            rv_Item.setOnClickPendingIntent(R.id.rssItem, showItemPendingIntent);		            
	            }
	    		
	    		if (getImages) {
		            if (item.thumbBytes != null) {
		            	rv_Item.setImageViewBitmap(R.id.img_thumb, item.getThumb());
		            }
		            else {
		            	rv_Item.setImageViewResource(R.id.img_thumb, R.drawable.news);
		            	// image still loading
		            	if (item.imageStatus == RSS.RSSItem.IMAGE_STATUS_DOWNLOADING) {
		            		rv_Item.setViewVisibility(R.id.loadingImage, View.VISIBLE);
		            		rv_Item.setViewVisibility(R.id.img_thumb, View.GONE);
		            	}
		            }
	    		}
	    		else {
	    			// With images off, the whole thumbnail frame is hidden, not just the image.
	    			rv_Item.setViewVisibility(R.id.thumb_frame, View.GONE);
	    		}
	            SkinHelper.applyItemSkin(rv_Item, isSmall);
		        // add item
	            rv_Items.addView(R.id.items_container, rv_Item);
	            // Records only the rows that were actually drawn.
	            loadedItemIds.add(item.id);
        	}// if list still contains item
        }// for(item in rss feed)
        mLoadedItems.put(widgetId, loadedItemIds);
        // A partial update replaces the rows and keeps the header that updateWidgetLayout set.
        appWidgetManager.partiallyUpdateAppWidget(widgetId, rv_Items);
    }
    
    /**
     * Intents without a widget id are ignored. The header is redrawn first because the later row
     * update is partial and builds on it. Paging or a refresh is applied before the rows are
     * drawn.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int widgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
           	WidgetUpdateService.updateWidgetLayout(this, widgetId);
           	String intentAction = intent.getAction();
           	boolean isMenual = intent.getBooleanExtra(EXTRA_MENUAL, false);
            if (intentAction != null) {
            	if (intentAction.equals(WidgetUpdateService.ACTION_NEXT)) { // onClick next
			    	nextPage(this, widgetId);
			    	if (isMenual)
			    		WidgetProvider.resetUpdator(widgetId, this);
            	}
            	if (intentAction.equals(WidgetUpdateService.ACTION_PREV)) { // onClick prev
			    	prevPage(this, widgetId);
			    	if (isMenual)
			    		WidgetProvider.resetUpdator(widgetId, this);
            	}
            	// updateRSS is called with true. The row redraw that follows uses whatever data
            	// DataEngine holds at that point.
            	if (intentAction.equals(ACTION_RSS_UPDATE)) { // onClick refresh
			    	WidgetProvider.updateRSS(this, true);
            	}
            }
            WidgetUpdateService.updateWidget(this, widgetId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Reads a static int field by name from class c through reflection; the Field argument given
     * to getInt is ignored for a static field. Any failure, such as an unknown name, returns null.
     */
    public static Integer getId(String resourceName, Class<?> c) {
    	Integer id = null;
    	try {
	      Field idField = c.getDeclaredField(resourceName);
	      id = idField.getInt(idField);
    	}
    	catch (Exception e) {}
    	return id;
    }
}
