/*
 * Robolectric tests of SFAddArtActivity, opened with a catalogue JSON string in the "art" extra.
 * They check that the pinned heading follows scrolling, that a missing or unparsable catalogue
 * ends the picker cancelled with a toast, and that back and up both end it cancelled.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalmevia.mountainhousehighschoolmhhsconnect.activity.SFAddArtActivity;
import com.jalmevia.mountainhousehighschoolmhhsconnect.views.PinnedHeaderListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddArtTest {

    private static SFAddArtActivity open(String art) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.jalmevia.mountainhousehighschoolmhhsconnect", SFAddArtActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible; a null art leaves
        // the extra out entirely.
        return Robolectric.buildActivity(SFAddArtActivity.class, art == null ? intent : intent.putExtra("art", art)).setup().get();
    }

    private static String pinnedAfterScrollingTo(PinnedHeaderListView list, int position) {
        // setSelectionFromTop only records the request; measuring and laying out the list again
        // runs layoutChildren, which refreshes the pinned header before it is read.
        list.setSelectionFromTop(position, 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return ((TextView) list.getPinnedHeader().findViewById(R.id.heading)).getText().toString();
    }

    @Test
    public void theHeadingOfTheCategoryAtTheTopStaysPinnedWhileItsRowsScroll() throws Exception {
        JSONObject catalogue = new JSONObject();
        for (String category : new String[]{"Spirit", "Sports"}) {
            JSONArray pieces = new JSONArray();
            // Each category gets 20 pieces, so the list holds one heading and 20 rows per
            // category.
            for (int i = 0; i < 20; i++) {
                pieces.put(new JSONObject().put("id", category + i).put("category", category).put("name", category + " " + i)
                        .put("media", "http://127.0.0.1:8765/art/art_sun.png").put("width", 100).put("height", 100));
            }
            catalogue.put(category, pieces);
        }
        PinnedHeaderListView list = open(catalogue.toString()).findViewById(android.R.id.list);
        // 2 headings plus 40 pieces give 42 rows.
        assertEquals(42, list.getAdapter().getCount());
        // Spirit's heading is at 0 and its pieces at 1 to 20, so 10 lies in Spirit; Sports'
        // heading is at 21, so 30 lies in Sports.
        assertEquals("Spirit", pinnedAfterScrollingTo(list, 10));
        assertEquals("Sports", pinnedAfterScrollingTo(list, 30));
    }

    @Test
    public void artThatIsMissingOrNotJsonEndsThePickerCancelled() {
        for (String art : new String[]{null, "not json"}) {
            SFAddArtActivity picker = open(art);
            assertEquals("A problem occurred loading your art. Please try again.", ShadowToast.getTextOfLatestToast());
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        }
    }

    @Test
    public void backAndUpEndThePickerCancelled() {
        // "{}" parses as an empty catalogue, so the picker stays open until back or up ends it.
        SFAddArtActivity picker = open("{}");
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        picker = open("{}");
        // android.R.id.home is the action bar's up button.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
