/*
 * Shows the help layout with an up arrow in the action bar. Pressing the arrow finishes the
 * activity, which returns to whatever started it; any other menu item gets the default handling.
 */
package com.lambda.downloader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lambda_apps.fb_vid_dlder.R;

/**
 * Shows how to use the app; the action bar's up arrow goes back.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // getSupportActionBar returns null when the theme has no action bar, so this activity
        // needs a theme that has one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
