/*
 * Chains to the default handler that was in place at construction. If that default is itself a
 * CrashHandler, it takes that handler's saved delegate instead, so building several instances
 * never makes them call each other.
 */
package com.belvatro.jf.sdk.push.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belvatro.jf.sdk.push.config.Config;

/**
 * On an uncaught exception, restarts the app's launcher activity, asks the push service to
 * start for this package, then hands the exception to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{

	public static final String TAG = "CrashHandler";
	
    private Context mContext;  
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    
    public CrashHandler(Context context) {  
        mContext = context;  
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Unwraps one level: if the current default is a CrashHandler, its mDefaultHandler becomes
        // the delegate.
        mDefaultHandler = h instanceof CrashHandler ? ((CrashHandler) h).mDefaultHandler : h;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	 PackageManager packageManager = mContext.getPackageManager();  
         Intent intent = packageManager  
                 .getLaunchIntentForPackage(mContext.getPackageName());  
         if (intent != null) {
             // Builds an explicit launcher intent from the launch component's class name;
             // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
             String className = intent.getComponent().getClassName();  
             Intent i = new Intent();  
             i.setClassName(mContext.getPackageName(), className);  
             i.setAction(Intent.ACTION_MAIN);  
             i.addCategory(Intent.CATEGORY_LAUNCHER);  
             i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             mContext.startActivity(i);
         }
         
         Intent startPushIntent = new Intent(Config.PUSH_ACTION_START);
 		 startPushIntent.putExtra(Config.PUSH_TARGET_PACKAGE,mContext.getPackageName()); 
         //发送广播，并将目标包名传入
         BroadcastUtil.sendBroadcast(mContext,startPushIntent);
         
         // Delegation comes last, so the restart and the broadcast are issued before the previous
         // handler runs, since that handler may end the process.
         if (mDefaultHandler != null) {
             mDefaultHandler.uncaughtException(thread, ex);
         }
    }

}
