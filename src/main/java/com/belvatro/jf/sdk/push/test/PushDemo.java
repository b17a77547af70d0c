/*
 * Activity used to exercise the push SDK together with the GamePlus login SDK. Each button
 * triggers one call: login, push initialization, binding the push service to the logged-in user,
 * checking the service state, or stopping it. A successful login stores the user id, requests a
 * ticket, and posts to a main-thread Handler. That Handler then fills a text view with values read
 * from shared preferences.
 */
package com.belvatro.jf.sdk.push.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatro.jf.sdk.push.PushSdkApi;
import com.belvatro.jf.sdk.push.callback.SetUserInfoCallback;
import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.util.ResourceUtil;
import com.belvatro.jf.sdk.push.util.ToastUtil;
import com.shandagames.gameplus.GamePlus;
import com.shandagames.gameplus.callback.GetTicketCallback;
import com.shandagames.gameplus.callback.LoginCallback;
import com.shandagames.gameplus.util.SharedPreferencesUtil;

import java.util.Map;

public class PushDemo extends Activity {
    String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceUtil.getLayoutId(this, "gl_activity_demo"));

        // Both push SDK flags are set before any push call runs in this screen.
        PushSdkApi.setLogEnabled(true);
        PushSdkApi.setIsFormal(false);

        GamePlus.setLogEnabled(true);
        // 初始化联运SDK，第一个参数为Activity，第二个参数为app_id
        GamePlus.my_initGame(PushDemo.this, "1000");

        findViewById(ResourceUtil.getId(this, "gl_login")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GamePlus.my_loginView(PushDemo.this, new MyLoginCallback(), false, false);

            }
        });
        findViewById(ResourceUtil.getId(this, "gl_init_push")).setOnClickListener(new OnClickListener() {//注册推送服务
            @Override
            public void onClick(View v) {
                String appKey = "YOUR_APP_KEY";
                // Passes app id 791000070 and the app key as given; a toast appears only on
                // success.
                boolean r = PushSdkApi.initialize(PushDemo.this, 791000070, appKey);
                if (r) {
                    Toast.makeText(PushDemo.this, "init successfully", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(ResourceUtil.getId(this, "gl_btn_set_push")).setOnClickListener(new OnClickListener() {//设置用户名，等于将推送服务绑定到该用户上

            @Override
            public void onClick(View v) {
                Log.i("ee", "rolename_" + userid + ".................");
                // Before a login userid is null, so an empty name is sent; after login it becomes
                // "rolename_" followed by the id.
                PushSdkApi.setUserInfo(PushDemo.this, 1, userid == null ? "" : "rolename_" + userid, null, new SetUserInfoCallback(){

                    @Override
                    public void setUserInfoCallback(int code, String msg) {
                        if (code == 0) {
                            Toast.makeText(PushDemo.this, "push service is in running", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PushDemo.this, "setUserInfo failed【" + msg + "】", Toast.LENGTH_SHORT).show();
                        }
                    }});
            }
        });
        findViewById(ResourceUtil.getId(this, "gl_btn_push_state")).setOnClickListener(new OnClickListener() {//查看push服务状态

            @Override
            public void onClick(View v) {

                // Only the stop and start states produce a message; any other value shows nothing.
                int state = PushSdkApi.checkServiceState(PushDemo.this, getPackageName());

                if (state == Config.PUSH_SERVICE_STOP) {
                    ToastUtil.showMessage(PushDemo.this, "push service is stop ");
                } else if (state == Config.PUSH_SERVICE_START) {
                    ToastUtil.showMessage(PushDemo.this, "push service is started");
                }
            }
        });
        findViewById(ResourceUtil.getId(this, "gl_btn_stop_push")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PushSdkApi.stopPushService(PushDemo.this);
            };
        });
    }

    /**
     * Runs when GamePlus login finishes; only code 0 counts as success.
     */
    class MyLoginCallback implements LoginCallback {
        @Override
        public void callback(int code, String msg, Map<String, String> map) {
            System.out.println("MyLoginCallback code " + code);
            if (code == 0) {
                // 登录成功
                if (map != null) {
                    userid = map.get("userid");
                    // The ticket is requested with the same app id used for push, and its result
                    // is ignored.
                    GamePlus.my_getTicket(PushDemo.this, "791000070", "1", new GetTicketCallback() {
                        @Override
                        public void callback(int code, String msg, Map<String, String> map) {
                        }
                    });

                    ToastUtil.showMessage(PushDemo.this, "登录成功:userid=" + userid);

                }
                // The display refresh is posted even when the map is null, so it then shows only
                // previously stored values.
                mHandler.sendEmptyMessage(0);
            } else {
                ToastUtil.showMessage(PushDemo.this, "登录失败:code=" + code + ", msg=" + msg);
            }

        }
    }

    /**
     * Created while the activity is constructed on the main thread, so updateUserInfo runs on the
     * UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateUserInfo();
        }
    };

    /**
     * Missing preference values are shown as empty strings, and nothing happens if the layout
     * lacks the view.
     */
    private void updateUserInfo() {
        TextView txt_user = (TextView) findViewById(ResourceUtil.getId(this, "gl_user_info"));
        if (txt_user != null) {
            String userInfo = "用户信息：";
            userInfo += ("\nphone：" + SharedPreferencesUtil.getSharedPreferencesValue(this, "gl_phone", ""));
            userInfo += ("\nuserid：" + SharedPreferencesUtil.getSharedPreferencesValue(this, "gl_userid", ""));
            userInfo += ("\nticket：" + SharedPreferencesUtil.getSharedPreferencesValue(this, "gl_ticket", ""));
            txt_user.setText(userInfo);
        }
    }
}
