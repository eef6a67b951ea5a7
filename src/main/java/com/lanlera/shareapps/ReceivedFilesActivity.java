/*
 * Shows the folder where exported APKs are written, with the external storage root rewritten as
 * /sdcard and a trailing separator added, so a path of the root followed by /X appears as
 * /sdcard/X/.
 */
package com.lanlera.shareapps;

import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;

import app.share.FileUtils;

public class ReceivedFilesActivity extends BaseBannerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_received_files);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView path = findViewById(R.id.path);
        String standardDir = FileUtils.getBackupDirPath();
        String externalStorage = Environment.getExternalStorageDirectory().getPath();


        path.setText(standardDir.replace(externalStorage, File.separator + "sdcard") + File.separator);
    }
}
