/*
 * Shows the about layout and fills its version text by formatting the version string resource with
 * the build's version name, so the shown version follows the build.
 */
package com.belvenix.belvenix;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and its version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionText = findViewById(R.id.versionText);
        versionText.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }
}
