/*
 * Shows eight tool cards, and tapping one stores a tool key and opens the system content picker
 * for any audio type. When the picker returns, the result handler works out a display name from
 * the picked URI and passes that name, the tool key and the URI string to SettingsActivity. The
 * `tool` field links each click to its later result. It is saved and restored because the picker
 * can outlive this instance of the screen. The options menu opens AboutActivity.
 */
package com.belvenix.belvenix;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.card.MaterialCardView;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    //tool being used
    private String tool = null;

    //file name
    private String fileName = null;

    //request code for picking an audio file
    private final static int REQUEST_CODE_GET_CONTENT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The system may recreate this screen while the picker is open, so the tool is restored.
        if (savedInstanceState != null) {
            // The restored value can itself be null if no card had been tapped before the state
            // was saved.
            tool = savedInstanceState.getString("tool");
        }


        //find buttons
        CardView eightdbutton = findViewById(R.id.eightdbutton);
        MaterialCardView threedbutton = findViewById(R.id.threedbutton);
        CardView vocalremoverbutton = findViewById(R.id.vocalremoverbutton);
        CardView reversebutton = findViewById(R.id.reversebutton);
        CardView volumebutton = findViewById(R.id.volumebutton);
        CardView speedbutton = findViewById(R.id.speedbutton);
        CardView convertbutton = findViewById(R.id.convertbutton);
        CardView bassbutton = findViewById(R.id.bassbutton);

        // Each listener sets the tool key before it launches the picker, because onActivityResult
        // reads the field when the result arrives. The eight keys match the cases of the switch in
        // ProcessActivity, so renaming a key here means renaming it there.
        threedbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "3d";
                Intent intent = new Intent();
                // The audio MIME wildcard limits the picker to audio content of any subtype.
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picker result comes back to onActivityResult with request code 200, where it
                // is matched against this constant.
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });

        convertbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "converter";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });

        eightdbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "8d";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });

        vocalremoverbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "vocalremover";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });


        reversebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "reverse";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });


        volumebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "volume";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });


        speedbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "speed";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });


        bassbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool = "bass-booster";
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "tool" key that onCreate reads back.
        outState.putString("tool", tool);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes, and a picker closed without a choice, fall through and
        // nothing is launched.
        if (requestCode == REQUEST_CODE_GET_CONTENT) {
            if (resultCode == RESULT_OK) {
                Uri inputuri = data.getData();

                String fileURIString = inputuri.toString();
                File file = new File(fileURIString);


                // A content URI's path does not carry the file name, so the provider is queried
                // for its DISPLAY_NAME column and only the first row is read. For a URI with
                // neither prefix, fileName keeps the value from an earlier pick, or null.
                if (fileURIString.startsWith("content://")) { // content uri: read the display name
                    Cursor cursor = null;
                    try {
                        cursor = this.getContentResolver().query(inputuri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        if (cursor != null) {
                            // The close sits in finally so the cursor is released even if reading
                            // the column throws.
                            cursor.close();
                        }
                    }
                } else if (fileURIString.startsWith("file://")) { // file uri: use the file name
                    fileName = file.getName();
                }

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("fileName", fileName);
                intent.putExtra("tool", tool);
                // The URI travels as a string, and ProcessActivity reads an extra of the same name
                // and parses it back with Uri.parse.
                intent.putExtra("inputUri", fileURIString);

                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
            return true;
        }
        // Items other than "about" go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
