/*
 * Adapts an activity from another class loader to ActivityLifecycle by relaying each lifecycle
 * callback through reflection. Every call resolves the activity's class by canonical name through
 * the stored loader, looks up a public method by name and exact parameter types, and invokes it on
 * the wrapped activity. Nothing is cached, so the lookup is repeated at every callback. Exceptions
 * are not caught: lookup failures reach the caller as they are, and an exception thrown by the
 * target method arrives wrapped in InvocationTargetException.
 */
package com.xiaomi.ad.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class RemoteActivityWrapper implements ActivityLifecycle {
    private static final String TAG = "RemoteActivityWrapper";
    /**
     * Target of every reflective call.
     */
    private Activity activity;
    /**
     * Resolves the activity's class at each call.
     */
    private ClassLoader classLoader;

    /**
     * Rejects a null activity or loader before any field is set.
     */
    public RemoteActivityWrapper(Activity remoteActivity, ClassLoader loader) throws IllegalArgumentException {
        if ((remoteActivity == null) || (loader == null)) {
            throw new IllegalArgumentException("Find argument is null");
        }
        activity = remoteActivity;
        classLoader = loader;
    }

    @Override
    public void setActivity(Activity proxy) throws Exception {
        // Hands the hosting activity to the remote activity's setProxy, so the remote code gets a
        // reference to the host.
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("setProxy", new Class[]{Activity.class}).invoke(activity, proxy);
    }

    @Override
    public void finish() throws Exception {
        classLoader.loadClass(this.activity.getClass().getCanonicalName()).getMethod("finish", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        // Integer.TYPE means the target must declare primitive int parameters; the values are
        // boxed for invoke and unboxed again.
        classLoader.loadClass(this.activity.getClass().getCanonicalName()).getMethod("onActivityResult", new Class[]{Integer.TYPE, Integer.TYPE, Intent.class}).invoke(activity, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onBackPressed", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public void onCreate(Bundle bundle) throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onCreate", new Class[]{Bundle.class}).invoke(activity, bundle);
    }

    @Override
    public void onDestroy() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onDestroy", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) throws Exception {
        // The result is cast to Boolean and unboxed, so the resolved onKeyUp must return boolean.
        return ((Boolean) classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onKeyUp", new Class[]{Integer.TYPE, KeyEvent.class}).invoke(activity, keyCode, keyEvent)).booleanValue();
    }

    @Override
    public void onNewIntent(Intent intent) throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onNewIntent", new Class[]{Intent.class}).invoke(activity, intent);
    }

    @Override
    public void onPause() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onPause", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public void onRestart() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onRestart", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) throws Exception {
        // The same Bundle is passed through unchanged, as in onCreate and onSaveInstanceState.
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onRestoreInstanceState", new Class[]{Bundle.class}).invoke(activity, bundle);
    }

    @Override
    public void onResume() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onResume", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onSaveInstanceState", new Class[]{Bundle.class}).invoke(activity, bundle);
    }

    @Override
    public void onStart() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onStart", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public void onStop() throws Exception {
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onStop", new Class[0]).invoke(activity, new Object[0]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) throws Exception {
        // Like onKeyUp, the boolean result comes back boxed and is unboxed here.
        return ((Boolean) classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onTouchEvent", new Class[]{MotionEvent.class}).invoke(activity, motionEvent)).booleanValue();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) throws Exception {
        // Matched by the exact WindowManager.LayoutParams type, not a supertype.
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onWindowAttributesChanged", new Class[]{WindowManager.LayoutParams.class}).invoke(activity, layoutParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) throws Exception {
        // Boolean.TYPE selects the primitive boolean overload; hasFocus is boxed for the call.
        classLoader.loadClass(activity.getClass().getCanonicalName()).getMethod("onWindowFocusChanged", new Class[]{Boolean.TYPE}).invoke(activity, hasFocus);
    }
}
