/*
 * Tests the customer-service entry screen after login, with the chat SDK instance configured in
 * each test for its peers, init failure and unread count. setUp quits the SDK, clears the app's
 * isKFSDK flag, sets a logged-in user and grants READ_PHONE_STATE, so every test starts
 * uninitialised. open builds the screen and advances the main looper by 800 ms. chat then waits
 * for the ChatActivity start and consumes it.
 */
package com.fensavex.ncgzzf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.activity.ChatMainActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.entity.UserDetailEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.testing.Wait;
import com.m7.imkfsdk.chat.ChatActivity;
import com.moor.imkf.IMChatManager;
import com.moor.imkf.model.entity.Peer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** ChatMainActivity after logging in, on the 7moor stand-in (peers, init result and unread count set here). */
@RunWith(RobolectricTestRunner.class)
public class ChatMainTest {
    /**
     * getInstance is called here and by the screen, so settings made through this field reach the
     * screen.
     */
    private final IMChatManager sdk = IMChatManager.getInstance();

    @Before
    public void setUp() {
        // Quit and reset first so state from an earlier test does not carry over.
        sdk.quit();
        sdk.setInitFails(false);
        sdk.setPeers(Collections.singletonList(new Peer("10010", "话费客服")));
        // isKFSDK is static and records that the SDK was initialised for the current login; the
        // tests read it back.
        MyApplication.isKFSDK = false;
        loggedIn();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private void loggedIn() {
        MyApplication app = MyApplication.getInstance();
        app.userEntity = new UserEntity();
        app.userEntity.userId = "10001";
        app.userDetailEntity = new UserDetailEntity();
        // The user is set straight on the application, so no backend is needed.
        app.userDetailEntity.name = "张伟";
    }

    /** Opens the screen and lets its 800 ms delay pass. */
    private ChatMainActivity open() {
        ChatMainActivity activity = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        // Advancing the main looper by exactly 800 ms lets the screen's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return activity;
    }

    /** Waits until the screen opens the chat and returns the chat's intent. */
    private Intent chat(ChatMainActivity activity) throws Exception {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    @Test
    public void onePeerOpensItsChatAndTheChatsResultClosesTheScreen() throws Exception {
        ChatMainActivity activity = open();
        Intent chat = chat(activity);
        // With a single peer, its id is passed straight to the chat without asking.
        assertEquals("10010", chat.getStringExtra("PeerId"));
        assertTrue(MyApplication.isKFSDK);
        // Any result from the chat, even a cancellation, finishes the screen.
        shadowOf(activity).receiveResult(chat, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalPeersAreOfferedAndNoneOpensTheChatWithAnEmptyId() throws Exception {
        sdk.setPeers(Arrays.asList(new Peer("10010", "话费客服"), new Peer("10020", "电费客服")));
        ChatMainActivity activity = open();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        // Choosing the second item opens the chat with that peer's id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("10020", chat(activity).getStringExtra("PeerId"));

        sdk.setPeers(Collections.<Peer>emptyList());
        // With no peers the chat is still opened, with an empty peer id.
        assertEquals("", chat(open()).getStringExtra("PeerId"));
    }

    @Test
    public void sdkIsInitialisedOncePerLoginAndAFailedInitIsToasted() throws Exception {
        chat(open());
        // Once the SDK is initialised for this login it is not initialised again, so a failing
        // init goes unnoticed: the chat opens and nothing is toasted.
        sdk.setInitFails(true);
        assertEquals("10010", chat(open()).getStringExtra("PeerId"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Building the login screen clears isKFSDK, so the next open initialises again and meets
        // the failure.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(MyApplication.isKFSDK);
        loggedIn();
        ChatMainActivity activity = open();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("客服初始化失败", ShadowToast.getTextOfLatestToast());
        // After a failed init no chat is started and the flag stays false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MyApplication.isKFSDK);
    }

    @Test
    public void refusedPermissionWaitsAndOfflineIsToasted() {
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ChatMainActivity activity = open();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A denial brings no toast, no dialog and no finish, even after two seconds; the screen
        // just waits.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // With no active network, granting the permission stops at the offline check, and the SDK
        // stays uninitialised.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("当前没有网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.isKFSDK);
    }

    @Test
    public void unreadCountFromTheSdkBroadcastIsShown() throws Exception {
        ChatMainActivity activity = open();
        chat(activity);
        sdk.setMsgUnReadCount(3);
        // Running the queued main-thread work delivers the unread count to the screen's label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未读消息数量是:3", ((TextView) activity.findViewById(R.id.tv_msg_unReadCount)).getText().toString());
    }
}
