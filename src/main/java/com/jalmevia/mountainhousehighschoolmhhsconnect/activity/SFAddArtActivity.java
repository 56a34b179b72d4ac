/*
 * Shows a pinned-header list of art built from a JSON object passed in the "art" intent extra, and
 * returns the user's choice to the caller. A broadcast with action "art_adapter_selected" carries
 * the choice. The receiver registered in onCreate copies the chosen ID and category into the
 * result and finishes. onDestroy unregisters that receiver.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalmevia.mountainhousehighschoolmhhsconnect.R;
import com.jalmevia.mountainhousehighschoolmhhsconnect.adapters.SFArtAdapter;
import com.jalmevia.mountainhousehighschoolmhhsconnect.views.PinnedHeaderListView;

import org.json.JSONException;
import org.json.JSONObject;

public class SFAddArtActivity extends AppCompatActivity {

    /**
     * Lets the anonymous receiver and onDestroy call setResult, finish and unregisterReceiver on
     * this activity.
     */
    private Activity mActivity;
    /**
     * Parsed art data; stays null when the extra is missing or is not valid JSON.
     */
    private JSONObject _fanCamArtObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_art);
        mActivity = this;
        Context context = mActivity.getBaseContext();
        PinnedHeaderListView artListView = findViewById(android.R.id.list);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // A parse failure is only logged, which leaves the field null for the check below.
        if (getIntent().hasExtra("art")) {
            try {
                _fanCamArtObject = new JSONObject(getIntent().getStringExtra("art"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A missing or unparsable extra shows a toast, finishes the activity and sets
        // RESULT_CANCELED.
        if(_fanCamArtObject == null) {
            Toast.makeText(context, "A problem occurred loading your art. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
            setResult(RESULT_CANCELED);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Listens for the selection broadcast while this activity exists; the matching unregister
        // is in onDestroy.
        IntentFilter artSelectionNoticeFilter = new IntentFilter();
        artSelectionNoticeFilter.addAction("art_adapter_selected");
        registerReceiver(artSelectedBroadcastReceiver, artSelectionNoticeFilter);

        SFArtAdapter artHeadingAdapter = new SFArtAdapter(mActivity, _fanCamArtObject);

        artListView.setAdapter(artHeadingAdapter);

    }

    /**
     * Finishes without setting a result, which the caller receives as RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The toolbar up arrow closes the screen the same way Back does; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Copies the selectedArtID and selectedArtCategory extras into a new intent, returns it with
     * RESULT_OK, then finishes. Null extras are passed through unchanged.
     */
    private final BroadcastReceiver artSelectedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String artID = intent.getStringExtra("selectedArtID");
            String category = intent.getStringExtra("selectedArtCategory");
            Intent returnVal = new Intent();
            returnVal.putExtra("selectedArtID", artID);
            returnVal.putExtra("selectedArtCategory", category);

            mActivity.setResult(RESULT_OK, returnVal);
            mActivity.finish();
        }
    };

    /**
     * Removes the receiver added in onCreate so it does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        mActivity.unregisterReceiver(artSelectedBroadcastReceiver);
        super.onDestroy();
    }
}
