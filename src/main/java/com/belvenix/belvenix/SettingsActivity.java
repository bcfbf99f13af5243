/*
 * Shows an output-options screen for the single audio tool named by the launching intent's "tool"
 * extra, then forwards the input file and the chosen options to ProcessActivity. onCreate inflates
 * a tool-specific panel and wires its controls, whose listeners write the user's choices into the
 * fields below. This activity is the one listener for every spinner, and onItemSelected dispatches
 * on the spinner's view id. The convert button's handler reads those fields and packs them as
 * string extras, so any control the user never touches sends its field's default. The converter
 * containers are assigned only for the "converter" tool, and onItemSelected touches them only for
 * that tool.
 */
package com.belvenix.belvenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private int REQUEST_CREATE_DOCUMENT = 201;
    /**
     * Order matters: the main spinner's adapter is built from this array, so onItemSelected can
     * read formats[position] directly as the chosen label.
     */
    private String[] formats = {"WAV", "MP3", "FLAC", "OGG"};
    /**
     * Lower-case format sent as the "fileFormat" extra; the converter switch in the click handler
     * matches against these exact lower-case values.
     */
    private String fileFormat = "wav";
    /**
     * Sent as the "db" extra. "0" matches the picker's starting value of 20, which displays as "0
     * dB".
     */
    private String intent_volume_db = "0";
    /**
     * Sent as the "tempo" extra. The seek bar starts at progress 5, which the listener would
     * format as "1.0", but the field keeps this "1" until the user drags the bar.
     */
    private String intent_speed_tempo = "1";
    /**
     * Matches index 1 of bassIntensities, which onCreate selects initially.
     */
    private String intent_bass_intensity = "Light";
    /**
     * The selected label itself is stored and sent as the "bass" extra, so these strings are what
     * the receiver sees.
     */
    private String[] bassIntensities = {"Very light","Light","Moderate","Heavy","Extreme"};
    private String[] converterSampleRates = {"8000 Hz", "16000 Hz", "44100 Hz"};
    private String[] converterBitDepths = {"8-bit","16-bit"};
    /**
     * Bit rates offered for MP3 output, up to 320 kbps; onItemSelected maps each label back to an
     * int.
     */
    private String[] converterBitRates = {"32 kbps", "64 kbps", "128 kbps", "192 kbps", "256 kbps", "320 kbps"};
    /**
     * Shorter list for OGG output, capped at 256 kbps, shown in its own container.
     */
    private String[] converterBitRates2 = {"32 kbps", "64 kbps", "128 kbps", "192 kbps", "256 kbps"};
    /**
     * Each converter default matches the spinner index set in onCreate: index 2 gives 44100, index
     * 1 gives 16-bit, index 3 gives 192 and index 2 of the second list gives 128.
     */
    private int converterSampleRate = 44100;
    private int converterBitDepth = 16;
    private int converterBitRate = 192;
    private int converterBitRate2 = 128;
    /**
     * Only assigned in the converter branch of onCreate; onItemSelected toggles their visibility
     * to show just the settings that apply to the chosen format.
     */
    private LinearLayout sampleRateContainer = null,bitRateContainer = null,bitDepthContainer = null, bitRateContainer2 = null;
    /**
     * Wraps the whole converter panel so FLAC can hide every setting at once.
     */
    private RelativeLayout container2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar ac = getSupportActionBar();
        ac.setDisplayHomeAsUpEnabled(true);
        ac.setTitle("Output settings");
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, formats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The launching intent must carry a "tool" extra; it decides which panel is inflated, the
        // button label and which extras are forwarded.
        String tool = getIntent().getStringExtra("tool");
        if(tool.equals("volume")) {
            RelativeLayout container = findViewById(R.id.dynamicContent);
            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent, so the root's layout attributes are not applied; explicit
            // layout params are set on it below instead.
            View v = inflater.inflate(R.layout.activity_volume, null, false);
            // Read before addView, while the view has no parent, so this is the inflated view
            // itself.
            View iv = v.getRootView();
            container.addView(v);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            NumberPicker np = v.findViewById(R.id.numberPicker);
            // NumberPicker has no negative values, so 0..40 is used with 20 as zero dB; for
            // example, 25 shows "+5 dB" and 12 shows "-8 dB".
            np.setMinValue(0);
            np.setMaxValue(40);
            np.setValue(20);
            np.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    String tmpStr;
                    // Only positive offsets get an explicit plus; negative numbers already carry a
                    // minus, and 20 shows "0 dB".
                    if(value > 20) tmpStr = "+";
                    else tmpStr = "";
                    return tmpStr + Integer.toString(value-20) + " dB";
                }
            });
            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue)
                {
                    // Same offset as the formatter, so a picked 35 is stored as "15".
                    intent_volume_db = String.valueOf(newValue-20);
                }
            });

        }
        else if(tool.equals("speed")) {
            RelativeLayout container = findViewById(R.id.dynamicContent);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.activity_speed, null, false);
            View iv = v.getRootView();
            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            container.addView(v);

            TextView tempoText = v.findViewById(R.id.tempoText);
            SeekBar bar = v.findViewById(R.id.speedBar);
            // Progress is set before the max; the default max of 100 keeps 5 in range, and it
            // stays valid once the max becomes 15.
            bar.setProgress(5);
            bar.setMax(15);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic changes such as the setProgress above are ignored, so only user
                    // drags update the label and the stored tempo.
                    if(fromUser){
                        // Maps progress 0..15 to 0.5x..2.0x in steps of 0.1; for example, progress
                        // 12 gives (12+5)/10 = 1.7.
                        float progressF = (progress + 5.0f)/10.0f;
                        tempoText.setText(String.format("%.1f",progressF) + "x");
                        intent_speed_tempo = String.format("%.1f",progressF);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }
        else if(tool.equals("converter")) {
            // The converter uses a second container and keeps it in a field so onItemSelected can
            // hide it for FLAC.
            container2 = findViewById(R.id.dynamicContent2);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.activity_converter, null, false);
            View iv = v.getRootView();
            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            container2.addView(v);

            sampleRateContainer = iv.findViewById(R.id.sampleRate);
            bitRateContainer = iv.findViewById(R.id.bitRate);
            bitDepthContainer = iv.findViewById(R.id.bitDepth);
            bitRateContainer2 = iv.findViewById(R.id.bitRate2);

            Spinner sampleRateSpinner = iv.findViewById(R.id.sampleRateSpinner);
            Spinner bitDepthSpinner = iv.findViewById(R.id.bitDepthSpinner);
            Spinner bitRateSpinner = iv.findViewById(R.id.bitRateSpinner);
            Spinner bitRateSpinner2 = iv.findViewById(R.id.bitRateSpinner2);

            // All four spinners report to onItemSelected, which tells them apart by view id.
            sampleRateSpinner.setOnItemSelectedListener(this);
            bitDepthSpinner.setOnItemSelectedListener(this);
            bitRateSpinner.setOnItemSelectedListener(this);
            bitRateSpinner2.setOnItemSelectedListener(this);

            ArrayAdapter<String> sampleRateAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, converterSampleRates);
            sampleRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sampleRateSpinner.setAdapter(sampleRateAdapter);

            ArrayAdapter<String> bitDepthAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, converterBitDepths);
            bitDepthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bitDepthSpinner.setAdapter(bitDepthAdapter);

            ArrayAdapter<String> bitRateAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, converterBitRates);
            bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bitRateSpinner.setAdapter(bitRateAdapter);

            ArrayAdapter<String> bitRateAdapter2 = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, converterBitRates2);
            bitRateAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bitRateSpinner2.setAdapter(bitRateAdapter2);

            // These initial selections match the field defaults; the resulting selection callbacks
            // write the same values back.
            bitDepthSpinner.setSelection(1);
            sampleRateSpinner.setSelection(2);
            bitRateSpinner.setSelection(3);
            bitRateSpinner2.setSelection(2);

        }
        else if(tool.equals("bass-booster")) {
            RelativeLayout container = findViewById(R.id.dynamicContent);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.activity_bass, null, false);
            View iv = v.getRootView();
            container.addView(v);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            Spinner bassSpinner = v.findViewById(R.id.bassSpin);
            bassSpinner.setOnItemSelectedListener(this);

            ArrayAdapter<String> bassAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, bassIntensities);
            bassAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bassSpinner.setAdapter(bassAdapter);
            // Index 1 is "Light", matching the default bass field.
            bassSpinner.setSelection(1);
        }


        Button convert = findViewById(R.id.convertButton);
        TextView fileTV = findViewById(R.id.textView5);

        // Unlisted tools, including "converter", fall through to a generic label.
        switch(tool) {
            case "reverse":
                convert.setText("Reverse audio");
                break;
            case "speed":
                convert.setText("Change tempo");
                break;
            case "volume":
                convert.setText("Change volume");
                break;
            case "vocalremover":
                convert.setText("Remove vocals");
                break;
            case "bass-booster":
                convert.setText("Boost bass");
                break;
            case "3d":
                convert.setText("Convert to 3D");
                break;
            case "8d":
                convert.setText("Convert to 8D");
                break;
            default:
                convert.setText("Submit");
                break;
        }

        fileTV.setText(getIntent().getStringExtra("fileName"));

        convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The original intent is re-read on each click, so the common extras pass through
                // unchanged.
                Intent intent = new Intent(SettingsActivity.this, ProcessActivity.class);
                intent.putExtra("inputUri", getIntent().getStringExtra("inputUri"));
                intent.putExtra("tool", getIntent().getStringExtra("tool"));
                intent.putExtra("fileName", getIntent().getStringExtra("fileName"));
                intent.putExtra("fileFormat", fileFormat);
                // Only tools with options add extras; tools like "reverse" or "8d" send just the
                // four common extras.
                switch(getIntent().getStringExtra("tool")) {
                    case "volume":
                        intent.putExtra("db", intent_volume_db);
                        break;
                    case "speed":
                        intent.putExtra("tempo", intent_speed_tempo);
                        break;
                    case "bass-booster":
                        intent.putExtra("bass", intent_bass_intensity);
                        break;
                    case "converter":
                        // Converter extras depend on the output format: MP3 sends the first
                        // bit-rate list's value, OGG the second's, and WAV sends sample rate and
                        // bit depth. FLAC matches no case and adds nothing.
                        switch(fileFormat) {
                            case "mp3":
                                intent.putExtra("br", String.valueOf(converterBitRate));
                                break;
                            case "ogg":
                                intent.putExtra("br", String.valueOf(converterBitRate2));
                                break;
                            case "wav":
                                intent.putExtra("sr", String.valueOf(converterSampleRate));
                                intent.putExtra("bd", String.valueOf(converterBitDepth));
                                break;
                            case "default":
                                break;
                        }
                        break;
                }



                startActivity(intent);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREATE_DOCUMENT && resultCode == RESULT_OK) {
            data.getData();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // One handler serves every spinner; the view id picks which field the position updates.
        switch(parent.getId()) {
            case R.id.spinner:
                switch(formats[position]) {
                    case "MP3":
                        fileFormat = "mp3";
                        break;
                    case "FLAC":
                        fileFormat = "flac";
                        break;
                    case "OGG":
                        fileFormat = "ogg";
                        break;
                    default:
                        fileFormat = "wav";
                        break;
                }
                // For the converter, the visible settings also follow the format. First the panel
                // is shown and the OGG bit-rate row hidden, then each case shows only its own
                // rows; for WAV this leaves sample rate and bit depth visible.
                if(getIntent().getStringExtra("tool").equals("converter")) {
                    container2.setVisibility(View.VISIBLE);
                    bitRateContainer2.setVisibility(View.GONE);
                    switch(formats[position]) {
                        case "MP3":
                            fileFormat = "mp3";
                            // hide all but bit rate
                            sampleRateContainer.setVisibility(View.GONE);
                            bitDepthContainer.setVisibility(View.GONE);
                            bitRateContainer.setVisibility(View.VISIBLE);
                            break;
                        case "FLAC":
                            // hide all
                            container2.setVisibility(View.GONE);
                            sampleRateContainer.setVisibility(View.GONE);
                            bitDepthContainer.setVisibility(View.GONE);
                            bitRateContainer.setVisibility(View.GONE);
                            break;
                        case "OGG":
                            // hide all except bit rate
                            sampleRateContainer.setVisibility(View.GONE);
                            bitDepthContainer.setVisibility(View.GONE);
                            bitRateContainer.setVisibility(View.GONE);
                            // The MP3 bit-rate row is hidden above, so only the shorter OGG list
                            // is offered here.
                            bitRateContainer2.setVisibility(View.VISIBLE);
                            break;
                        default:
                            fileFormat = "wav";
                            bitRateContainer.setVisibility(View.GONE);
                            bitDepthContainer.setVisibility(View.VISIBLE);
                            sampleRateContainer.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                break;
            case R.id.bassSpin:
                // The label is kept as-is rather than mapped to a number, since it is forwarded
                // verbatim.
                intent_bass_intensity = bassIntensities[position];
                break;
            case R.id.sampleRateSpinner:
                // Labels map to integers, and the default branch covers the last entry, 44100 Hz.
                switch(converterSampleRates[position]) {
                    case "8000 Hz":
                        converterSampleRate = 8000;
                        break;
                    case "16000 Hz":
                        converterSampleRate = 16000;
                        break;
                    default:
                        converterSampleRate = 44100;
                        break;
                }
                break;
            case R.id.bitDepthSpinner:
                switch(converterBitDepths[position]) {
                    case "8-bit":
                        converterBitDepth = 8;
                        break;
                    default:
                        converterBitDepth = 16;
                        break;
                }
                break;
            case R.id.bitRateSpinner:
                // The final entry, 320 kbps, is reached through the default branch.
                switch(converterBitRates[position]) {
                    case "32 kbps":
                        converterBitRate = 32;
                        break;
                    case "64 kbps":
                        converterBitRate = 64;
                        break;
                    case "128 kbps":
                        converterBitRate = 128;
                        break;
                    case "192 kbps":
                        converterBitRate = 192;
                        break;
                    case "256 kbps":
                        converterBitRate = 256;
                        break;
                    default:
                        converterBitRate = 320;
                        break;
                }
                break;
            case R.id.bitRateSpinner2:
                // Same mapping for the OGG list, whose last entry is 256 kbps.
                switch(converterBitRates2[position]) {
                    case "32 kbps":
                        converterBitRate2 = 32;
                        break;
                    case "64 kbps":
                        converterBitRate2 = 64;
                        break;
                    case "128 kbps":
                        converterBitRate2 = 128;
                        break;
                    case "192 kbps":
                        converterBitRate2 = 192;
                        break;
                    default:
                        converterBitRate2 = 256;
                        break;
                }
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Whichever shared spinner reports no selection, only the output format is reset to its
        // wav default.
        fileFormat = "wav";
    }
}
