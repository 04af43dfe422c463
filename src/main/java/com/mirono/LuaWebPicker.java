/*
 * Lets a WebView page pick files through an external picker. openFileChooser finds the Activity
 * behind the given context, stores the WebView callback in one static slot and starts a picker
 * with request code 3841. The host Activity must pass its results to onActivityResult, which turns
 * the returned intent into a URI array and answers the callback once. When no Activity is found or
 * no picker app exists, the callback is answered with null at once.
 */
package com.mirono;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * WebView 的文件选择桥。
 * <p>
 * 页面调用文件选择器时，从给定上下文找到所在的 Activity，发出文件选择 Intent
 * （默认 {@link Intent#ACTION_GET_CONTENT}），
 * 并在该 Activity 的 {@code onActivityResult} 中把 URI 回填给 callback。
 */
public class LuaWebPicker {

    /**
     * Holds one chooser at a time; a new openFileChooser overwrites it.
     */
    private static ValueCallback pendingCallback;

    public static void openFileChooser(Context context, ValueCallback callback,
            WebChromeClient.FileChooserParams params) {
        pendingCallback = callback;
        Activity activity = findActivity(context);
        if (activity == null) {
            cancelPending();
            return;
        }
        // Intent built by WebView from the page's accept types; if that fails or params is null,
        // any type is offered through GET_CONTENT.
        Intent intent = null;
        try {
            if (params != null) {
                intent = params.createIntent();
            }
        } catch (Exception e) {
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
        }
        // Applied to either intent, so only openable content is offered and read access is
        // requested for the returned URIs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Multiple selection only when the page asked for MODE_OPEN_MULTIPLE; false is put
        // explicitly otherwise.
        boolean allowMulti =
                params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMulti);
        try {
            // 3841 must match the code checked in onActivityResult.
            activity.startActivityForResult(intent, 3841);
        } catch (ActivityNotFoundException e) {
            cancelPending();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext; returns null on reaching a context
     * that is neither a wrapper nor an Activity.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * 在 Activity.onActivityResult 中调用。处理文件选择的请求码（3841）并把结果喂回 callback。
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the caller can handle them; this code returns true
        // even with nothing pending, marking it consumed.
        if (requestCode != 3841) {
            return false;
        }
        ValueCallback cb = pendingCallback;
        if (cb == null) {
            return true;
        }
        // Cleared before the callback runs, so a repeated result for the same code finds nothing
        // pending.
        pendingCallback = null;
        Uri[] uris = null;
        Uri single = null;
        if (data != null) {
            single = data.getData();
            ClipData cd = data.getClipData();
            // ClipData with several items wins over the single URI, which then holds only the
            // first of them. Cancel or empty data gives null.
            if (single != null && (cd == null || cd.getItemCount() < 2)) {
                uris = new Uri[]{single};
            } else if (cd != null) {
                int n = cd.getItemCount();
                if (n > 0) {
                    uris = new Uri[n];
                    for (int i = 0; i < n; i++) {
                        uris[i] = cd.getItemAt(i).getUri();
                    }
                }
            }
        }
        // If passing the array fails, the single URI is tried instead, which suits callbacks
        // expecting one Uri; a failure there is dropped.
        try {
            cb.onReceiveValue(uris);
        } catch (Exception e) {
            try { cb.onReceiveValue(single); } catch (Exception ignored) {}
        }
        return true;
    }

    /**
     * Answers the pending callback with null and clears the slot.
     */
    private static void cancelPending() {
        ValueCallback cb = pendingCallback;
        if (cb != null) {
            cb.onReceiveValue(null);
        }
        pendingCallback = null;
    }
}
