/*
 * Robolectric tests of the home screen. The launcher intent must open it with eight labelled tool
 * cards and an About menu item. A card must start an audio picker, and a picked result must open
 * the settings screen with the tool, file name and URI as extras. The pick helper drives that
 * round trip: it clicks a card, feeds a result back to the picker request, then reads the next
 * started activity. NameProvider answers display-name queries under the "media" authority, so
 * content URIs can be named without a real media store.
 */
package com.belvenix.belvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly created,
     * started and resumed home screen; tests that need another launch intent or recreation build
     * their own.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launcherOpensHomeWithToolCardsAndAbout() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager supplies the launcher intent, so this also checks that MainActivity
        // is the launch target.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The cards and labels arrays run in parallel: the card at index i must show labels[i], so
        // both arrays must change together.
        int[] cards = {R.id.eightdbutton, R.id.threedbutton, R.id.vocalremoverbutton, R.id.reversebutton,
                R.id.volumebutton, R.id.speedbutton, R.id.convertbutton, R.id.bassbutton};
        String[] labels = {"8D audio", "3D audio", "Vocal remover", "Reverse", "Volume", "Speed", "Converter",
                "Bass booster"};
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        for (int i = 0; i < cards.length; i++) {
            ViewGroup card = home.findViewById(cards[i]);
            // Each card is expected to be a ViewGroup whose first child is its TextView label;
            // reordering a card's children fails here with a cast error or a mismatch.
            assertEquals(labels[i], ((TextView) card.getChildAt(0)).getText().toString());
        }
        // Calling onCreateOptionsMenu directly on a RoboMenu lets the test read item titles
        // without an action bar.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
    }

    @Test
    public void cardOpensAudioPicker() {
        activity.findViewById(R.id.volumebutton).performClick();

        // getNextStartedActivity consumes the recorded intent, so a second call would return the
        // next one or null.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
    }

    @Test
    public void pickedFileOpensSettingsForItsTool() {
        // For a file URI the expected name is its last path segment, song.mp3, and the full URI
        // must pass through unchanged.
        Intent settings = pick(R.id.speedbutton, Activity.RESULT_OK, "file:///music/song.mp3");

        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("speed", settings.getStringExtra("tool"));
        assertEquals("song.mp3", settings.getStringExtra("fileName"));
        assertEquals("file:///music/song.mp3", settings.getStringExtra("inputUri"));
        // The settings screen is built from the exact intent home started, so the extras it reads
        // are the ones home sent.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals("song.mp3", ((TextView) screen.findViewById(R.id.textView5)).getText().toString());
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void pickedContentIsNamedByItsDisplayName() {
        // Registers NameProvider under the "media" authority, so the content URI below resolves to
        // it.
        Robolectric.buildContentProvider(NameProvider.class).create("media");

        // NameProvider ignores the path audio/7 and answers every query with the same row.
        Intent settings = pick(R.id.bassbutton, Activity.RESULT_OK, "content://media/audio/7");

        // The bass card maps to the tool key bass-booster, and the name must come from the
        // provider's DISPLAY_NAME column, not from the URI.
        assertEquals("bass-booster", settings.getStringExtra("tool"));
        assertEquals("Night Drive.ogg", settings.getStringExtra("fileName"));
        assertEquals("content://media/audio/7", settings.getStringExtra("inputUri"));
    }

    @Test
    public void pickKeepsItsToolWhenHomeIsRecreatedMeanwhile() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.reversebutton).performClick();
        Intent picker = shadowOf(home.get()).getNextStartedActivity();

        // The picker was started by the old instance, but its result reaches the recreated one, so
        // the chosen tool must survive recreation for reverse to come back.
        home.recreate();
        shadowOf(home.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///a.mp3")));

        assertEquals("reverse", shadowOf(home.get()).getNextStartedActivity().getStringExtra("tool"));
    }

    @Test
    public void cancelledPickOpensNothing() {
        // With a null URI, pick delivers RESULT_CANCELED with no data intent, and nothing may be
        // started afterwards.
        assertNull(pick(R.id.reversebutton, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        // Unlike the first test, this goes through the menu item's click handling rather than only
        // reading the menu.
        shadowOf(activity).clickMenuItem(R.id.about);

        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        ViewGroup screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(android.R.id.content);
        // The about layout is expected to be one ViewGroup under the content frame, with the name
        // text first and the version text second.
        ViewGroup texts = (ViewGroup) screen.getChildAt(0);
        assertEquals("Audio Tools", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals("Version 1.5", ((TextView) texts.getChildAt(1)).getText().toString());
    }

    /**
     * Clicks the card, takes the picker intent it started and answers it with resultCode, using
     * null data when uri is null. Returns the activity started in response, or null if none was
     * started.
     */
    private Intent pick(int card, int resultCode, String uri) {
        activity.findViewById(card).performClick();
        Intent result = uri == null ? null : new Intent().setData(Uri.parse(uri));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, result);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A document provider that knows one item's display name. */
    public static class NameProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so queries reach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a single DISPLAY_NAME column with one row whatever the uri, projection or
            // selection, so every item under this authority is named Night Drive.ogg.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Night Drive.ogg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
