/*
 * Robolectric tests of the fan photo maker and its art picker: a photo is opened scaled down,
 * drawn on, erased, decorated with art, merged and uploaded, with the palette and art catalogue
 * taken from the harness's server or from bundled copies. open stores the id 7 and builds the
 * activity, and the helpers read views of the last maker opened, so open has to come first. Files
 * written into serverFolder change the server's answers and are deleted afterwards; tests that
 * stop the server restart it in finally so later tests still have it.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalmevia.mountainhousehighschoolmhhsconnect.activity.SFAddArtActivity;
import com.jalmevia.mountainhousehighschoolmhhsconnect.activity.SFMakerActivity;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFPreferences;
import com.jalmevia.mountainhousehighschoolmhhsconnect.views.SFDrawingView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MakerTest extends AppHarness {

    private SFMakerActivity maker;

    private SFMakerActivity open(String photo) {
        // 7 comes back as the nid field of the palette request and of the upload.
        SFPreferences.setNID(app, "7");
        Intent intent = new Intent(app, SFMakerActivity.class).putExtra("filePath", new Uri[]{Uri.parse(photo)});
        maker = Robolectric.buildActivity(SFMakerActivity.class, intent).setup().get();
        return maker;
    }

    private Bitmap photo() {
        return ((BitmapDrawable) ((ImageView) maker.findViewById(R.id.makerImageView)).getDrawable()).getBitmap();
    }

    private View child(int parent, int index) {
        // Child positions stand for buttons: in navButtons 0 draws and 1 adds art; in artButtons 0
        // and 1 turn the piece and 2 removes it.
        return ((ViewGroup) maker.findViewById(parent)).getChildAt(index);
    }

    private Button done() {
        return maker.findViewById(R.id.done_button);
    }

    private static void drag(View view, float fromX, float toX, float y) {
        // One horizontal drag along y: down at fromX, a move to toX, then up at toX, 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aPhotoOpensScaledToAtMost4096KeepingItsShapeAndRotates() {
        // The hints give each URI a decoded size, so no image files are needed.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.parse("file:///photos/wide.jpg"), 6000, 4000);
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.parse("file:///photos/tall.jpg"), 3000, 9000);
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.parse("file:///photos/small.jpg"), 600, 400);
        open("file:///photos/wide.jpg");
        // The longer side is capped at 4096 and the other scaled with it, truncating: 4000 × 4096
        // / 6000 = 2730.67 gives 2730, and 3000 × 4096 / 9000 = 1365.33 gives 1365.
        assertEquals(4096, photo().getWidth());
        assertEquals(2730, photo().getHeight());
        open("file:///photos/tall.jpg");
        assertEquals(1365, photo().getWidth());
        assertEquals(4096, photo().getHeight());

        // A photo within the cap keeps its size, and rotating swaps width and height.
        open("file:///photos/small.jpg");
        assertEquals(600, photo().getWidth());
        maker.findViewById(R.id.rotatePicture).performClick();
        assertEquals(400, photo().getWidth());
        assertEquals(600, photo().getHeight());
    }

    @Test
    public void thePaletteComesFromTheServerOrElseTheBundledOne() throws Exception {
        ViewGroup palette = open("file:///photos/a.jpg").findViewById(R.id.color_palette);
        await(() -> palette.getChildCount() > 0);
        // With no palette file served, the bundled palette of seven swatches is used.
        assertEquals(7, palette.getChildCount());
        assertEquals("7", server.last("get_fancam_palette.php").fields.get("nid"));

        File served = new File(serverFolder, "fancam_palette.json");
        Files.write(served.toPath(), "[\"#112233\", \"erase\"]".getBytes());
        ViewGroup fromServer = open("file:///photos/a.jpg").findViewById(R.id.color_palette);
        await(() -> fromServer.getChildCount() > 0);
        // Deleted only after the palette has arrived, so later opens fall back to the bundled
        // palette.
        served.delete();
        assertEquals(2, fromServer.getChildCount());
        assertEquals("#112233", fromServer.getChildAt(0).getTag());
    }

    @Test
    public void addArtBeforeTheCatalogueArrivesOpensThePickerWithoutIt() throws Exception {
        server.stop();
        try {
            open("file:///photos/a.jpg");
            child(R.id.navButtons, 1).performClick();
            // Before the catalogue fetch settles, the picker is started with the string "null" as
            // its art.
            assertEquals("null", shadowOf(maker).getNextStartedActivity().getStringExtra("art"));
            // once the fetch fails, the bundled catalogue
            assertEquals(2, new JSONObject(addArt().getStringExtra("art")).length());
        } finally {
            startServer();
        }
    }

    @Test
    public void drawingAndErasingThenDoneMergesTheDrawingIntoThePhoto() throws Exception {
        ViewGroup palette = open("file:///photos/a.jpg").findViewById(R.id.color_palette);
        await(() -> palette.getChildCount() > 0);
        child(R.id.navButtons, 0).performClick();
        assertEquals(View.VISIBLE, maker.findViewById(R.id.color_palette_scrollview).getVisibility());
        assertEquals("Done", done().getText().toString());

        View drawing = maker.findViewById(R.id.drawingView);
        palette.findViewWithTag("#e53935").performClick();
        // A red stroke from x 10 to 60 at y 20, then an erase from 10 to 40, leaves x 30 cleared
        // and x 55 red.
        drag(drawing, 10, 60, 20);
        palette.findViewWithTag("erase").performClick();
        drag(drawing, 10, 40, 20);
        assertEquals(Color.TRANSPARENT, ((SFDrawingView) drawing).getCanvasBitmap().getPixel(30, 20));

        // Done merges the drawing into the photo and turns the button into Upload.
        done().performClick();
        assertEquals(Color.parseColor("#e53935"), photo().getPixel(55, 20));
        assertEquals(0, Color.alpha(photo().getPixel(30, 20)));
        assertEquals("Upload", done().getText().toString());
    }

    /** Taps Add Art until the picker gets the catalogue: before it has come, the picker gets "null". */
    private Intent addArt() throws InterruptedException {
        Intent[] pick = new Intent[1];
        // Each try taps Add Art again and takes the intent it started; the wait ends once that
        // intent carries a real catalogue.
        await(() -> {
            child(R.id.navButtons, 1).performClick();
            pick[0] = shadowOf(maker).getNextStartedActivityForResult().intent;
            return !"null".equals(pick[0].getStringExtra("art"));
        });
        return pick[0];
    }

    @Test
    public void theServersArtCatalogueAndImagesAreUsed() throws Exception {
        File catalogue = new File(serverFolder, "fancam_art.json");
        // One served art entry whose media URL points back at the server; a bundled PNG is copied
        // there so the picker has a real image to fetch.
        Files.write(catalogue.toPath(), ("{\"9\": {\"id\": \"9\", \"category\": \"Mascot\", \"name\": \"Mustang\", "
                + "\"media\": \"http://127.0.0.1:8765/art/mustang.png\", \"width\": 80, \"height\": 80}}").getBytes());
        new File(serverFolder, "art").mkdir();
        Files.copy(new File("src/main/res/drawable/art_sun.png").toPath(), new File(serverFolder, "art/mustang.png").toPath());
        try {
            open("file:///photos/a.jpg");
            Intent pick = addArt();
            assertEquals("Mustang", new JSONObject(pick.getStringExtra("art")).getJSONArray("Mascot").getJSONObject(0).getString("name"));
            Robolectric.buildActivity(SFAddArtActivity.class, pick).setup();
            // Building the picker makes it request the served image.
            assertNotNull(awaitReport("mustang.png"));
        } finally {
            catalogue.delete();
        }
    }

    @Test
    public void artIsPickedMovedRotatedRemovedAndMerged() throws Exception {
        open("file:///photos/a.jpg");
        Intent pick = addArt();
        assertEquals(2, new JSONObject(pick.getStringExtra("art")).getJSONArray("Spirit").length());

        SFAddArtActivity picker = Robolectric.buildActivity(SFAddArtActivity.class, pick).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // The bundled catalogue fills five rows; tapping row 2 picks a piece and finishes the
        // picker.
        assertEquals(5, list.getAdapter().getCount());
        list.getChildAt(2).performClick();
        idle();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's result is handed
        // to the maker by hand.
        shadowOf(maker).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ViewGroup art = maker.findViewById(R.id.artView);
        View piece = art.getChildAt(0);
        assertEquals(View.VISIBLE, maker.findViewById(R.id.artButtons).getVisibility());
        // A new piece is 200 wide; button 1 turns it to 90 and two presses of button 0 bring it to
        // 270.
        assertEquals(200, piece.getLayoutParams().width);
        child(R.id.artButtons, 1).performClick();
        assertEquals(90, piece.getRotation(), 0);
        child(R.id.artButtons, 0).performClick();
        child(R.id.artButtons, 0).performClick();
        assertEquals(270, piece.getRotation(), 0);
        // A 30-pixel drag on the art layer moves the piece by the same amount.
        drag(art, 100, 130, 100);
        assertEquals(30, piece.getTranslationX(), 0);

        child(R.id.artButtons, 2).performClick();
        assertEquals(View.INVISIBLE, art.getVisibility());
        // Art is added again after the removal so the merge and upload include it, reported as
        // didAddArt true.
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        done().performClick();
        assertEquals("Upload", done().getText().toString());
        done().performClick();
        assertNotNull(awaitReport("fancam_upload.php", "didAddArt", "true"));
    }

    @Test
    public void uploadSavesToTheGalleryAndSendsThePhotoOrSaysItFailed() throws Exception {
        open("file:///photos/a.jpg");
        // Without drawing or art, one press of Done saves to the camera roll and uploads at once.
        done().performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved photo to camera roll /"));
        ApiServer.Report upload = awaitReport("fancam_upload.php", "didAddArt", "false");
        assertEquals("7", upload.fields.get("nid"));
        assertEquals("false", upload.fields.get("didDraw"));
        assertEquals(ANDROID_ID, upload.fields.get("uuid"));
        try (FileInputStream sent = new FileInputStream(upload.fields.get("media"))) {
            // The media field holds the path of the received file, whose first two bytes must be
            // 0xFFD8, the JPEG start-of-image marker.
            assertEquals(0xFFD8, sent.read() << 8 | sent.read());
        }
        await(maker::isFinishing);
        assertEquals("Successfully uploaded to FanCam!", ShadowToast.getTextOfLatestToast());

        // With the server down the upload fails, and the maker still finishes but with the error
        // toast.
        server.stop();
        try {
            open("file:///photos/a.jpg");
            done().performClick();
            // Ion reports the refused connection at its 30 s timeout
            await(maker::isFinishing);
            assertEquals("An error occurred, try again later", ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
    }

    @Test
    public void backAndUpLeaveTheMaker() {
        open("file:///photos/a.jpg").onBackPressed();
        assertTrue(maker.isFinishing());
        // The home item leaves the maker the same way back does.
        shadowOf(open("file:///photos/a.jpg")).clickMenuItem(android.R.id.home);
        assertTrue(maker.isFinishing());
    }
}
