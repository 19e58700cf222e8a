package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zs.chat.Activity.MainActivity;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.start.Host;

import org.junit.Test;

public class LoginJobTest extends JobBase {

    @Test
    public void loginOpensMainScreen() {
        Activity main = Host.login("alice", "alice123");
        assertNotNull(main);
        assertTrue(main instanceof MainActivity);
        assertEquals("alice@zschat", SharePrefrenceUtil.getJid());
    }
}
