/*
 * Tests MFAlbumManager, which opens MFCaptureActivity to pick a picture from the gallery or
 * camera, crops camera pictures, and sends the result to the engine as JPEG, plus the screenshot
 * path that reads pixels from GL. capture() builds the activity from the intent the game started,
 * and answer() plays the outside app by writing a PNG to the requested output file and returning
 * OK. The JPEG length it computes is what the engine must receive in its returnImage line, so the
 * activity re-encodes the file at the quality given to openAlbums or openCamera.
 */
package org.cocos2dx.lib.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** Pictures from the album and the camera, and the screenshot. */
@RunWith(RobolectricTestRunner.class)
public class MFAlbumManagerTest {
    private KingIII_360 game;

    @Before
    public void launch() {
        game = Game.launch();
    }

    private MFCaptureActivity capture() {
        Intent start = shadowOf(game).getNextStartedActivity();
        assertEquals(MFCaptureActivity.class.getName(), start.getComponent().getClassName());
        // The captured intent is replayed to build the activity, so it carries the same extras the
        // game set.
        return Robolectric.buildActivity(MFCaptureActivity.class, start).create().get();
    }

    /**
     * The host's part: the gallery, camera or crop writes its picture where it was asked to. Gives
     * the length of that picture as JPEG at the quality.
     */
    private static int answer(Activity activity, ShadowActivity.IntentForResult request, int color, int quality) throws Exception {
        // The output file is whatever the request put in EXTRA_OUTPUT, so the activity decides
        // where pictures land.
        File output = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The returned intent carries nothing, so the picture can only be found through the output
        // file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The expected size is the length of this PNG decoded and re-encoded as JPEG at the given
        // quality.
        BitmapFactory.decodeFile(output.getPath()).compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        return jpeg.size();
    }

    @Test
    public void albumPictureReachesTheEngineAsJpeg() throws Exception {
        // Arguments are width, height and quality; 200 shows up as the gallery intent's outputX
        // extra and 80 is the quality answer() uses.
        MFAlbumManager.openAlbums(200, 100, 80);
        MFCaptureActivity capture = capture();
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals(200, gallery.intent.getIntExtra("outputX", 0));
        Game.await("returnImage " + answer(capture, gallery, Color.RED, 80));
        assertTrue(capture.isFinishing());
    }

    @Test
    public void cameraPictureIsCroppedThenReachesTheEngine() throws Exception {
        MFAlbumManager.openCamera(100, 100, 30);
        MFCaptureActivity capture = capture();
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // After the camera returns the activity stays open and starts a crop request next.
        answer(capture, camera, Color.BLUE, 30);
        assertFalse(capture.isFinishing());

        ShadowActivity.IntentForResult crop = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Game.await("returnImage " + answer(capture, crop, Color.GREEN, 30));
        // Only the cropped picture is sent; the camera's answer adds nothing to the engine log.
        assertEquals(2, Game.engine().size());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void cancelClosesWithNothingSent() {
        MFAlbumManager.openAlbums(200, 100, 80);
        MFCaptureActivity capture = capture();
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        // A cancelled result closes the activity, and after 100 ms the log still holds only its
        // launch entry.
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(capture.isFinishing());
        Game.sleep(100);
        assertEquals(1, Game.engine().size());
    }

    @Test
    public void screenshotIsReadFromGlAndSavedToTheAlbum() {
        // The host's part: a GL frame whose pixels are opaque red, as RGBA bytes.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                // Argument 6 of glReadPixels is the buffer, filled to its end however large the
                // read is.
                IntBuffer pixels = (IntBuffer) args[6];
                while (pixels.hasRemaining()) {
                    pixels.put(0xff0000ff);
                }
            }
            return null;
        });
        // A frame drawn with the proxy GL gets the red buffer for any pixel read inside it; the
        // engine records one nativeRender.
        Cocos2dxActivity.getInstance().getRenderer().onDrawFrame(gl);
        assertEquals("nativeRender", Game.engine().get(1));

        ShadowContentResolver resolver = shadowOf(game.getContentResolver());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The resolver shadow routes writes to this URI into the buffer, so the saved JPEG can be
        // decoded here.
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), jpeg);
        MFAlbumManager.saveScreenToAlbums();
        assertEquals("King3_ScreenShot", resolver.getInsertStatements().get(0).getContentValues().get("_display_name"));
        Bitmap screen = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        // Width must match the display, and a sampled pixel must stay near pure red after JPEG
        // loss, so red, green and blue are not swapped.
        assertEquals(game.getWindowManager().getDefaultDisplay().getWidth(), screen.getWidth());
        int pixel = screen.getPixel(5, 5);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        // The media-mounted broadcast appears only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, shadowOf(game.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
