// Stand-in for the 7moor customer-service SDK's ChatActivity: the hosted chat is not reached, so
// it only shows the peer (service group) id it was opened with (extra "PeerId").
package com.m7.imkfsdk.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class ChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String peerId = getIntent().getStringExtra("PeerId");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(TextUtils.isEmpty(peerId) ? "在线客服" : "在线客服：" + peerId);
        setContentView(text);
    }
}
