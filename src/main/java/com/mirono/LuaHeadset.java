/*
 * Turns media-button presses from headsets and remote controls into named events for a script
 * listener. A MediaSession callback records the last event and key code and hands each recognised
 * press to dispatch, which calls the listener's call method by reflection on the main thread.
 * start activates the session, announces a playback state, requests audio focus and starts a
 * keep-alive thread that writes silence to an AudioTrack. stop ends the keep-alive, deactivates
 * the session and gives up focus, and release also drops the session and listener. Focus and
 * keep-alive state live in fields, so a second start or focus request while either is already
 * active returns early.
 */
package com.mirono;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * 耳机/媒体按键服务。
 *
 * <p>通过 {@link MediaSession} 接收媒体按键，并把事件名与键码回调给脚本监听器。</p>
 * <ol>
 *   <li>{@link #setKeepAlive(boolean)} — 静音保活 AudioTrack。</li>
 *   <li>{@link #setPlayState(int)}/{@link #getPlayState()} — 借助 {@link PlaybackState}
 *       通知系统当前播放状态。</li>
 *   <li>{@link #requestAudioFocus()} — 显式索要 / 放弃 AudioFocus。</li>
 *   <li>{@link #isWiredHeadsetOn()} — 查询当前是否插了有线耳机。</li>
 * </ol>
 */
public class LuaHeadset {

    /**
     * Used as the MediaSession tag; the keep-alive thread carries its own name.
     */
    public static final String TAG = "AndLuaX-Headset";

    /**
     * Script-facing play states; applyPlaybackState maps each to the matching PlaybackState
     * constant, and any other value is announced as stopped.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_BUFFERING = 3;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Created on the first start and reused across stop and start; only release clears it, after
     * which the next start builds a new session.
     */
    private MediaSession mSession;
    private AudioManager mAudioManager;
    /**
     * Typed as Object so it can hold the AudioFocusRequest used from API 26 on; it stays null on
     * older releases, where abandoning uses the listener-less call.
     */
    private Object mFocusRequest;
    private boolean mFocusHeld = false;
    /**
     * Integer.MIN_VALUE marks no recorded request; otherwise it holds the code returned by
     * AudioManager.requestAudioFocus.
     */
    private int mFocusResult = Integer.MIN_VALUE;
    /**
     * Any object with a public call method; invoke tries call(Object[]), then call(Object), then
     * call().
     */
    private Object mListener;
    private boolean mRunning = false;
    /**
     * Diagnostic state read by the getters below: the last dispatched or unrecognised event, its
     * key code, the count of key-down media button intents and the raw code of the last one.
     */
    private String mLastEvent = "";
    private int mLastKeyCode = 0;
    private int mPlayState = STATE_STOPPED;
    private int mCbHits = 0;
    private int mLastRawKey = 0;

    /**
     * Silent track fed by the keep-alive thread, which re-reads this field on every pass and exits
     * when it is null.
     */
    private AudioTrack mKeepAlive;
    /**
     * volatile because the keep-alive thread polls it in its loop while start and stop change it
     * from the caller's thread.
     */
    private volatile boolean mKeepAliveRunning = false;
    private Thread mKeepAliveThread;

    /**
     * Each transport callback is forwarded under a fixed event name with the matching media key
     * code, so the listener sees the same names as for raw keys.
     */
    private final MediaSession.Callback mCallback = new MediaSession.Callback() {
        @Override public void onPlay() { dispatch("play", KeyEvent.KEYCODE_MEDIA_PLAY); }
        @Override public void onPause() { dispatch("pause", KeyEvent.KEYCODE_MEDIA_PAUSE); }
        @Override public void onStop() { dispatch("stop", KeyEvent.KEYCODE_MEDIA_STOP); }
        @Override public void onSkipToNext() { dispatch("next", KeyEvent.KEYCODE_MEDIA_NEXT); }
        @Override public void onSkipToPrevious() { dispatch("previous", KeyEvent.KEYCODE_MEDIA_PREVIOUS); }
        @Override public void onFastForward() { dispatch("fast_forward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); }
        @Override public void onRewind() { dispatch("rewind", KeyEvent.KEYCODE_MEDIA_REWIND); }
        // Only key-down events are handled, so a single press is not reported a second time by its
        // up event. A recognised key is dispatched and true is returned without calling super, so
        // the default handling, which maps keys onto onPlay, onPause and the other callbacks
        // above, does not report the same press again.
        @Override public boolean onMediaButtonEvent(Intent intent) {
            if (intent != null) {
                try {
                    KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (k != null && k.getAction() == KeyEvent.ACTION_DOWN) {
                        mCbHits++;
                        mLastRawKey = k.getKeyCode();
                        String name = keyName(k.getKeyCode());
                        if (name != null) {
                            dispatch(name, k.getKeyCode());
                            return true;
                        }
                        // An unrecognised key is only recorded as key:<code> and is then left to
                        // the default handling below.
                        mLastEvent = "key:" + k.getKeyCode();
                        mLastKeyCode = k.getKeyCode();
                    }
                } catch (Throwable t) {
                    // Errors reading the intent are recorded as raw_err:<class name>, e.g.
                    // raw_err:ClassCastException, and also fall through to the default handling.
                    mLastEvent = "raw_err:" + t.getClass().getSimpleName();
                    t.printStackTrace();
                }
            }
            // Default handling for up events and unrecognised keys; a failure there is reported as
            // not handled.
            try { return super.onMediaButtonEvent(intent); }
            catch (Throwable t) { return false; }
        }
    };

    public LuaHeadset(Context ctx) {
        mContext = ctx;
        // Handler on the main looper: session callbacks are delivered on it and dispatch posts
        // listener calls to it.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * May be set before or after start; dispatch reads the field once per event, so a change
     * affects only later events.
     */
    public void setListener(Object listener) {
        mListener = listener;
    }

    /**
     * When already running, only the keep-alive is restarted (setKeepAlive(false) may have stopped
     * it) and the session, play state and focus are left as they are. Any failure returns false
     * with mRunning false.
     */
    public boolean start() {
        if (mRunning) {
            startKeepAlive();
            return true;
        }
        try {
            if (mSession == null) {
                mSession = new MediaSession(mContext, TAG);
                // Tries the overload that delivers callbacks on the main-thread handler, and falls
                // back to the one that uses the calling thread's looper.
                try { mSession.setCallback(mCallback, mHandler); }
                catch (Throwable t) { mSession.setCallback(mCallback); }
                mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            }
            mSession.setActive(true);
            // A stored state of stopped is announced as playing, while a state chosen earlier with
            // setPlayState is kept; e.g. mPlayState 0 is passed on as 1, and getPlayState then
            // returns 1.
            applyPlaybackState(mPlayState == STATE_STOPPED ? STATE_PLAYING : mPlayState);
            // A focus failure does not fail start; its outcome is readable through hasAudioFocus
            // and getAudioFocusResult.
            requestFocusInternal();
            startKeepAlive();
            mRunning = true;
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            mRunning = false;
            return false;
        }
    }

    /**
     * Keeps mSession, so a later start only reactivates it, and mPlayState keeps its value. Each
     * step is guarded, so a failure in one still lets the rest run.
     */
    public void stop() {
        stopKeepAlive();
        try {
            if (mSession != null) {
                mSession.setActive(false);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        abandonFocusInternal();
        mRunning = false;
    }

    /**
     * Calls stop first, then releases the session and drops both it and the listener, so a later
     * start creates a new session and setListener must be called again for events to reach a
     * script.
     */
    public void release() {
        stop();
        try {
            if (mSession != null) mSession.release();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        mSession = null;
        mListener = null;
    }

    public boolean isRunning() { return mRunning; }
    public String getLastEvent() { return mLastEvent; }
    public int getLastKeyCode() { return mLastKeyCode; }
    public int getCallbackHits() { return mCbHits; }
    public int getLastRawKey() { return mLastRawKey; }

    /**
     * 获取当前播放状态：{@link #STATE_STOPPED} / {@link #STATE_PLAYING} /
     * {@link #STATE_PAUSED} / {@link #STATE_BUFFERING}。
     */
    public int getPlayState() { return mPlayState; }

    /**
     * 主动设置播放状态，让系统媒体会话显示对应状态（借助 {@link PlaybackState}）。
     */
    public void setPlayState(int state) { applyPlaybackState(state); }

    /** 当前是否处于静音保活状态。 */
    public boolean isKeepAlive() { return mKeepAliveRunning; }

    /**
     * 返回静音保活 {@link AudioTrack} 的当前状态
     * （{@link AudioTrack#PLAYSTATE_STOPPED} / {@link AudioTrack#PLAYSTATE_PLAYING} 等），
     * 没有启动则 -1，查询异常则 -2。
     */
    public int getAudioTrackState() {
        try {
            // Read once into a local so the null check and the call use the same track.
            AudioTrack t = mKeepAlive;
            if (t == null) return -1;
            return t.getPlayState();
        } catch (Throwable t) {
            return -2;
        }
    }

    /**
     * 启用 / 关闭静音保活：持续播放一段静音缓冲，使音频通道保持"忙"状态。
     *
     * <p>启动后，AudioTrack 会以静音循环写 PCM 数据。
     *   停止时调用 {@link AudioTrack#stop()} + {@link AudioTrack#release()}。</p>
     *
     * @param on 是否启用
     * @return 保活当前是否在运行（{@code true}=启动成功或已启动，
     *         {@code false}=已关闭 / 创建失败）
     */
    public boolean setKeepAlive(boolean on) {
        if (on) {
            startKeepAlive();
        } else {
            stopKeepAlive();
        }
        // Reports the actual flag, so a keep-alive that failed to start returns false.
        return mKeepAliveRunning;
    }

    /**
     * 启动保活线程：创建 AudioTrack 并在后台线程中循环写入静音数据。
     */
    private void startKeepAlive() {
        // Already running means nothing to do, so a repeated start or setKeepAlive(true) creates
        // no second track or thread.
        if (mKeepAliveRunning) return;
        try {
            // The buffer is the platform minimum for 8 kHz mono 16-bit PCM but at least 4096
            // bytes; e.g. a minimum of 1280 gives 4096, and a negative error code also ends up as
            // 4096.
            int bufSize = AudioTrack.getMinBufferSize(
                    8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufSize <= 0) bufSize = 4096;
            bufSize = Math.max(bufSize, 4096);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat fmt = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(8000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            // Stream mode, so the track plays only what the thread keeps writing.
            mKeepAlive = new AudioTrack(attrs, fmt, bufSize,
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            mKeepAlive.play();
            // The flag is set before the thread starts, since the loop exits at once when it reads
            // false.
            mKeepAliveRunning = true;
            // Zeroed 16-bit samples are silence; the whole array is written on each pass.
            final byte[] silence = new byte[bufSize];
            mKeepAliveThread = new Thread(new Runnable() {
                @Override public void run() {
                    // In stream mode write blocks until the track has room, which paces this loop
                    // to the playback rate instead of spinning.
                    while (mKeepAliveRunning) {
                        try {
                            AudioTrack t = mKeepAlive;
                            if (t == null) break;
                            t.write(silence, 0, silence.length);
                        } catch (Throwable ignored) {
                            // 写入失败时短暂休眠避免空转，恢复后继续
                            try { Thread.sleep(200); } catch (Throwable ignored2) {}
                        }
                    }
                }
            }, "AndLuaX-headset-keepalive");
            // Daemon, so this thread does not keep the VM from exiting.
            mKeepAliveThread.setDaemon(true);
            mKeepAliveThread.start();
        } catch (Throwable t) {
            // Any failure undoes the partial setup: the flag is cleared and a track that was
            // already created is released and dropped.
            t.printStackTrace();
            mKeepAliveRunning = false;
            if (mKeepAlive != null) try { mKeepAlive.release(); } catch (Throwable ignored) {}
            mKeepAlive = null;
        }
    }

    private void stopKeepAlive() {
        // The flag is cleared first so the writer loop ends on its next check; stop and flush are
        // each guarded so release still runs if either throws.
        mKeepAliveRunning = false;
        try {
            AudioTrack t = mKeepAlive;
            if (t != null) {
                try { t.stop(); } catch (Throwable ignored) {}
                try { t.flush(); } catch (Throwable ignored) {}
                t.release();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Cleared even if release failed, so the next start builds a fresh track and thread.
        mKeepAlive = null;
        mKeepAliveThread = null;
    }

    /**
     * Stores the script state even before any session exists, so start announces it later. All
     * eight transport actions are advertised in every state, at unknown position and normal speed.
     */
    private void applyPlaybackState(int state) {
        mPlayState = state;
        try {
            if (mSession != null) {
                int s;
                switch (state) {
                    case STATE_PAUSED:    s = PlaybackState.STATE_PAUSED; break;
                    case STATE_BUFFERING: s = PlaybackState.STATE_BUFFERING; break;
                    case STATE_PLAYING:   s = PlaybackState.STATE_PLAYING; break;
                    default:              s = PlaybackState.STATE_STOPPED; break;
                }
                PlaybackState.Builder b = new PlaybackState.Builder();
                b.setState(s, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
                b.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND);
                mSession.setPlaybackState(b.build());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 显式向系统索要 AudioFocus（持 {@link AudioManager#AUDIOFOCUS_GAIN}）。
     * Android 8.0+ 使用 {@link AudioFocusRequest} + {@link AudioAttributes}；
     * 低版本回退到传统 {@link AudioManager#requestAudioFocus(AudioManager.OnAudioFocusChangeListener, int, int)}。
     *
     * <p>调用前会清除已持有标记，因此每次都会重新向系统索要。</p>
     *
     * @return {@code true}=索要成功，{@code false}=失败
     */
    public boolean requestAudioFocus() {
        mFocusHeld = false;
        return requestFocusInternal();
    }

    /** 释放 AudioFocus。重复调用幂等。 */
    public void abandonAudioFocus() {
        abandonFocusInternal();
    }

    /** 当前是否持有 AudioFocus。 */
    public boolean hasAudioFocus() { return mFocusHeld; }

    /** 上次索要 AudioFocus 的结果码（未索要或已释放时为 {@link Integer#MIN_VALUE}）；调试辅助。 */
    public int getAudioFocusResult() { return mFocusResult; }

    /**
     * The AudioManager is fetched once and cached. While mFocusHeld is true this returns true
     * without asking again, which is why requestAudioFocus clears the flag first. From API 26 the
     * request object is kept in mFocusRequest, because the same object is passed to
     * abandonAudioFocusRequest.
     */
    private boolean requestFocusInternal() {
        try {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) mContext
                        .getSystemService(Context.AUDIO_SERVICE);
            }
            if (mAudioManager == null) return false;
            if (mFocusHeld) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFocusRequest req = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setWillPauseWhenDucked(false)
                        .build();
                mFocusRequest = req;
                mFocusResult = mAudioManager.requestAudioFocus(req);
            } else {
                // No focus-change listener is registered on either path, so mFocusHeld is not
                // cleared when the system later takes focus away; it changes only here or on
                // abandon.
                @SuppressWarnings("deprecation")
                int r = mAudioManager.requestAudioFocus(null,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                mFocusResult = r;
            }
            // Only AUDIOFOCUS_REQUEST_GRANTED counts as held; a failed or delayed result leaves
            // the flag false, with the code kept in mFocusResult.
            mFocusHeld = (mFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            return mFocusHeld;
        } catch (Throwable t) {
            t.printStackTrace();
            mFocusHeld = false;
            mFocusResult = Integer.MIN_VALUE;
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonFocusInternal() {
        try {
            // Returns early when focus is not held, leaving mFocusResult as it was, so a failed
            // request's code stays readable.
            if (!mFocusHeld || mAudioManager == null) return;
            // Uses the stored request object on API 26+, and otherwise the listener-less call,
            // matching how focus was requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mFocusRequest instanceof AudioFocusRequest) {
                mAudioManager.abandonAudioFocusRequest((AudioFocusRequest) mFocusRequest);
            } else {
                mAudioManager.abandonAudioFocus(null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // State is reset even when the system call threw.
        mFocusHeld = false;
        mFocusRequest = null;
        mFocusResult = Integer.MIN_VALUE;
    }

    /**
     * 当前是否插了有线耳机（基于 {@link AudioManager#isWiredHeadsetOn()}）。
     *
     * @return {@code true}=有线耳机当前已插入
     */
    public boolean isWiredHeadsetOn() {
        try {
            // Looks up the AudioManager on each call instead of using the cached one, so it works
            // before start.
            AudioManager am = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            @SuppressWarnings("deprecation")
            boolean on = am.isWiredHeadsetOn();
            return on;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 当前是否有音频在播放（基于 {@link AudioManager#isMusicActive()}）。
     */
    public boolean isMusicActive() {
        try {
            AudioManager am = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            return am.isMusicActive();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 返回当前输出设备类型列表（逗号分隔）。仅 Android 6.0+ 生效；
     * 低版本或异常时返回空串。
     */
    public String getOutputDevices() {
        try {
            // getDevices needs API 23; earlier releases and any error give an empty string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
            AudioManager am = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "";
            AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            StringBuilder sb = new StringBuilder();
            // Types are joined in the order getDevices returns, with a comma only between entries;
            // e.g. a built-in speaker plus A2DP gives speaker,bt_a2dp, and an unlisted type
            // appears as type:<number>.
            for (int i = 0; i < devs.length; i++) {
                int t = devs[i].getType();
                String s;
                switch (t) {
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: s = "speaker"; break;
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: s = "earpiece"; break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET: s = "wired_headset"; break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: s = "wired_phones"; break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: s = "bt_a2dp"; break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: s = "bt_sco"; break;
                    case AudioDeviceInfo.TYPE_USB_HEADSET: s = "usb_headset"; break;
                    default: s = "type:" + t;
                }
                if (sb.length() > 0) sb.append(",");
                sb.append(s);
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Every name keyName can return, which also covers each name the transport callbacks send; the
     * key: and raw_err: values seen in getLastEvent are never dispatched.
     */
    public String[] events() {
        return new String[]{
                "play_pause", "hook", "play", "pause", "stop", "next", "previous", "fast_forward", "rewind"
        };
    }

    /**
     * Returns null for any other key, which onMediaButtonEvent then leaves to the default
     * handling.
     */
    private String keyName(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK: return "hook";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "play_pause";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "previous";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "fast_forward";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "rewind";
            default: return null;
        }
    }

    /**
     * Records the event even with no listener, so getLastEvent reflects presses made before
     * setListener. The listener is read once, so a later release cannot change which object a
     * posted call reaches. On the main thread it runs at once; otherwise it is posted to the main
     * handler, and if posting throws it runs inline.
     */
    private void dispatch(final String ev, final int kc) {
        mLastEvent = ev;
        mLastKeyCode = kc;
        final Object l = mListener;
        if (l == null) return;
        Runnable r = new Runnable() {
            @Override public void run() {
                invoke(l, ev, kc);
            }
        };
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                mHandler.post(r);
            }
        } catch (Throwable t) {
            r.run();
        }
    }

    private void invoke(Object l, String ev, int kc) {
        // The listener gets the event name and key code, e.g. {"next", KEYCODE_MEDIA_NEXT}: first
        // as call(Object[]) arguments, then as one array argument to call(Object), then call()
        // with none. Any failure moves on to the next form; only a failure of the last is printed.
        Object[] args = new Object[]{ev, kc};
        try {
            Method m = l.getClass().getMethod("call", Object[].class);
            m.invoke(l, new Object[]{args});
            return;
        } catch (Throwable ignored) {}
        try {
            Method m = l.getClass().getMethod("call", Object.class);
            m.invoke(l, new Object[]{args});
            return;
        } catch (Throwable ignored) {}
        try {
            Method m = l.getClass().getMethod("call");
            m.invoke(l);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
