/*
 * Collects, on the UI thread in onCreate, the file messages stored for each number in the
 * SHARED_MEDIA_NUMBERS string-array extra. It then shows them all in one grid through
 * SharedMediaGridAdapter.
 */
package com.zalrebex.wizzy.screens;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.SharedMediaGridAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures and videos exchanged with a contact: a grid over the stored media messages of
 * every number given in the SHARED_MEDIA_NUMBERS extra.
 */
public class SharedMediaFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_media_activity);
        List<ZangiMessageFile> files = new ArrayList<ZangiMessageFile>();
        String[] numbers = getIntent().getStringArrayExtra(AppConstants.SHARED_MEDIA_NUMBERS);
        // A missing extra leaves the list empty, so the grid shows nothing; null entries in the
        // array are skipped.
        if (numbers != null) {
            for (String number : numbers) {
                if (number == null) {
                    continue;
                }
                for (ZangiMessage message : NotificationEngine.getInstance2().getRegistrationService().getMediaMessages(number)) {
                    // Only ZangiMessageFile instances are kept. Files appear grouped by number in
                    // the extra's order, and each group follows the order in which the
                    // registration service returns them.
                    if (message instanceof ZangiMessageFile) {
                        files.add((ZangiMessageFile) message);
                    }
                }
            }
        }
        ((GridView) findViewById(R.id.shared_media_grid)).setAdapter(new SharedMediaGridAdapter(this, files));
    }
}
