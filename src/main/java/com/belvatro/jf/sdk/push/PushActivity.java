/*
 * Shows saved push messages one at a time in a WebView, with left and right paging. onCreate and
 * onNewIntent take the message from the intent and may mark it for deletion. Then onPrepareData
 * reloads the list from the package's url file through PushFileUtil and posts REFRESH. The
 * main-thread handler runs onRefresh, goLeft or goRight, and each ends in loadCurrentUrl, which
 * clamps currentIndex and updates the page text, title and arrow buttons. A receiver, registered
 * between onResume and onPause, reloads the list when a rich-text message is broadcast, and finish
 * removes the marked message from storage and cancels its notification.
 */
package com.belvatro.jf.sdk.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.model.MessageModel;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.ResourceUtil;
import com.belvatro.jf.sdk.push.util.StringUtils;
import com.belvatro.jf.sdk.push.util.ToastUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PushActivity extends Activity {

	private final String TAG = "PushActivity";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private static final int SHOW_PROGRESS = 0;
	private static final int REMOVE_PROGRESS = 1;
	public static final int REFRESH = 2;
	public static final int GO_RIGHT = 3;
	public static final int GO_LEFT = 4;
	
	/**
	 * Entries parsed from the saved url file, rebuilt from scratch by each onPrepareData call and
	 * indexed by currentIndex.
	 */
	private ArrayList<MessageModel> messages = new ArrayList<MessageModel>(1);
	private TextView pages;
	private ImageView leftBtn;
	private ImageView rightBtn;
	private ImageView iconView;
	private TextView titleView;
	private RelativeLayout rootView;
	/**
	 * Position in messages of the page on show; loadCurrentUrl clamps it to 0..size-1 and resets
	 * it to 0 when the list is empty.
	 */
	private int currentIndex = 0;
	
	/**
	 * Message to remove from storage in finish; set only when the intent's need-delete extra is
	 * true, and cleared after removal.
	 */
	private MessageModel deleteMessage;
	
	/**
	 * Message to show first; onRefresh finds its position by comparing serialized forms, and
	 * matching broadcasts replace it.
	 */
	private MessageModel mMessageModel;

	 /**
	  * Bound to the main looper, so whichever thread calls sendMessage, the views and WebView are
	  * only touched on the UI thread.
	  */
	 protected Handler mHandler = new Handler(Looper.getMainLooper()) {

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {

	                case SHOW_PROGRESS:
	                    if (mProgressBar != null) {
	                        try {
	                            mProgressBar.setVisibility(View.VISIBLE);
	                        } catch (Exception e) {
	                        	PushLog.error("SHOW_PROGRESS", e.toString());
	                        }
	                    }
	                    break;
	                case REMOVE_PROGRESS:
	                {
	                	// Drops any SHOW_PROGRESS still waiting in the queue before the bar is
	                	// hidden.
	                	mHandler.removeMessages(SHOW_PROGRESS);
	                    if (mProgressBar != null) {
	                        try {
	                            mProgressBar.setVisibility(View.INVISIBLE);
	                        } catch (Exception e) {
	                        	PushLog.error("REMOVE_PROGRESS", e.toString());
	                        }
	                    }
	                	
	                }
	                    break;
	                case REFRESH:
	                	onRefresh();
	                    break;
	                case GO_RIGHT:
	                	goRight();
	                    break;
	                case GO_LEFT:
	                	goLeft();
	                	break;    
	            }
	        }
	    };

	/**
	 * web calling
	 * @param message
	 */
	@JavascriptInterface
	public void alert(String message) {
		PushLog.println("web calling: alert");
		ToastUtil.showMessage(this, message);
	}

	/**
	 * web calling
	 * @param url
	 */
	@JavascriptInterface
	public void openBrowser(String url) {
		PushLog.println("web calling:openBrowser");
        // Null or empty urls are ignored; otherwise any app that handles a browsable ACTION_VIEW
        // for the url may open it.
        if (url != null && !"".equals(url)) {  
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        }
	}
	
	/**
	 * close webview
	 */
	@JavascriptInterface
	public void closeWindow() {
		 PushLog.println("web calling: closeWindow");
		 finish();
	}
	
	/**
	 * open application
	 * @param packageName
	 */
	@JavascriptInterface
	public void openApp(String packageName) {
		PushLog.println("web calling: openApp");
		String pn = packageName;
		// A null or empty package name launches this app itself.
		if (StringUtils.isNull(packageName)) {
			pn = getPackageName();
		}
    	try{
        	PackageManager pm = getPackageManager();
        	Intent i = pm.getLaunchIntentForPackage(pn);
        	// Any failure to start, such as a package with no launch intent, is caught and only
        	// printed.
        	startActivity(i);
        } catch (Exception e) {
        	e.printStackTrace();
        } 
    	
    	// The activity closes whether or not the launch worked, and finish then runs its deletion
    	// step.
    	finish();
	}

	
	@JavascriptInterface
	public boolean isInstalled(String packageName) {
		// True only when the package manager finds the package; a null name or a lookup exception
		// gives false.
		if (!StringUtils.isNull(packageName)) {
		    try {
		            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		    } catch (Exception e) {
		            // 抛出找不到的异常，说明该程序已经被卸载
		            return false;
		    }

		    return true;
		}
		
		return false;
    }
	
	@JavascriptInterface
	public void goBack() {
		// Bridge methods are called off the UI thread, so the WebView call is posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView.canGoBack()) {
					PushLog.info(TAG, "goBack");
					mWebView.goBack();
				}
			}
		});
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			mMessageModel = (MessageModel)intent.getSerializableExtra(Config.PUSH_EXTRA_MESSAGE);
			// A missing extra counts as true; when it is false, a deleteMessage set by an earlier
			// intent is kept.
			boolean needDelete = intent.getBooleanExtra(Config.PUSH_EXTRA_NEED_DELETE, true);
			if (needDelete && mMessageModel != null) {
				deleteMessage = mMessageModel;
			}
		}
		// Reloads even for a null intent, in which case the earlier mMessageModel stays.
		onPrepareData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushLog.info(TAG, "onCreate");
		
		this.setContentView(ResourceUtil.getLayoutId(this, "gl_push_activity_layout"));
		// Must run before onPrepareData, because the REFRESH it posts writes to the views looked
		// up here.
		initUI();
		
		if (getIntent() != null) {
			mMessageModel = (MessageModel)getIntent().getSerializableExtra(Config.PUSH_EXTRA_MESSAGE);
			boolean needDelete = getIntent().getBooleanExtra(Config.PUSH_EXTRA_NEED_DELETE, true);
			if (needDelete && mMessageModel != null) {
				deleteMessage = mMessageModel;
			}
		}
		
		onPrepareData();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 加载本地保存的消息链接
	 */
	public void onPrepareData() {
		// The list is cleared before refilling, so repeated calls never duplicate entries.
		if (messages == null) {
			messages = new ArrayList<MessageModel>(1);
		}
		
		if (messages != null) {
			messages.clear();
		}
		
		String saved = PushFileUtil.readUrlFile(getPackageName());
		if (!StringUtils.isNull(saved)) {
			// Entries for which MessageModel.deserialize returns null are skipped.
			String[] entries = saved.split(Config.RTF_MESSAGE_SEPARATOR);
			if (entries != null && entries.length > 0) {
				for (int i = 0; i < entries.length; i++) {
					MessageModel m = MessageModel.deserialize(entries[i]);
					if (m != null) {
						messages.add(m);
					}
				}
			}
		}
		
		// Paging is deferred to the handler, so it runs on the main thread after this method
		// returns.
		sendMessage(REFRESH);
	}

	private void initUI() {
		
		iconView = (ImageView)findViewById(ResourceUtil.getId(this, "gl_push_icon"));
		iconView.setImageResource(getApplicationInfo().icon);
		
		titleView = (TextView)findViewById(ResourceUtil.getId(this, "gl_push_title"));
		titleView.setText(getApplicationInfo().loadLabel(getPackageManager()).toString());
		
		pages = (TextView)findViewById(ResourceUtil.getId(this, "gl_push_pages"));
		
		leftBtn = (ImageView)findViewById(ResourceUtil.getId(this, "gl_btn_left"));
		rightBtn = (ImageView)findViewById(ResourceUtil.getId(this, "gl_btn_right"));
		
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(GO_LEFT);
			}
		});
		
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(GO_RIGHT);
			}
		});
		
		rootView = (RelativeLayout)findViewById(ResourceUtil.getId(this, "gl_push_root"));
		// A tap on the root layout closes the activity, which also runs the deletion in finish.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mWebView = (WebView)findViewById(ResourceUtil.getId(this, "gl_push_webview"));
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setSavePassword(false);
		webSetting.setSaveFormData(false);
		webSetting.setSupportZoom(true);	
		webSetting.setJavaScriptEnabled(true);
		// Exposes the @JavascriptInterface methods of this activity to page script as the object
		// gameplus.
		mWebView.addJavascriptInterface(this, "gameplus");
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false);
		
		mProgressBar = (ProgressBar)findViewById(ResourceUtil.getId(this, "gl_push_progressbar"));
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	
	@Override
	 public void onResume() {
			super.onResume();
			 // Registered only while resumed, so broadcasts sent while paused are missed.
			 IntentFilter mIntentFilter = new IntentFilter(Config.DISPLAY_MESSAGE_ACTION);
		     registerReceiver(mPushMessageReceiver, mIntentFilter);
		}
		
		@Override
		 public void onPause() {
			super.onPause();
		    unregisterReceiver(mPushMessageReceiver);
		 }
	
	
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			 sendMessage(SHOW_PROGRESS);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			sendMessage(REMOVE_PROGRESS);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {	
		    // Any load error replaces the page with a fixed inline HTML notice.
		    mWebView.loadData("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" /></head><body style='text-align:center;line-height:200px;'>网络连接超时，请检查网络或稍候再试！</body></html>", "text/html; charset=UTF-8", "UTF-8");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  Uri uri = Uri.parse(url);
		  String scheme = uri.getScheme();
		  // Adding "" turns a null current url into the text null, whose parsed host is null, so
		  // no link counts as same-host then.
		  String pageHost = Uri.parse(view.getUrl() + "").getHost();
		  if((url.startsWith("http:") || url.startsWith("https:")) && pageHost != null && pageHost.equalsIgnoreCase(uri.getHost())) {
		    view.loadUrl(url);
		    return true;
		  }
		  try {
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    intent.addCategory(Intent.CATEGORY_BROWSABLE);
		    intent.setComponent(null);
		    intent.setSelector(null);
		    // For sms:123?body=hi%20there, body[0] is sms:123 and the decoded text "hi there"
		    // becomes the sms_body extra of an ACTION_SENDTO intent.
		    String[] body = url.split("\\?body=");
		    if (scheme.equalsIgnoreCase("sms") && body.length > 1) {
		      intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(body[0]));
		      intent.putExtra("sms_body", URLDecoder.decode(body[1]));
		      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    }
		    view.getContext().startActivity(intent);
		  } catch (Exception e) {}
		  // True is returned on every path, so the WebView never loads a link itself; any
		  // exception from starting an app is ignored.
		  return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Every certificate error stops the load instead of proceeding.
			handler.cancel();
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			finish();
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Returning true tells the WebView the dialog is handled here; OK, Cancel and
			// dismissal each settle result, so the page's confirm call returns.
			AlertDialog.Builder builder = new AlertDialog.Builder(
                    view.getContext());
            builder.setTitle("请确认").setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            builder.show();
            return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Alerts show as toasts rather than dialogs, and result.cancel releases the page's
			// alert call at once.
			if (message != null) {
				ToastUtil.showMessage(PushActivity.this, message);
			}
			
			result.cancel();
			return true;
		}
	}

	@Override
	public void finish() {
		// getIntent still returns the launch intent after onNewIntent, which never calls
		// setIntent, so the flag checked here is the original one.
		if (getIntent().getBooleanExtra(Config.PUSH_EXTRA_NEED_DELETE, true) && deleteMessage != null) {
			String rtfFile = getPackageName() + "";
			String allRtfContents = PushFileUtil.readUrlFile(rtfFile);
			String rtfContents = deleteMessage.serialize();
			if (rtfContents != null) {
				// Removes the first copy of the serialized message followed by the separator;
				// Pattern.quote makes any regex characters in it match literally.
				allRtfContents = allRtfContents.replaceFirst(Pattern.quote(rtfContents + Config.RTF_MESSAGE_SEPARATOR), "");
				PushFileUtil.saveUrlFile(rtfFile, allRtfContents);
			}
			
			// reset push count
			String saveKey = deleteMessage.getSaveKey();
			// The same saveKey names both the count file and the notification id file.
			PushFileUtil.resetMsgCount(this, saveKey);
			
			int nid = PushFileUtil.getPushMsgNId(this, saveKey);
			NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    		nm.cancel(nid);
		
			// Cleared, so a second finish call leaves storage alone.
			deleteMessage = null;
		}
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public void onRefresh() {
		String currentMessageSerialized = "";
		if (mMessageModel != null) {
			currentMessageSerialized = mMessageModel.serialize();
		}
		
		// Defaults to the first page; when several entries serialize identically, the loop keeps
		// the last match.
		currentIndex = 0;
		if (!StringUtils.isNull(currentMessageSerialized) && messages != null && messages.size() > 0) {
			for (int i = 0; i < messages.size(); i++) {
				if (currentMessageSerialized.equals(messages.get(i).serialize())) {
					currentIndex = i;
				}
			}
		}
		loadCurrentUrl();
	}
	
	private void goLeft() {
		// Out-of-range values are allowed here because loadCurrentUrl clamps them.
		currentIndex--;
		loadCurrentUrl();
	}
	
	private void goRight() {
		currentIndex++;
		loadCurrentUrl();
	}
	
	private void loadCurrentUrl() {
		if (messages != null && messages.size() > 0) {
			// With 3 messages, an index of -1 becomes 0 and 3 becomes 2.
			if (currentIndex < 0) {
				currentIndex = 0;
			}
			
			if (currentIndex >= messages.size()) {
				currentIndex = messages.size() - 1;
			}
			
			MessageModel m = messages.get(currentIndex);
			String url = m.get_u();
			// Adding "" turns a null url into the text null.
			mWebView.loadUrl(url + "");
			// With currentIndex 1 of 3 messages this shows 2/3.
			pages.setText((currentIndex + 1) + "/" + messages.size());
			String title = getApplicationInfo().loadLabel(getPackageManager()).toString();
			title += " (" + messages.size() + "条)";
			titleView.setText(title);
			
			// Arrows hide at the ends, so a single message shows neither.
			if (currentIndex == 0) {
				leftBtn.setVisibility(View.INVISIBLE);
			} else {
				leftBtn.setVisibility(View.VISIBLE);
			}
			
			if (currentIndex == messages.size() - 1) {
				rightBtn.setVisibility(View.INVISIBLE);
			} else {
				rightBtn.setVisibility(View.VISIBLE);
			}
			
		} else {
			// Nothing is loaded into the WebView, and the title keeps its earlier text.
			currentIndex = 0;
			leftBtn.setVisibility(View.INVISIBLE);
			rightBtn.setVisibility(View.INVISIBLE);
			pages.setText("");
		}
	}
	
	private void sendMessage(int what) {
    	this.mHandler.sendMessage(mHandler.obtainMessage(what));
    } 
	
	private final BroadcastReceiver mPushMessageReceiver = new BroadcastReceiver() {
    	 @Override
    	    public void onReceive(Context context, Intent intent) {
    	        String action = intent.getAction();
    	        if (Config.DISPLAY_MESSAGE_ACTION.equals(action)) {
    	            Bundle bundle = intent.getExtras();
    	            if (bundle != null) {
    	                Object obj = bundle.get(Config.EXTRA_MESSAGE);
    	                if (obj != null && (obj instanceof MessageModel)) {
    	                	// Only rich-text messages replace the shown message and reload;
    	                	// deleteMessage is left as it was, so the broadcast message is not
    	                	// deleted on finish.
    	                	if (Config.PUSH_MSG_TYPE_RTF.equals(((MessageModel)obj).get_tp())) {   // show message
    	                		mMessageModel = (MessageModel)obj;
    	                		onPrepareData();
    	                	}
    	                  }
    	            }
    	        }
    	    }
    	};
}
