/*
 * Declares the activity callbacks that a proxy activity hands on, one for one, to an activity held
 * behind it. setActivity gives that activity its proxy, and RemoteActivityWrapperTest calls it
 * before onCreate. Every method may throw, so callers must handle failures from the far side.
 */
package com.xiaomi.ad.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The lifecycle calls that a proxy activity forwards to the remote (plugin) activity.
 */
public interface ActivityLifecycle {
    /**
     * In RemoteActivityWrapperTest this call ends in the remote activity's public setProxy.
     */
    void setActivity(Activity proxy) throws Exception;

    void finish() throws Exception;

    void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception;

    void onBackPressed() throws Exception;

    void onCreate(Bundle bundle) throws Exception;

    void onDestroy() throws Exception;

    /**
     * Returns the remote activity's own result, so whether the event was consumed is decided on
     * the far side.
     */
    boolean onKeyUp(int keyCode, KeyEvent keyEvent) throws Exception;

    void onNewIntent(Intent intent) throws Exception;

    void onPause() throws Exception;

    void onRestart() throws Exception;

    void onRestoreInstanceState(Bundle bundle) throws Exception;

    void onResume() throws Exception;

    void onSaveInstanceState(Bundle bundle) throws Exception;

    void onStart() throws Exception;

    void onStop() throws Exception;

    boolean onTouchEvent(MotionEvent motionEvent) throws Exception;

    void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) throws Exception;

    void onWindowFocusChanged(boolean hasFocus) throws Exception;
}
