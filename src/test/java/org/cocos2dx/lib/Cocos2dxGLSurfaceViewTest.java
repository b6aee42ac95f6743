/*
 * Drives the input panel that sits over the game view through the static open and close calls on
 * Cocos2dxGLSurfaceView, then reads what reached the engine through Game. The panel is the second
 * child of the activity content view and holds the text field and an OK button. Confirming with
 * the button, or with back before the input method sees it, must hand the text to the engine and
 * return focus to the GL view. A second test checks that volume keys pressed in the field step the
 * music stream.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bridevan.v360.Game;
import com.bridevan.v360.KingIII_360;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text input through the panel over the game. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxGLSurfaceViewTest {
    @Test
    public void typedTextReachesTheEngineOnOkAndOnBack() {
        KingIII_360 game = Game.launch();
        // Closing before opening makes the test start from a closed panel, whatever state launch
        // left behind.
        Cocos2dxGLSurfaceView.closeIMEKeyboard();
        Cocos2dxGLSurfaceView.openIMEKeyboard();
        ViewGroup content = game.findViewById(android.R.id.content);
        Cocos2dxEditView panel = (Cocos2dxEditView) content.getChildAt(1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Button ok = (Button) panel.getChildAt(1);
        assertEquals("确定", ok.getText().toString());

        EditText field = panel.getEditText();
        field.setText("hello");
        ok.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(Cocos2dxActivity.getGLView().hasFocus());
        Game.await("nativeInsertText hello");

        Cocos2dxGLSurfaceView.openIMEKeyboard();
        // Reopening must reuse the panel rather than add another view, so the content view still
        // has exactly two children.
        assertEquals(2, content.getChildCount());
        assertTrue(field.hasFocus());
        field.setText("你好");
        // Back goes through onKeyPreIme, which sees the key before the input method; it must both
        // send the text and hide the panel.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Game.await("nativeInsertText 你好");
        assertFalse(panel.getVisibility() == View.VISIBLE);
        // A close and open cycle after back must still leave a panel whose OK button sends text.
        Cocos2dxGLSurfaceView.closeIMEKeyboard();
        Cocos2dxGLSurfaceView.openIMEKeyboard();
        field.setText("!");
        ok.performClick();
        Game.await("nativeInsertText !");
        // Three texts were sent, so four entries are expected: the three insertions plus the one
        // entry the log already holds after launch.
        assertEquals(4, Game.engine().size());
    }

    @Test
    public void volumeKeysInTheFieldChangeTheMusicVolume() {
        KingIII_360 game = Game.launch();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Cocos2dxGLSurfaceView.openIMEKeyboard();
        ViewGroup content = game.findViewById(android.R.id.content);
        EditText field = ((Cocos2dxEditView) content.getChildAt(1)).getEditText();

        // Volume starts at 5; one up gives 6, then two downs give 4, one step per key press.
        field.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        field.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        field.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A key release other than back is not consumed before the input method, so the call
        // returns false.
        assertFalse(field.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }
}
