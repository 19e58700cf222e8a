/*
 * Drives one-to-one chat end to end, with carol logged into the app and bob as a plain Smack peer.
 * Bob sends JSON message bodies; the tests wait for rows in the DbProvider tables, then open
 * ChatActivity for bob's JID and check the list rows. Replies the app sends are read back from a
 * packet collector on bob's connection and parsed as JSON. The static helpers build and send
 * bodies, count table rows, tap dialogs and read row text; other test classes also use them.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.zs.chat.Activity.ChatActivity;
import com.zs.chat.Activity.LocationActivity;
import com.zs.chat.Activity.MapActivity;
import com.zs.chat.Activity.PicInfoActivity;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.start.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends AppTestBase {

    @Test
    public void textGoesBothWays() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        // Created before carol logs in, so no chat message the app sends to bob can be missed.
        PacketCollector got = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        assertNotNull(Host.login("carol", "carol123"));
        // Sent before the chat screen exists, so row 0 can only come from the stored history once
        // ChatActivity loads.
        say(bob, "carol@zschat", Message.Type.chat, body("text", "昨天的消息", "bob", "carol"));
        assertTrue(Host.idleUntil(() -> count(DbProvider.chatUri, "msgContent='昨天的消息'") == 1, 5000));
        ChatActivity chat = open("bob@zschat");
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        assertEquals("昨天的消息", text(list, 0, R.id.text_content_jieshou));
        EditText input = (EditText) chat.findViewById(R.id.et_chat_content);
        // Whitespace-only input is refused with a toast; nothing reaches bob, so the next
        // nextResult returns the later message.
        input.setText("  ");
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
        input.setText("你好bob");
        chat.findViewById(R.id.btn_chat_send).performClick();
        // The app sends its own JSON body; fromUser and toUser carry bare account names without
        // the domain.
        JSONObject sent = new JSONObject(((Message) got.nextResult(5000)).getBody());
        assertEquals("你好bob", sent.getString("content"));
        assertEquals("carol", sent.getString("fromUser"));
        assertEquals("bob", sent.getString("toUser"));
        assertEquals("", input.getText().toString());
        // Lets the main thread add the sent message, which lands at row 1 after the received one.
        Host.idle();
        assertEquals("你好bob", text(list, 1, R.id.text_content_fasong));
        say(bob, "carol@zschat", Message.Type.chat, body("text", "收到", "bob", "carol"));
        // A message arriving while bob's chat is open is recorded in the recent table already
        // marked Read.
        assertTrue(Host.idleUntil(() -> count(DbProvider.recentUri, "msgChat='bob' and msgContent='收到' and msgIsRead='Read'") == 1, 5000));
        // Rows are now received, sent, received, so the new reply is at position 2.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3, 5000));
        assertEquals("收到", text(list, 2, R.id.text_content_jieshou));
        Host.quit(bob);
    }

    @Test
    public void locationImageAndVoiceRows() throws Exception {
        XMPPConnection bob = peer("bob", "bob123");
        PacketCollector got = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        assertNotNull(Host.login("carol", "carol123"));
        say(bob, "carol@zschat", Message.Type.chat, body("image", "example.com/t2.png", "bob", "carol"));
        // A voice body adds voiceTime on top of the common fields from body().
        say(bob, "carol@zschat", Message.Type.chat, body("voice", "/sdcard/t2.amr", "bob", "carol").put("voiceTime", "3"));
        // Waiting for the first two rows before sending the file keeps arrival order, so the rows
        // become image 0, voice 1, file 2.
        assertTrue(Host.idleUntil(() -> count(DbProvider.chatUri, null) == 2, 5000));
        say(bob, "carol@zschat", Message.Type.chat, body("file", "t2文件.pdf", "bob", "carol"));
        assertTrue(Host.idleUntil(() -> count(DbProvider.chatUri, null) == 3, 5000));
        ChatActivity chat = open("bob@zschat");
        chat.findViewById(R.id.iv_chat_location).performClick();
        // Tapping the location icon starts MapActivity; follow hands back the activity the chat
        // started.
        MapActivity map = (MapActivity) Host.follow(chat);
        // The camera move and the reverse geocode result are fed in directly, with one POI in the
        // address.
        map.onCameraChangeFinish(new CameraPosition(new LatLng(31.2304, 121.4737), 17, 0, 0));
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("上海市黄浦区南京东路100号");
        address.setDistrict("黄浦区");
        address.setStreetNumber(new StreetNumber());
        address.setPois(new ArrayList<>(Collections.singletonList(
                new PoiItem("p1", new LatLonPoint(31.231, 121.474), "和平饭店", "南京东路20号"))));
        address.setAois(new ArrayList<>());
        map.onRegeocodeSearched(new RegeocodeResult(new RegeocodeQuery(new LatLonPoint(31.2304, 121.4737), 200, GeocodeSearch.AMAP), address), AMapException.CODE_AMAP_SUCCESS);
        // Picking row 1 sends the POI: the message carries its name and coordinates (31.231,
        // 121.474), not the camera centre (31.2304, 121.4737).
        RequestsTest.row((ListView) map.findViewById(R.id.result), 1).performClick();
        // The map's result is delivered back to the chat so it sends the location message.
        shadowOf(chat).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        JSONObject sent = new JSONObject(((Message) got.nextResult(5000)).getBody());
        assertEquals("location", sent.getString("msgType"));
        assertEquals("和平饭店", sent.getString("locationPath"));
        assertEquals(31.231, Double.parseDouble(sent.getString("latitude")), 1e-9);
        assertEquals(121.474, Double.parseDouble(sent.getString("longitude")), 1e-9);
        // The sent location becomes row 3, after image, voice and file.
        Host.idle();
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        // The file row must map to a valid view type before its text is read.
        assertTrue(list.getAdapter().getItemViewType(2) < list.getAdapter().getViewTypeCount());
        assertEquals("t2文件.pdf", text(list, 2, R.id.text_content_jieshou));
        RequestsTest.row(list, 3).findViewById(R.id.layout_right_location).performClick();
        Activity location = Host.follow(chat);
        assertTrue(location instanceof LocationActivity);
        assertEquals(121.474, location.getIntent().getDoubleExtra("longitude", 0), 1e-9);
        RequestsTest.row(list, 0).findViewById(R.id.image_left_content).performClick();
        Activity picture = Host.follow(chat);
        assertTrue(picture instanceof PicInfoActivity);
        assertEquals("http://example.com/t2.png", picture.getIntent().getStringExtra("url"));
        // Registers the voice path with ShadowMediaPlayer: a 100 ms clip with no preparation
        // delay, so playback can run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/t2.amr"), new ShadowMediaPlayer.MediaInfo(100, 0));
        View voice = RequestsTest.row(list, 1);
        // The voice row shows its unread marker before it is played.
        assertEquals(View.VISIBLE, voice.findViewById(R.id.tv_left_unread).getVisibility());
        voice.findViewById(R.id.ll_voice_bg).performClick();
        assertTrue(((AnimationDrawable) voice.findViewById(R.id.iv_voice_left).getBackground()).isRunning());
        // Advancing 200 ms outlasts the 100 ms clip; after that the voice row is Read in the table
        // and a freshly built row hides the marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, count(DbProvider.chatUri, "msgType='voice' and msgIsRead='Read'"));
        assertEquals(View.GONE, RequestsTest.row(list, 1).findViewById(R.id.tv_left_unread).getVisibility());
        Host.quit(bob);
    }

    /**
     * nowChat takes the full JID; show starts ChatActivity with that intent.
     */
    static ChatActivity open(String jid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("nowChat", jid);
        return Host.show(ChatActivity.class, intent);
    }

    /**
     * msgId and createTime share the same millisecond value; the returned object can be extended
     * with further put calls, as voiceTime is.
     */
    static JSONObject body(String type, String content, String from, String to) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("msgId", now).put("msgType", type).put("createTime", now).put("content", content)
                .put("fromUser", from).put("toUser", to);
    }

    /**
     * Sends the body as a raw packet of the given type, so the app receives exactly this JSON.
     */
    static void say(XMPPConnection peer, String to, Message.Type type, JSONObject body) {
        Message message = new Message(to, type);
        message.setBody(body.toString());
        peer.sendPacket(message);
    }

    /**
     * A null where counts every row; the cursor is closed before returning.
     */
    static int count(Uri table, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the button click run on the main thread before the caller
        // checks results.
        Host.idle();
    }

    static String text(ListView list, int position, int id) {
        // Builds the row for position through RequestsTest.row and reads the text of one child
        // view.
        return ((TextView) RequestsTest.row(list, position).findViewById(id)).getText().toString();
    }
}
