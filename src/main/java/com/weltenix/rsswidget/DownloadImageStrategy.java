package com.weltenix.rsswidget;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * All RSS images extraction models shall implement this model and return the article image as a new byte[] of bytes. 
 *
 */
public abstract class DownloadImageStrategy {
	/** Extra which contains the byte[] of the image */
	public static final String EXTRA_IMAGE_BYTES = "image_bytes";
	/** SQLite database unique id for the item of this image. */ 
	public static final String EXTRA_IMAGE_ID = "image_id";
	/** Update image action */
	public static final String ACTION_IMAGE_DOWNLOADED = "com.weltenix.rsswidget.image_uploaded";
	
	// at most 10 images are downloaded at a time, the rest wait in a queue
	private static final int MAX_SIM_TASKS = 10;
	
	/**
	 * Shared by all strategies. onPreExecute, onPostExecute and onCancelled run on the main
	 * thread.
	 */
	private static List<AsyncTask<Void, Void, byte[]>> mRunningTasks = new ArrayList<AsyncTask<Void, Void, byte[]>>();
	private static Queue<AsyncTask<Void, Void, byte[]>> mPendingTasks = new LinkedList<AsyncTask<Void,Void,byte[]>>();
	/**
	 * @return a downloaded Image from concrete strategy implementation if exists, otherwise null.
	 */
	public abstract byte[] downloadImageIntoBytes(Context context);
	
	/**
	 * Start downloading the image in a background Async task, when completed, updates the row in the database with the matching imageId
	 * and updates the widgets showing that item.
	 * @param context a context used for DataEngine and updating widgets
	 * @param imageId a row id in database for updates.
	 */
	public void downloadImageIntoBytesAsync(final Context context, final long imageId){
		AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>(){

			@Override
			protected void onPreExecute() {
				// onPreExecute runs inside execute(), so the task counts as running before the
				// next size check.
				mRunningTasks.add(this);
				super.onPreExecute();
			}

			@Override
			protected byte[] doInBackground(Void... params) {
				// A null result is still published, which clears the row's pending status.
				return downloadImageIntoBytes(context);
			}
			@Override
			protected void onPostExecute(byte[] result) {
				publishResults(result, context, imageId);
				onTaskFinished();
				super.onPostExecute(result);
			}
			@Override
			protected void onCancelled() {
				onTaskFinished();
				super.onCancelled();
			}
			private void onTaskFinished(){
				mRunningTasks.remove(this);
				// Each finished task starts at most one queued task, so no more than MAX_SIM_TASKS
				// run at once.
				AsyncTask<Void, Void, byte[]> nextTask = mPendingTasks.poll();
				if(nextTask != null){
					nextTask.execute();
				}
			}
		};
		if(mRunningTasks.size()<MAX_SIM_TASKS){
			task.execute();
		} else {
			mPendingTasks.add(task);
		}
	}
	
	/**
	 * Drops queued downloads and cancels running ones. Their rows keep image status 1 because
	 * updateImage is never called for them.
	 */
	public static void cancelAllTasks(){
		mPendingTasks.clear();
		for(AsyncTask<Void, Void, byte[]> task : mRunningTasks){
			task.cancel(true);
		}
	}
	private void publishResults(byte[] result, Context context, long imageId){
		DataEngine.getInstance(context).updateImage(imageId, result);
		// Then redraws every widget currently showing this row.
		List<Integer> affectedWidgetIds = WidgetUpdateService.getWidgetIdsWithItem(imageId);
		for(Integer appWidgetId: affectedWidgetIds){
			WidgetUpdateService.updateWidget(context, appWidgetId);
		}
	}
}
