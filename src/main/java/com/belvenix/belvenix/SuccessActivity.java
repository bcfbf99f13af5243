package com.belvenix.belvenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Tells the user the processed file is ready and saves temp.<format> from the app's files
 * directory into a document the user picks.
 */
public class SuccessActivity extends AppCompatActivity {

    //request code for creating the output document
    private final static int REQUEST_CREATE_DOCUMENT = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggested title is the picked file's name without its extension, then the
                // tool and the format. For example, song.wav through "8d" to mp3 gives song_8d.mp3.
                String fileName = getIntent().getStringExtra("fileName");
                if (fileName != null && fileName.lastIndexOf('.') > 0) {
                    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                }
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_TITLE, fileName + "_" + getIntent().getStringExtra("tool")
                        + "." + getIntent().getStringExtra("fileFormat"));
                startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled save does nothing.
        if (requestCode == REQUEST_CREATE_DOCUMENT && resultCode == RESULT_OK) {
            File temp = new File(getFilesDir(), getIntent().getStringExtra("temp"));
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                Files.copy(temp.toPath(), out);
                TextView messageText = findViewById(R.id.messageText);
                messageText.setText(R.string.saved);
            } catch (IOException ignored) {
            }
        }
    }
}
