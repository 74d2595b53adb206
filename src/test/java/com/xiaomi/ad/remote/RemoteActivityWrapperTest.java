/*
 * Checks that RemoteActivityWrapper forwards lifecycle calls to a remote activity through a given
 * class loader, hands it the proxy and returns its results. It also checks that a null activity or
 * a null loader is rejected with IllegalArgumentException.
 */
package com.xiaomi.ad.remote;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityWrapperTest {
    @Test
    public void forwardsLifecycleToTheRemoteActivity() throws Exception {
        RemoteActivity remote = new RemoteActivity();
        RemoteActivityWrapper wrapper = new RemoteActivityWrapper(remote, RemoteActivity.class.getClassLoader());
        Activity proxy = new Activity();
        Bundle bundle = new Bundle();

        wrapper.setActivity(proxy);
        wrapper.onCreate(bundle);
        // setActivity ends in the remote's setProxy, and onCreate passes the same Bundle instance
        // through.
        assertSame(proxy, remote.proxy);
        assertSame(bundle, remote.created);
        // The boolean comes back from the remote: true for KEYCODE_BACK. RemoteActivity never
        // reads the null event.
        assertTrue(wrapper.onKeyUp(KeyEvent.KEYCODE_BACK, null));

        assertThrows(IllegalArgumentException.class, () -> new RemoteActivityWrapper(null, getClass().getClassLoader()));
        assertThrows(IllegalArgumentException.class, () -> new RemoteActivityWrapper(remote, null));
    }
}

/** A plugin activity as the remote side declares it: its lifecycle methods are public. */
class RemoteActivity extends Activity {
    Activity proxy;
    Bundle created;

    /**
     * The target of the wrapper's setActivity. It only stores the proxy for the test to check.
     */
    public void setProxy(Activity activity) {
        proxy = activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        created = bundle;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
