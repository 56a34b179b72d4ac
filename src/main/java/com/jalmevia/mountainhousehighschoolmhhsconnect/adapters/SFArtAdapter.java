/*
 * Flattens a JSON catalogue into one list that mixes category names and SFArt pieces, so a
 * position maps straight to an item. The item's class picks the row layout and whether the row
 * takes clicks. PinnedHeaderListView asks getPinnedHeaderPosition for the heading that owns a
 * position, and the adapter finds it by walking back through the same list. Bound piece rows turn
 * a tap into a broadcast carrying the piece's id and category.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevia.mountainhousehighschoolmhhsconnect.R;
import com.jalmevia.mountainhousehighschoolmhhsconnect.models.SFArt;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFUtils;
import com.jalmevia.mountainhousehighschoolmhhsconnect.views.PinnedHeaderListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the art catalogue {category: [art objects]} as a heading row per category (in key order)
 * followed by a row per piece. Tapping a piece broadcasts "art_adapter_selected" with its id and
 * category.
 */
public class SFArtAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * These are the values getItemViewType returns; they must stay within 0 to getViewTypeCount()
     * - 1 for ListView's recycling of row views.
     */
    private static final int TYPE_HEADING = 0;
    private static final int TYPE_ART = 1;

    private final Activity mActivity;
    /** Each item is a category name (String) for a heading row, or an SFArt for a piece row. */
    private final List<Object> mItems = new ArrayList<>();

    /**
     * A null catalogue gives an empty list.
     */
    public SFArtAdapter(Activity activity, JSONObject artObject) {
        mActivity = activity;

        if (artObject != null) {
            Iterator<String> keys = artObject.keys();
            while (keys.hasNext()) {
                String category = keys.next();
                mItems.add(category);
                // optJSONArray gives null for a missing or non-array value, so such a category
                // keeps a heading row with no pieces under it; entries that are not objects are
                // skipped below.
                JSONArray artArray = artObject.optJSONArray(category);
                for (int i = 0; artArray != null && i < artArray.length(); i++) {
                    JSONObject artJson = artArray.optJSONObject(i);
                    if (artJson != null)
                        mItems.add(new SFArt(artJson));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * The category name for a heading row, the SFArt for a piece row.
     */
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only an SFArt is a piece; every other item is a category String and so a heading.
        return mItems.get(position) instanceof SFArt ? TYPE_ART : TYPE_HEADING;
    }

    @Override
    public boolean isEnabled(int position) {
        // Heading rows are disabled so they take no taps or selection, which is also why
        // areAllItemsEnabled must return false.
        return getItemViewType(position) == TYPE_ART;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getPinnedHeaderPosition(int position) {
        if (position >= mItems.size())
            return -1;
        // Walks back to the nearest heading: with two categories of 20 pieces the headings sit at
        // 0 and 21, so position 10 gives 0 and position 30 gives 21. Item 0 is a heading whenever
        // the list has items, so -1 comes back only for a negative position.
        for (int i = position; i >= 0; i--) {
            if (getItemViewType(i) == TYPE_HEADING)
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_HEADING) {
            // ListView passes back only a convertView of the same view type, so a recycled view
            // here is already a heading row.
            if (convertView == null)
                convertView = mActivity.getLayoutInflater().inflate(R.layout.row_art_heading, parent, false);
            ((TextView) convertView.findViewById(R.id.heading)).setText((String) mItems.get(position));
            return convertView;
        }

        if (convertView == null)
            convertView = mActivity.getLayoutInflater().inflate(R.layout.row_art, parent, false);

        final SFArt art = (SFArt) mItems.get(position);
        ((TextView) convertView.findViewById(R.id.art_name)).setText(art.getName());

        ImageView imageView = convertView.findViewById(R.id.art_image);
        try {
            SFUtils.loadRemoteImage(mActivity, new URL(art.getMedia()), imageView, true);
        } catch (MalformedURLException e) {
            // A media value that is not a URL clears the image, so a recycled row does not keep
            // the previous piece's picture.
            imageView.setImageDrawable(null);
        }

        // The listener is replaced on every bind, so a recycled row always sends the piece it now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("art_adapter_selected");
                intent.putExtra("selectedArtID", art.getID());
                intent.putExtra("selectedArtCategory", art.getCategory());
                // Activity.sendBroadcast goes out system-wide; a receiver has to register for the
                // "art_adapter_selected" action to hear it.
                mActivity.sendBroadcast(intent);
            }
        });

        return convertView;
    }
}
