/*
 * Tests LuaHeadset by calling its MediaSession's binder stub directly, as the system would, then
 * idling the main looper so posted callbacks run. Listener records each call as name=code, and
 * release() after every test frees the session. Private fields are read by reflection to reach the
 * session and its stub. Tests cover key mapping, the start, stop and release lifecycle, playback
 * state shown to the system, the silent keep-alive track, audio focus and output device queries.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Keys reach LuaHeadset the way the system sends them: through its session's binder stub. */
@RunWith(RobolectricTestRunner.class)
public class LuaHeadsetTest {

    /**
     * JUnit creates a new instance per test, so each test gets a fresh headset and an empty heard
     * list.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private final LuaHeadset headset = new LuaHeadset(context);
    private final List<String> heard = new ArrayList<>();

    public class Listener {
        /**
         * Stores the first two arguments, which the tests show to be the event name and the key
         * code.
         */
        public void call(Object... args) { heard.add(args[0] + "=" + args[1]); }
    }

    @After
    public void release() {
        headset.release();
    }

    private MediaSession session() {
        // Reads LuaHeadset's private session by reflection; after release() and a fresh start()
        // this returns a different object.
        return ReflectionHelpers.getField(headset, "mSession");
    }

    private MediaSession.CallbackStub stub() {
        // The callback stub is the binder-facing object the system calls, so going through it
        // covers LuaHeadset's whole callback path.
        return ReflectionHelpers.getField(session(), "mCbStub");
    }

    private void press(int action, int code) {
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        // Arguments are package name, pid, uid, the intent, a sequence number and no result
        // receiver.
        stub().onMediaButton("pkg", 1, 1, i, 0, null);
        // Session callbacks are posted to the main looper, so without this idle the listener would
        // not have run yet when the assertions check it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaKeysReachListener() {
        headset.setListener(new Listener());
        assertTrue(headset.start());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(Arrays.asList("next=87"), heard);
        assertEquals("next", headset.getLastEvent());
        assertEquals(87, headset.getLastKeyCode());
    }

    /**
     * A transport-control call reaches the listener as previous=88. A key release of HEADSETHOOK
     * is ignored. MEDIA_RECORD has no event name, so it is recorded as "key:130" without calling
     * the listener. The callback hit count stays 0 through the first two inputs and becomes 1 only
     * with the pressed MEDIA_RECORD.
     */
    @Test
    public void keyRules() {
        headset.setListener(new Listener());
        headset.start();
        stub().onPrevious("pkg", 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(0, headset.getCallbackHits());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_RECORD);
        assertEquals(Arrays.asList("previous=88"), heard);
        assertEquals("key:130", headset.getLastEvent());
        assertEquals(130, headset.getLastRawKey());
        assertEquals(1, headset.getCallbackHits());

        int[] calls = {0};
        // A listener whose call() takes no arguments is still invoked, and the event is still
        // recorded as "hook".
        headset.setListener(new Object() {
            public void call() { calls[0]++; }
        });
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(1, calls[0]);
        assertEquals("hook", headset.getLastEvent());
    }

    /**
     * start() turns on the session, focus and keep-alive, and a second start turns keep-alive back
     * on. stop() turns all three off but keeps the same session, which a later start()
     * reactivates. release() discards the session and the listener, so the next start() makes a
     * new session. A key then updates the last event but reaches no listener.
     */
    @Test
    public void startStopRelease() {
        headset.setListener(new Listener());
        assertTrue(headset.start());
        assertTrue(headset.isRunning() && headset.hasAudioFocus() && headset.isKeepAlive());
        MediaSession first = session();
        headset.setKeepAlive(false);
        headset.start();
        assertTrue(headset.isKeepAlive());

        headset.stop();
        assertFalse(headset.isRunning() || headset.hasAudioFocus() || headset.isKeepAlive());
        assertFalse(first.isActive());
        headset.start();
        assertTrue(first.isActive());

        headset.release();
        assertFalse(headset.isRunning() || headset.hasAudioFocus() || headset.isKeepAlive());
        headset.start();
        assertNotSame(first, session());
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(heard.isEmpty());
        assertEquals("play", headset.getLastEvent());
    }

    @Test
    public void playStateIsShownToSystem() {
        headset.setPlayState(LuaHeadset.STATE_PAUSED);
        headset.start();
        assertEquals(LuaHeadset.STATE_PAUSED, headset.getPlayState());
        PlaybackState[] shown = new PlaybackState[1];
        // The session's ISession binder is wrapped in a proxy that records the PlaybackState
        // passed to setPlaybackState and then forwards every call to the real binder.
        Object binder = ReflectionHelpers.getField(session(), "mBinder");
        ReflectionHelpers.setField(session(), "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[]{ISession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPlaybackState")) shown[0] = (PlaybackState) args[0];
                    return method.invoke(binder, args);
                }));
        headset.setPlayState(LuaHeadset.STATE_PLAYING);
        assertEquals(PlaybackState.STATE_PLAYING, shown[0].getState());
        // For 9, getPlayState returns the value as given, while the system is shown STATE_STOPPED.
        headset.setPlayState(9);
        assertEquals(9, headset.getPlayState());
        assertEquals(PlaybackState.STATE_STOPPED, shown[0].getState());
    }

    @Test
    public void silentKeepAlive() {
        // -1 means no keep-alive track exists; turning keep-alive on leaves a playing track, and
        // turning it off removes it again.
        assertEquals(-1, headset.getAudioTrackState());
        assertTrue(headset.setKeepAlive(true));
        assertTrue(headset.isKeepAlive());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, headset.getAudioTrackState());
        assertFalse(headset.setKeepAlive(false));
        assertEquals(-1, headset.getAudioTrackState());
    }

    @Test
    public void audioFocus() {
        assertTrue(headset.requestAudioFocus());
        assertTrue(headset.hasAudioFocus());
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, headset.getAudioFocusResult());
        headset.abandonAudioFocus();
        assertFalse(headset.hasAudioFocus());
        // After abandoning focus, the stored result goes back to Integer.MIN_VALUE, which stands
        // for no request.
        assertEquals(Integer.MIN_VALUE, headset.getAudioFocusResult());

        // Makes the next focus request fail, so both the false return and the stored failure code
        // can be checked.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(headset.requestAudioFocus());
        assertFalse(headset.hasAudioFocus());
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, headset.getAudioFocusResult());
    }

    @Test
    public void outputQueries() {
        shadowOf(audio).setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                device(AudioDeviceInfo.TYPE_WIRED_HEADSET), device(AudioDeviceInfo.TYPE_HDMI)));
        // Known types get short names, and any other type is written as "type:" plus its number,
        // joined with commas.
        assertEquals("speaker,wired_headset,type:" + AudioDeviceInfo.TYPE_HDMI, headset.getOutputDevices());
        assertFalse(headset.isWiredHeadsetOn() || headset.isMusicActive());
        audio.setWiredHeadsetOn(true);
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(headset.isWiredHeadsetOn() && headset.isMusicActive());
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
