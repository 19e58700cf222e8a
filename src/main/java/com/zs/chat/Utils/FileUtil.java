package com.zs.chat.Utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    //应用目录和头像目录,由MainApplication创建
    public static final String appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zsChat/";
    /**
     * Lies inside appPath, so it needs appPath to exist first.
     */
    public static final String avatarPath = appPath + "avatar/";

    /**
     * Writes data to a file of this name in the app folder and returns its path, or null on failure.
     */
    public static String writeExternalStorage(String name, byte[] data) {
        File dir = new File(appPath);
        if (!dir.exists()) {
            // The result is not checked. If the folder cannot be made, the write throws and null
            // is returned.
            dir.mkdirs();
        }
        // An existing file with this name is overwritten.
        File file = new File(dir, name);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
