/*
 * Shows toasts from any thread by posting to the main looper. It reuses one shared Toast, so a new
 * message replaces the text of the toast on screen instead of queueing behind it.
 */
package com.belvatro.jf.sdk.push.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 打印信息类
 *
 */
public class ToastUtil 
{
	/**
	 * Bound to the main looper when the class loads, so the toast work runs on the UI thread
	 * whichever thread calls.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Made from the Context of the first call and kept; later calls only change its text and
	 * duration.
	 */
	static Toast toast = null;
	static Object synObj = new Object();

	/**
	 * 飘浮消息,短时间
	 * @param act 活动对象
	 * @param msg 消息
	 */
	public static void showMessage(final Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 飘浮消息,短时间
	 * @param act 活动对象
	 * @param msg 消息
	 */
	public static void showMessage(final Context act, final int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 飘浮消息
	 * @param act 活动对象
	 * @param msg 消息
	 * @param len 飘浮消息显示长短时间
	 */
	public static void showMessage(final Context act, final String msg, final int len) {
		// The new thread only posts the work; the toast itself is shown on the main thread.
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
		            public void run(){
		                // synObj guards creating and updating the shared toast.
		                synchronized(synObj){
		                    if(toast != null){
		                        toast.setText(msg);
		                        toast.setDuration(len);
		                    } else {
		                    	toast = Toast.makeText(act, msg, len);
		                	}
		                    toast.show();
		                }
		            }
		        });
			}
		}).start();
	}

	/**
	 * 飘浮消息
	 * @param act 活动对象
	 * @param msg 消息
	 * @param len 飘浮消息显示长短时间
	 */
	public static void showMessage(final Context act, final int msg, final int len) {
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
		            public void run() {
		                synchronized(synObj){
		                    if (toast != null) {
		                        // This overload passes msg to setText(int) and makeText as a
		                        // resource id, so msg must name a string resource.
		                        toast.setText(msg);
		                        toast.setDuration(len);
		                    } else {
		                        toast = Toast.makeText(act, msg, len);
		                    }
		                    toast.show();
		                }
		            }
		        });
			}
		}).start();

	}
}
