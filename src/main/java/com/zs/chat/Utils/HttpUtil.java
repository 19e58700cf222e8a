/*
 * Two network helpers: a connectivity check through NetUtil on the application context, and a
 * blocking GET that reads the whole response into memory.
 */
package com.zs.chat.Utils;

import com.zs.chat.Activity.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    public static boolean isNetWorkActive() {
        // True for wifi or any other connected network.
        return NetUtil.getNetworkState(MainApplication.mcontext) != NetUtil.NETWORK_NONE;
    }

    /**
     * Bytes of the resource at url, or null when the request fails.
     */
    public static byte[] getResult(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A timeout while connecting or reading throws an IOException, so a stalled server
            // makes the call return null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any final status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, the early null return included, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
