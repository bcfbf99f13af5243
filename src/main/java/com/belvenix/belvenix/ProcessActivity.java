/*
 * Builds an ffmpeg argument string from the "tool" extra and the option extras that tool needs,
 * and empties the app's files directory. A background thread then runs ffmpeg on the picked
 * content, reading it through an open file descriptor. The descriptor is held in a field shared by
 * that thread and onDestroy, and whichever side closes it also sets it to null so the other side
 * skips it. The cancel button stops ffmpeg and closes the screen.
 */
package com.belvenix.belvenix;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Runs one ffmpeg pass over the picked audio and writes temp.<format> into the app's files
 * directory. On success it opens SuccessActivity, and on any other return code, or when the input
 * can't be opened, it just closes.
 */
public class ProcessActivity extends AppCompatActivity {

    /**
     * Both fields are set in onCreate before the worker thread starts, and the thread reads them.
     */
    Uri uri = null;
    String fileFormat = null;
    //pfd for getting file descriptor
    private ParcelFileDescriptor parcelFileDescriptor = null;
    /**
     * The starting value equals the "8d" filter, so a tool that matches no case keeps this filter.
     */
    private String command = "-af aecho=1.0:0.7:20:0.5,apulsator=hz=0.10:amount=0.9";


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        //retrieve fileFormat and tool
        TextView textView = findViewById(R.id.textView);
        getSupportActionBar().hide();
        fileFormat = getIntent().getStringExtra("fileFormat");
        String tool = getIntent().getStringExtra("tool");
        switch (tool) {
            case "8d":
                textView.setText("Converting...");
                // aecho uses input gain 1.0, output gain 0.7, a 20 ms delay and 0.5 decay, and
                // apulsator pans at 0.10 Hz, one sweep every 10 s.
                command = "-af aecho=1.0:0.7:20:0.5,apulsator=hz=0.10:amount=0.9";
                break;
            case "3d":
                textView.setText("Converting...");
                // Delays the first channel by 0 ms and the second by 40 ms.
                command = "-af adelay=0|40";
                break;
            case "vocalremover":
                textView.setText("Removing vocals...");
                // The second channel is inverted and then downmixed to mono, so the output is left
                // minus right, which cancels content that is identical in both channels.
                command = "-af pan=\"stereo|c0=c0|c1=-1*c1\" -ac 1";
                break;
            case "reverse":
                textView.setText("Reversing...");
                command = "-af areverse";
                break;
            case "volume":
                textView.setText("Changing volume...");
                String db = getIntent().getStringExtra("db");
                // For a db extra of "-3" this gives volume="-3dB".
                command = "-af volume=\"" + db + "dB\"";
                break;
            case "speed":
                textView.setText("Changing speed...");
                String tempo = getIntent().getStringExtra("tempo");
                command = "-af atempo=" + tempo;
                break;
            case "converter":
                textView.setText("Converting...");
                // For wav, the sample rate is set, and a bit depth of "8" selects unsigned 8-bit
                // PCM. For mp3 and ogg, a br of "192" gives -b:a 192k. Any other format passes no
                // options, so only the output file's extension decides the encoding.
                switch (fileFormat) {
                    case "wav":
                        String samplerate = getIntent().getStringExtra("sr");
                        command = "-ar " + samplerate;
                        String bitdepth = getIntent().getStringExtra("bd");
                        Log.d("command", bitdepth);
                        if (bitdepth.equals("8")) {
                            command += " -c:a pcm_u8";
                        }
                        break;
                    case "mp3":
                        String bitrate1 = getIntent().getStringExtra("br");
                        command = "-b:a " + bitrate1 + "k";
                        break;
                    case "ogg":
                        String bitrate2 = getIntent().getStringExtra("br");
                        command = "-b:a " + bitrate2 + "k";
                        break;
                    default:
                        command = "";
                }
                break;
            case "bass-booster":
                textView.setText("Boosting bass...");
                // "8" is also kept when the bass label matches none of the cases.
                String volumegain = "8";
                switch (getIntent().getStringExtra("bass")) {
                    case "Very light":
                        volumegain = "2";
                        break;
                    case "Light":
                        volumegain = "5";
                        break;
                    case "Moderate":
                        volumegain = "8";
                        break;
                    case "Heavy":
                        volumegain = "12";
                        break;
                    case "Extreme":
                        volumegain = "18";
                        break;
                    default:
                        break;
                }
                // For "Heavy" this gives bass=g=12, followed by the 8 Hz highpass, dynamic
                // normalization and a fixed +1.5 dB.
                command = "-af highpass=8,bass=g=" + volumegain + ",dynaudnorm=g=101,volume=1.5dB";
                break;
            default:
                textView.setText("Processing...");
        }

        //clear the files directory
        File dir = getFilesDir();
    // This runs before the worker thread starts, so each entry is deleted before the new temp
    // output is written.
    if (dir.isDirectory())
    {
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++)
        {
            new File(dir, children[i]).delete();
        }
    }

        String intentUri = getIntent().getStringExtra("inputUri");
        if(intentUri!=null) {
            uri = Uri.parse(intentUri);
        }
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FFmpeg.cancel();
                finish();
            }
        });

        //call ffmpeg, then go to success activity
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A content URI has no file path ffmpeg could open, so the descriptor number
                    // is passed as "pipe:N", for example "pipe:57".
                    parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                    String fdUri =  String.format(Locale.getDefault(), "pipe:%d", parcelFileDescriptor.getFd());
                    Log.d("command", command);

                    // With the reverse tool and mp3 this runs "-i pipe:57 -af areverse
                    // <filesDir>/temp.mp3". execute blocks until ffmpeg ends, which is why it runs
                    // on this thread.
                    int rc = FFmpeg.execute("-i " + fdUri + " " + command + " "+ getFilesDir().getPath() + "/temp." + fileFormat);
                    if (rc == RETURN_CODE_SUCCESS){
                        Intent intent = new Intent(ProcessActivity.this, SuccessActivity.class);
                        intent.putExtra("fileFormat", fileFormat);
                        intent.putExtra("temp", "temp." + fileFormat);
                        intent.putExtra("fileName", getIntent().getStringExtra("fileName"));
                        intent.putExtra("tool", getIntent().getStringExtra("tool"));

                        startActivity(intent);
                    } else {
                        finish();
                    }
                } catch (IOException e) {
                    // The descriptor is set to null after closing here, so the finally block skips
                    // a second close.
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                            parcelFileDescriptor = null;
                        } catch (IOException ignored) {
                        }
                    }
                    // The input could not be opened, so the screen closes as on a failed run.
                    finish();
                } finally {
                    // finally runs after both success and failure, so the descriptor is released
                    // once ffmpeg returns.
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                            parcelFileDescriptor = null;
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }).start();
    }

    public void onDestroy() {
        super.onDestroy();
        // Closes the descriptor if the worker thread still holds it when the screen is destroyed,
        // for example after cancel.
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
                parcelFileDescriptor = null;
            } catch (IOException ignored) {
            }
        }
    }
}
