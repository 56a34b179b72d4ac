/*
 * Lets the user edit a photo by drawing on it or placing art on it, then saves the result to the
 * device's media store and uploads it. onCreate decodes the image URIs passed in the "filePath"
 * extra into makerImageView and starts two async fetches: one for the brush color palette and one
 * for the art catalog. The catalog is grouped by category into _fanCamArtObject. The
 * _currentCanvasState field decides which controls are visible and what the shared done button
 * does. In the draw and art states the button flattens the overlay onto the photo into
 * _backgroundBitmap; in the default state it saves that bitmap and posts it as a multipart upload,
 * then finishes with a result code.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jalmevia.mountainhousehighschoolmhhsconnect.R;
import com.jalmevia.mountainhousehighschoolmhhsconnect.models.SFArt;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.CapturePhotoUtils;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.IonAPIClient;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFPreferences;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFUtils;
import com.jalmevia.mountainhousehighschoolmhhsconnect.views.SFArtView;
import com.jalmevia.mountainhousehighschoolmhhsconnect.views.SFDrawingView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFMakerActivity extends AppCompatActivity {

    /**
     * Tag for the log line that records the raw upload response.
     */
    private static final String TAG = SFMakerActivity.class.getSimpleName();
    /**
     * Passed to startActivityForResult for the add-art screen and matched again in
     * onActivityResult.
     */
    private static final int ADD_ART_REQUEST_CODE = 1;

    /**
     * Canvas states read by setCurrentCanvasState; any value other than draw, art or upload gets
     * the default layout.
     */
    private static final int DEFAULT_CANVAS_STATE = 0;
    private static final int DRAW_CANVAS_STATE = 1;
    private static final int ART_CANVAS_STATE = 2;
    private static final int UPLOAD_CANVAS_STATE = 3;

    /**
     * Brush sizes before conversion by SFUtils.getDensityPixels; the selected brush grows from 30
     * to 36 so it stands out in the palette row.
     */
    private final static int UNSELECTED_BRUSH_DIAMETER = 30;
    private final static int SELECTED_BRUSH_DIAMETER = 36;

    private Activity mActivity;

    /**
     * The brush currently drawn at the larger size; null until the white brush is built or any
     * brush is tapped.
     */
    private View vSelectedBrush;
    private HorizontalScrollView vColorPaletteScrollView;
    private LinearLayout vColorPaletteLayout;
    private LinearLayout vNavButtonsContainer;
    private LinearLayout vArtButtonsContainer;
    private RelativeLayout vProgressBarContainer;
    private SFDrawingView vDrawing;
    private SFArtView vArt;
    private ProgressBar mProgress; // only used for progress bar animation
    private Button btnDone, mRotatePicture;
    private Context mContext;
    private ImageView makerImageView;

    /**
     * Maps each category name to a JSONArray of art objects, as built by
     * parseFanCamServerResponse; stays null until the art fetch parses.
     */
    private JSONObject _fanCamArtObject;
    /**
     * Set by the upload listener just before uploadFile reads it to build the multipart file.
     */
    private String _filePath;
    /**
     * Holds the latest merged photo, so later draw or art passes stack on earlier ones; null means
     * nothing was merged and upload snapshots the image view instead.
     */
    private Bitmap _backgroundBitmap;
    private int _currentCanvasState = DEFAULT_CANVAS_STATE;

    private IonAPIClient mIonAPIClient;
    private String apiRoot;
    private String apiVersion;
    private String apiString;
    private String nid;
    /**
     * Flipped to true when the done button confirms an art or draw pass, then sent as upload
     * parameters.
     */
    private boolean didAddArt = false;
    private boolean didDraw = false;
    private long totalSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker);

        mActivity = this;
        // The base context is used for toasts, palette views, preferences and asset loading
        // throughout.
        mContext = mActivity.getBaseContext();
        apiRoot = getResources().getString(R.string.apiRoot);
        apiVersion = getResources().getString(R.string.apiVersion);
        apiString = getResources().getString(R.string.apiString);

        // This nid is appended to the palette, art and upload request URLs.
        nid = SFPreferences.getNID(mContext);
        mIonAPIClient = new IonAPIClient( getBaseContext() );

        makerImageView = findViewById(R.id.makerImageView);

        // find views
        Toolbar toolbar = findViewById(R.id.toolbar);
        vColorPaletteScrollView = findViewById(R.id.color_palette_scrollview);
        vColorPaletteLayout = findViewById(R.id.color_palette);
        vNavButtonsContainer = findViewById(R.id.navButtons);
        vArtButtonsContainer = findViewById(R.id.artButtons);
        vProgressBarContainer = findViewById(R.id.progress_bar_container);
        vDrawing = findViewById(R.id.drawingView);
        vArt = findViewById(R.id.artView);
        mProgress = findViewById(R.id.progress_bar);
        btnDone = findViewById(R.id.done_button);
        mRotatePicture = findViewById(R.id.rotatePicture);
        
        // setup action bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Each URI is decoded in turn and set on the image view, so the last one that decodes is
        // the one shown.
        Parcelable uris[] = intent.getParcelableArrayExtra("filePath");

        for (Parcelable uri : uris) {
            try {

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), (Uri) uri);

                // Images with a side of 4096 or more are scaled so the long side becomes 4096 and
                // the aspect ratio is kept. For 6000x3000 the width wins, so height =
                // 3000*4096/6000 = 2048, giving 4096x2048. A square 5000x5000 takes the else
                // branch and becomes 4096x4096.
                if(bitmap.getWidth() >= 4096 || bitmap.getHeight() >= 4096) {

                    Bitmap resized = null;
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        int height = bitmap.getHeight() * 4096 / bitmap.getWidth();
                        resized = Bitmap.createScaledBitmap(bitmap, 4096, height, true);
                    } else {
                        int width = bitmap.getWidth() * 4096 / bitmap.getHeight();
                        resized = Bitmap.createScaledBitmap(bitmap, width, 4096, true);
                    }

                    bitmap = resized;
                }

                makerImageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // set initial maker state
        setCurrentCanvasState(DEFAULT_CANVAS_STATE);
        ionGetFanCamColorPalette();
        ionGetFanCamArt();
    }

    private void ionGetFanCamColorPalette() {
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result)
            {
                // The exception argument is ignored. A null result makes getJSONObjectResponse
                // return null, so the palette is left as it is.
                try {
                    // convert response from string to JSONObject
                    JSONObject response =  getJSONObjectResponse(result);

                    if (response != null) {

                        // A response without "aObjects" throws here and is only logged. An empty
                        // array is replaced by the bundled fancam_palette.json asset.
                        JSONArray colorPalette = response.getJSONArray("aObjects");

                        if (colorPalette == null || colorPalette.length() == 0)
                            colorPalette = getDefaultFanCamColorPalette().optJSONArray("aObjects");

                        updateColorPaletteView(colorPalette);
                    }

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        };
        mIonAPIClient.buildAPIRequest("get_fancam_palette.php?nid=" + nid, callback);
    }

    private void ionGetFanCamArt() {
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result)
            {
                try {
                    // parse server response
                    JSONObject response =  null;

                    // A missing or empty body falls back to the bundled fancam_art.json asset, so
                    // the catalog can still be built.
                    if (result == null || result.length() == 0)
                        response = getDefaultFanCamArt();
                    else
                        // convert response from string to JSONObject
                        response = getJSONObjectResponse(result);

                    _fanCamArtObject = parseFanCamServerResponse(response);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        };

        mIonAPIClient.buildAPIRequest("/get_fancam_art.php?nid=" + nid, callback);
    }

    @Override
    public void onBackPressed() {
        // Back finishes without calling setResult, so the caller receives the default canceled
        // result.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen the same way back does.
            case android.R.id.home:
                res = true;
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    private void handleColorPick(String color) {
        // Erase is switched off first so that tapping a color after the eraser draws in that color
        // again.
        vDrawing.setErase(false);
        vDrawing.setColor(Color.parseColor(color));
    }

    private void handleEraseButton() {
        vDrawing.setErase(true);
    }

    /*
     * Parse JSON response from server
     * Group art objects by category
     */
    private JSONObject parseFanCamServerResponse(JSONObject jsonResponse) throws JSONException {
        JSONObject fanCamRootObj = new JSONObject();

        Iterator<?> keys = jsonResponse.keys();

        while( keys.hasNext() ) {
            String key = (String)keys.next();
            JSONObject artObj = jsonResponse.optJSONObject(key);
            String categoryName = artObj.optString("category");

            if (fanCamRootObj.has(categoryName)) {
                JSONArray jsonArray = fanCamRootObj.optJSONArray(categoryName);
                jsonArray.put(artObj);
            } else {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(artObj);
                fanCamRootObj.put(categoryName, jsonArray);
            }
        }

        return fanCamRootObj;
    }

    /**
     * Gives callers a JSONObject either way: a body starting with "[" is wrapped under "aObjects",
     * so ["#ff0000"] becomes {"aObjects":["#ff0000"]}. Any other text is parsed as an object, and
     * null input returns null.
     */
    private JSONObject getJSONObjectResponse(String response) throws JSONException {
        JSONObject jObject = null;

        if (response == null)
            return jObject;

        if (response.startsWith("[")) {
            JSONArray jArray = new JSONArray(response);
            jObject = new JSONObject();
            jObject.put("aObjects", jArray);
        } else {
            jObject = new JSONObject(response);
        }

        return jObject;
    }

    private JSONObject getDefaultFanCamColorPalette() throws JSONException {
        return SFUtils.loadJSONFromAsset(mContext, "fancam_palette.json");
    }

    private JSONObject getDefaultFanCamArt() throws JSONException {
        return SFUtils.loadJSONFromAsset(mContext, "fancam_art.json");
    }

    /**
     * Rebuilds the palette row from scratch. Each entry is either a color string or "erase", and
     * the string is kept as the view tag for brushOnClickListener.
     */
    private void updateColorPaletteView(JSONArray colorPaletteArray) {
        if (vColorPaletteLayout != null) {
            // Clear existing palette views
            vColorPaletteLayout.removeAllViews();

            // Iterate through colorPalette and build view layout
            for (int i = 0; i < colorPaletteArray.length(); i++) {
                // Color.parseColor throws on a malformed string; the catch then skips that entry
                // before the button is added, so one bad color does not stop the rest.
                try {
                    final String color = colorPaletteArray.optString(i);

                    // Brush color
                    ImageButton brush = new ImageButton(mContext);
                    int brushDiameter = SFUtils.getDensityPixels(UNSELECTED_BRUSH_DIAMETER, mContext);
                    brush.setLayoutParams(getBrushLayoutParams(brushDiameter));
                    brush.setTag(color);
                    brush.setOnClickListener(brushOnClickListener);

                    Drawable brushDrawable = null;

                    if (color.equalsIgnoreCase("erase")) {
                        // eraser tool
                        brushDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.draw_eraser, null);
                    } else if (color.equalsIgnoreCase("#ffffff")) {
                        // white color
                        GradientDrawable bd = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.brush_bordered, null);
                        bd.setColor(Color.parseColor(color));
                        brushDrawable = bd;
                        // The white brush starts out enlarged. Only its size changes here; the
                        // drawing view's color is not set until a brush is tapped.
                        selectNewBrush(brush);
                    } else {
                        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.brush, null);
                        drawable.setColor(Color.parseColor(color));
                        brushDrawable = drawable;
                    }

                    // add brush drawable
                    brush.setBackground(brushDrawable);

                    // add view to layout
                    vColorPaletteLayout.addView(brush);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enlarges the tapped brush first, then uses its tag to choose between eraser and color.
     */
    private final View.OnClickListener brushOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectNewBrush(v);
            String color = v.getTag().toString();
            if (color.equalsIgnoreCase("erase")) {
                handleEraseButton();
            } else {
                handleColorPick(color);
            }
        }
    };

    /**
     * Returns the previously selected brush to the unselected size, so only one brush is enlarged
     * at a time.
     */
    private void deselectOldBrush() {
        if (vSelectedBrush != null) {
            // Reset Brush Diameter
            int brushDiameter = SFUtils.getDensityPixels(UNSELECTED_BRUSH_DIAMETER, mContext);
            vSelectedBrush.setLayoutParams( getBrushLayoutParams(brushDiameter) );
        }
    }

    /**
     * Must run deselectOldBrush before vSelectedBrush is overwritten, or the old brush would keep
     * its enlarged size.
     */
    private void selectNewBrush(View v) {
        // Deselect old brush
        deselectOldBrush();

        // Set new selected brush and update dimensions
        vSelectedBrush = v;
        int brushDiameter = SFUtils.getDensityPixels(SELECTED_BRUSH_DIAMETER, mContext);
        vSelectedBrush.setLayoutParams(getBrushLayoutParams(brushDiameter));
    }

    /**
     * Square params of the given diameter with weight 0 and vertical centering, plus a converted
     * margin of 6 on the left and right.
     */
    private LinearLayout.LayoutParams getBrushLayoutParams(int brushDiameter) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(brushDiameter, brushDiameter, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        int brushMargin = SFUtils.getDensityPixels(6, mContext);
        layoutParams.setMargins(brushMargin, 0, brushMargin, 0);
        return layoutParams;
    }

    /**
     * Needs _filePath set beforehand. It shows the progress bar, and the upload state hides every
     * editing control. Ion then posts the saved file as "media" along with the platform, OS
     * release, ANDROID_ID and the two edit flags.
     */
    private void uploadFile() {
        // Show progress bar animation
        mProgress.setProgress(0);
        vProgressBarContainer.setVisibility(View.VISIBLE);
        setCurrentCanvasState(UPLOAD_CANVAS_STATE);

        String url = getString(R.string.fancam_upload_url) + nid;
        File sourceFile = new File(_filePath);

        Ion.with(getBaseContext())
                .load(url)
                .uploadProgressBar(mProgress)
                .setMultipartFile("media", "image/*", sourceFile)
                .setMultipartParameter("platform", "Android")
                .setMultipartParameter("version", Build.VERSION.RELEASE)
                .setMultipartParameter("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .setMultipartParameter("didAddArt", "" + didAddArt)
                .setMultipartParameter("didDraw", "" + didDraw)
                .asString()
                .setCallback(new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception e, String result) {

                        // Runs whether the upload was canceled or completed, so the progress bar
                        // and layout are reset before the result is judged.
                        Log.v(TAG, "result : " + result);

                        // Upload canceled or completed
                        vProgressBarContainer.setVisibility(View.INVISIBLE);

                        // Reset maker state
                        setCurrentCanvasState(DEFAULT_CANVAS_STATE);

                        // Check if upload failed
                        if (result != null && !result.equals("Unable to select database")) {
                            Toast.makeText(mContext, "Successfully uploaded to FanCam!", Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                        } else {
                            Toast.makeText(mContext, "An error occurred, try again later", Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_CANCELED);
                        }
                        finish();
                    }
                });
    }

    /**
     * Public with a single View parameter, which is the signature an XML onClick handler needs; it
     * switches to the drawing layout.
     */
    public void drawButtonClicked(View v) {
        setCurrentCanvasState(DRAW_CANVAS_STATE);
    }

    /**
     * Before the art fetch completes, or after it fails to parse, _fanCamArtObject is null and the
     * add art screen gets "null", which it answers with its error toast.
     */
    public void addArtButtonClicked(View v) {
        // Spawn the add art activity
        Intent intent = new Intent(mContext, SFAddArtActivity.class);
        // String.valueOf turns a null catalog into the text "null" instead of throwing.
        intent.putExtra("art", String.valueOf(_fanCamArtObject));
        startActivityForResult(intent, ADD_ART_REQUEST_CODE);
    }

    public void rotateArtLeftButtonClicked(View v) {
        vArt.rotateArtLeft();
    }

    public void rotateArtRightButtonClicked(View v) {
        vArt.rotateArtRight();
    }

    /**
     * Leaves the art state without merging; the placed art is hidden and the done button goes back
     * to uploading.
     */
    public void removeArtButtonClicked(View v) {
        setCurrentCanvasState(DEFAULT_CANVAS_STATE);
    }

    /**
     * Besides visibility, this swaps the done button's listener and label: merging in the draw and
     * art states, uploading in the default state, and hidden during upload. Rotation is offered
     * only in the default state.
     */
    private void setCurrentCanvasState(int canvasState) {
        _currentCanvasState = canvasState;

        switch (_currentCanvasState) {
            case DRAW_CANVAS_STATE:
                vColorPaletteScrollView.setVisibility(View.VISIBLE);
                vNavButtonsContainer.setVisibility(View.INVISIBLE);
                vArtButtonsContainer.setVisibility(View.INVISIBLE);
                vDrawing.setVisibility(View.VISIBLE);
                vArt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setOnClickListener(doneButtonOnClickListener);
                btnDone.setText(getString(R.string.done));
                mRotatePicture.setVisibility(View.GONE);
                break;
            case ART_CANVAS_STATE:
                vColorPaletteScrollView.setVisibility(View.INVISIBLE);
                vNavButtonsContainer.setVisibility(View.INVISIBLE);
                vArtButtonsContainer.setVisibility(View.VISIBLE);
                vDrawing.setVisibility(View.INVISIBLE);
                vArt.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setOnClickListener(doneButtonOnClickListener);
                btnDone.setText(getString(R.string.done));
                mRotatePicture.setVisibility(View.GONE);
                break;
            case UPLOAD_CANVAS_STATE:
                vColorPaletteScrollView.setVisibility(View.INVISIBLE);
                vNavButtonsContainer.setVisibility(View.INVISIBLE);
                vArtButtonsContainer.setVisibility(View.INVISIBLE);
                vDrawing.setVisibility(View.INVISIBLE);
                vArt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.INVISIBLE);
                mRotatePicture.setVisibility(View.GONE);
                break;
            case DEFAULT_CANVAS_STATE:
            default:
                vColorPaletteScrollView.setVisibility(View.INVISIBLE);
                vNavButtonsContainer.setVisibility(View.VISIBLE);
                vArtButtonsContainer.setVisibility(View.INVISIBLE);
                vDrawing.setVisibility(View.INVISIBLE);
                vArt.setVisibility(View.INVISIBLE);
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setOnClickListener(uploadButtonOnClickListener);
                btnDone.setText(R.string.upload);
                mRotatePicture.setVisibility(View.VISIBLE);
                mRotatePicture.setOnClickListener(rotatePictureButtonClicked);
                break;
        }
    }

    private final View.OnClickListener doneButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Snapshots what the image view currently shows. The copy is made before
            // destroyDrawingCache so the bitmap outlives the cache.
            makerImageView.setDrawingCacheEnabled(true);
            makerImageView.buildDrawingCache();
            Bitmap bm = makerImageView.getDrawingCache();
            Bitmap back = bm.copy(Bitmap.Config.ARGB_8888, false);
            makerImageView.destroyDrawingCache();

            Bitmap overlay = null;
            // The overlay comes from whichever view matches the current state, and the matching
            // flag is recorded for the upload.
            if (_currentCanvasState == ART_CANVAS_STATE) {
                overlay = vArt.getCanvasBitmap();
                didAddArt = true;
            } else if(_currentCanvasState == DRAW_CANVAS_STATE) {
                overlay = vDrawing.getCanvasBitmap();
                didDraw = true;
            }

            Bitmap mergedBitmap = CapturePhotoUtils.overlay(back, overlay);
            makerImageView.setImageBitmap(mergedBitmap);
            // The merged bitmap is both shown and kept, so the next draw or art pass is layered on
            // top of it.
            _backgroundBitmap = mergedBitmap;
            setCurrentCanvasState(DEFAULT_CANVAS_STATE);
        }
    };

    private final View.OnClickListener uploadButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without any merge, the upload uses a snapshot of the image view, which includes any
            // rotation or downscaling already applied.
            if(_backgroundBitmap == null) {
                makerImageView.setDrawingCacheEnabled(true);
                makerImageView.buildDrawingCache();
                Bitmap bm = makerImageView.getDrawingCache();
                _backgroundBitmap = bm.copy(Bitmap.Config.ARGB_8888, false);
                makerImageView.destroyDrawingCache();
            }

            ContentResolver cr = getContentResolver();
            // insertImage returns a URI string. It is resolved to a file path because uploadFile
            // sends a File.
            String result = CapturePhotoUtils.insertImage(cr, _backgroundBitmap);
            _filePath = getRealPathFromUri(mContext, Uri.parse(result));
            Toast.makeText(mActivity, "Saved photo to camera roll " + _filePath, Toast.LENGTH_SHORT).show();

            uploadFile();
        }
    };

    private final View.OnClickListener rotatePictureButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Builds a new bitmap rotated 90 degrees with postRotate and shows it, so width and
            // height swap: 4096x2048 becomes 2048x4096.
            Bitmap bm = ((BitmapDrawable)makerImageView.getDrawable()).getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

            makerImageView.setImageBitmap(bm);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The art is looked up by category, then by "id" compared case-insensitively. The art
        // state is entered only on a match, but displayArt runs either way and gets null when
        // nothing matched.
        if (requestCode == ADD_ART_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String selectedArtID = data.getStringExtra("selectedArtID");
                String selectedArtCategory = data.getStringExtra("selectedArtCategory");
                SFArt selectedArt = null;

                if (_fanCamArtObject.has(selectedArtCategory)) {
                    JSONArray jsonArray = _fanCamArtObject.optJSONArray(selectedArtCategory);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject artObj = jsonArray.optJSONObject(i);
                        if (artObj.optString("id").equalsIgnoreCase(selectedArtID)) {
                            selectedArt = new SFArt(artObj);
                            break;
                        }
                    }
                }

                if (selectedArt != null) {
                    setCurrentCanvasState(ART_CANVAS_STATE);
                } else {
                    Toast.makeText(mActivity, "There was a problem loading your art. Please try again.", Toast.LENGTH_SHORT).show();
                }

                displayArt(selectedArt);
            }
        }
    }

    private void displayArt(SFArt art) {
        vArt.setArt(art);
    }

    /**
     * helper to retrieve the path of an image URI
     */
    private static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
