/*
 * Tests LuaWebPicker's static bridge between a WebView file chooser and an activity result.
 * openFileChooser finds an Activity, even through a ContextWrapper, and starts a picker for result
 * with request code 3841. onActivityResult then delivers the picked Uris to the pending callback
 * once. Each delivered array, including null, is collected in answers.
 */
package com.mirono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LuaWebPickerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;
    private final Uri a = Uri.parse("content://files/a");
    private final Uri b = Uri.parse("content://files/b");

    /** What a WebView hands in for a page's {@code <input type=file multiple accept=image/*>}. */
    private final WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };

    @Test
    public void pickedFileReachesPage() {
        // Passing a ContextWrapper shows the Activity is reached by unwrapping the context.
        LuaWebPicker.openFileChooser(new ContextWrapper(activity), callback, multiple);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3841, started.requestCode);
        assertEquals("image/*", started.intent.getType());
        // MODE_OPEN_MULTIPLE is turned into EXTRA_ALLOW_MULTIPLE on the intent taken from
        // createIntent.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        assertTrue(LuaWebPicker.onActivityResult(3841, Activity.RESULT_OK, new Intent().setData(a)));
        assertArrayEquals(new Uri[]{a}, answers.get(0));
    }

    @Test
    public void resultRules() {
        // An application context has no Activity to start from, so the callback gets null at once
        // and nothing is launched.
        LuaWebPicker.openFileChooser(RuntimeEnvironment.getApplication(), callback, null);
        assertNull(answers.remove(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        LuaWebPicker.openFileChooser(activity, callback, null);
        // With no params, a default GET_CONTENT intent that allows a single pick is started.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertFalse(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A different request code returns false and leaves the callback pending.
        assertFalse(LuaWebPicker.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(a)));
        Intent two = new Intent();
        two.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(a)));
        two.getClipData().addItem(new ClipData.Item(b));
        // ClipData items take the place of the single data Uri, giving both a and b in order.
        assertTrue(LuaWebPicker.onActivityResult(3841, Activity.RESULT_OK, two));
        // The callback was already answered, so this result returns true yet adds nothing, as the
        // size check below shows.
        assertTrue(LuaWebPicker.onActivityResult(3841, Activity.RESULT_OK, new Intent().setData(a)));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        LuaWebPicker.openFileChooser(activity, callback, null);
        // A cancelled result with no intent still answers the callback, with null.
        assertTrue(LuaWebPicker.onActivityResult(3841, Activity.RESULT_CANCELED, null));
        assertNull(answers.get(1));
    }
}
