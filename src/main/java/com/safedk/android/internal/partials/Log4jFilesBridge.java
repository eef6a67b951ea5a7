/*
 * Opens file streams for code in the org.apache.logging.log4j package, logs each call through
 * Logger, then hands the new stream and its path to CreativeInfoManager.a. The output methods
 * return whatever that call gives back, while the input method returns the stream it opened.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Log4jFilesBridge {


    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("Log4jFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/Log4jFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        // The try covers only the log line, so a failure while building the message never stops
        // the stream from opening.
        try {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, file = " + (file != null ? file.getPath() : "NA"));
        }
        catch (Throwable th) {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : " + th.getMessage());
        }

        // If the file cannot be opened, FileNotFoundException propagates and CreativeInfoManager
        // is never called.
        FileOutputStream fos = new FileOutputStream(file);
        // Returns what CreativeInfoManager.a gives back, which need not be fos itself.
        return CreativeInfoManager.a("org.apache.logging.log4j",file.getPath(),fos);
    }

    public static FileOutputStream fileOutputStreamCtor(String path, boolean append) throws FileNotFoundException {
        Logger.d("Log4jFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/Log4jFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;Z)Ljava/io/FileOutputStream;");
        try {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, path = " + path + ", append = " + append);
        }
        catch (Throwable th) {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : " + th.getMessage());
        }

        // With append true, writes go after existing content; with false, the file is truncated
        // first.
        FileOutputStream fos = new FileOutputStream(path, append);
        return CreativeInfoManager.a("org.apache.logging.log4j",path,fos);
    }

    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d("Log4jFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/Log4jFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        Logger.d("SafeDKFiles", "fileInputStreamCtor started, path = " + path);
        FileInputStream fis = new FileInputStream(path);
        // The result here is ignored, so the caller always gets fis itself.
        CreativeInfoManager.a("org.apache.logging.log4j",fis,path);
        return fis;
    }



}
