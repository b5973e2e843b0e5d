/*
 * Opens the customer-service chat through the com.moor IM SDK. After a short delay it makes sure
 * the phone-state permission is granted, checks the network, initialises the SDK once per process
 * on a background thread, then fetches the service groups ("peers"). Several peers open a picker
 * dialog, one or none go straight to ChatActivity, and returning from the chat closes this screen.
 * A broadcast receiver, registered in onCreate and removed in onDestroy, keeps an unread-message
 * count label current.
 */
package com.fensavex.ncgzzf.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.m7.imkfsdk.chat.ChatActivity;
import com.m7.imkfsdk.chat.LoadingFragmentDialog;
import com.m7.imkfsdk.chat.PeerDialog;
import com.moor.imkf.GetPeersListener;
import com.moor.imkf.IMChatManager;
import com.moor.imkf.InitListener;
import com.moor.imkf.model.entity.Peer;
import com.moor.imkf.utils.NetUtils;

import java.io.Serializable;
import java.util.List;

public class ChatMainActivity extends Activity{

    /**
     * Shared by init and the SDK init callbacks: shown before the init branch and dismissed on
     * success or failure.
     */
    private LoadingFragmentDialog loadingDialog;
    MsgReceiver msgReceiver;
    private TextView tv_msg_unReadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kf_activity_main);

        loadingDialog = new LoadingFragmentDialog();
        tv_msg_unReadCount = (TextView) findViewById(R.id.tv_msg_unReadCount);

        // Listens for the SDK's message broadcast action; each broadcast refreshes the unread
        // count label.
        IntentFilter intentFilter = new IntentFilter("com.m7.imkfsdk.msgreceiver");
        msgReceiver = new MsgReceiver();

        registerReceiver(msgReceiver,intentFilter);

        // The permission check and SDK start are deferred by 800 ms rather than run directly in
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //判断是否已经授权申请权限
                if (Build.VERSION.SDK_INT < 23) {
                    init();
                } else {
                    // On API 23+ init runs only once READ_PHONE_STATE is granted; otherwise a
                    // request is made and init is retried from onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(ChatMainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        init();//已经授权可以执行下一步
                    } else {
                        //尚未授权，申请授权
                        ActivityCompat.requestPermissions(ChatMainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 4369);
                    }
                }
            }
        }, 800);


    }

    /**
     * 检查网络后初始化客服SDK，已初始化则直接获取技能组
     */
    private void init(){

        //判断是否有网络，如果没有网络reture
        if(!NetUtils.hasDataConnection(this)){
            // With no data connection nothing is started and no loading dialog is shown.
            Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
            return;
        }


        loadingDialog.show(getFragmentManager(), "");
        // isKFSDK is a process-wide flag set by the init callbacks, so a second visit skips SDK
        // init and asks for peers right away.
        if(MyApplication.isKFSDK){

            loadingDialog.dismiss();
            getPeers();

        }else{

            // The dialog stays visible until one of the InitListener callbacks dismisses it.
            startKFService();

        }

    }

    /**
     * 从聊天页面返回后关闭当前页面
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result closes this screen, whatever the request or result code, so leaving
        // the chat does not land back on this launcher page.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * 获取技能组列表，多个时弹出选择列表，否则直接进入聊天页面
     */
    private void getPeers(){
        IMChatManager.getInstance().getPeers(new GetPeersListener() {
            @Override
            public void onSuccess(List<Peer> peers) {
                // More than one peer shows PeerDialog with the list and type "init"; exactly one
                // opens the chat with its id; an empty list opens the chat with an empty peer id.
                if(peers.size()>1){
                    PeerDialog peerDialog = new PeerDialog();
                    Bundle bundle = new Bundle();
                    // The cast requires the SDK's list object to be Serializable, otherwise it
                    // throws ClassCastException.
                    bundle.putSerializable("Peers", (Serializable)peers);
                    bundle.putString("type","init");
                    peerDialog.setArguments(bundle);
                    peerDialog.show(getFragmentManager(), "");
                }else if(peers.size()==1){
                    startChatActivity(peers.get(0).getId());
                }else{
                    startChatActivity("");
                }

            }

            @Override
            public void onFailed() {
                //获取技能组列表失败

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(msgReceiver);
    }

    /**
     *
     * 自定义广播接收器
     */
    class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The count is read from the SDK each time rather than taken from the broadcast's
            // extras.
            int count = IMChatManager.getInstance().getMsgUnReadCount();
            tv_msg_unReadCount.setText("未读消息数量是:"+count);
        }
    }

    private void startKFService() {
        // Listener set-up and init happen on a new thread; init reads the user name and id from
        // the application object, so both must be loaded before this runs.
        new Thread(){
            @Override
            public void run() {
                IMChatManager.getInstance().setOnInitListener(new InitListener() {
                    @Override
                    public void oninitSuccess() {
                        // Setting the flag lets later calls to init skip straight to getPeers.
                        MyApplication.isKFSDK = true;
                        loadingDialog.dismiss();
                        getPeers();
                        //需要知道sdk什么时候初始化好了，才能在调用的地方处理相关的逻辑
                        Log.d("MyApplication", "sdk初始化成功");
                    }

                    @Override
                    public void onInitFailed() {
                        // A failure clears the flag, so the next visit attempts init again.
                        MyApplication.isKFSDK = false;
                        loadingDialog.dismiss();
                        Toast.makeText(ChatMainActivity.this, "客服初始化失败", Toast.LENGTH_SHORT).show();
                        Log.d("MyApplication", "sdk初始化失败, 请填写正确的accessid");
                    }
                });
                //需要判断这个对象是否为空
                Log.e("==ab==", MyApplication.getInstance().userDetailEntity.getName()+"=="+MyApplication.getInstance().userEntity.userId);
                IMChatManager.getInstance().init(MyApplication.getInstance(), "action", "YOUR_ACCESS_ID", MyApplication.getInstance().userDetailEntity.getName(), MyApplication.getInstance().userEntity.userId);
            }
        }.start();
    }

    /**
     * 跳转到聊天界面，需要传peerId
     * @param peerId
     */
    private void startChatActivity(String peerId) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("PeerId", peerId);
        // Started for result so that onActivityResult fires when the chat closes.
        startActivityForResult(intent,1111);

    }

    /**
     * 这里会接收到在6.0以上的手机上获取电话权限
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed to requestPermissions; a denial or an empty result
            // array leaves the screen idle without calling init.
            case 4369: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //成功回调
                    init();
                }
                return;
            }
        }
    }
}
