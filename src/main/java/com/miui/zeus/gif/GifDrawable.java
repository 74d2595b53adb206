/*
 * Plays an animated GIF as a Drawable by decoding the file on the shared work handler thread and
 * showing one frame bitmap at a time. Construction builds a GifState, whose constructor posts a
 * ParseTask; that task clears stale cache directories, decodes the file if needed, records the
 * frame count and delays, then shows frame 0. showFrame loads that frame's bitmap, swaps the
 * current and previous drawables, asks for a redraw on the main thread and schedules the next
 * frame after the frame's delay. The chain repeats while running is true and all frames are
 * loaded. draw and the size, opacity, alpha and filter methods go through the current frame
 * drawable, with fallbacks before the first frame exists, and waitUntilReady lets a background
 * thread block on a shared lock until that first frame appears.
 */
package com.miui.zeus.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.GlobalContext;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.android.BitmapUtils;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.concurrent.SafeRunnable;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GifDrawable extends Drawable {
    private static final String TAG = "GifDrawable";

    protected class GifState extends ConstantState {
        private Drawable currentDrawable;
        private Drawable previousDrawable;
        private int[] frameDelays;
        int frameCount;
        /**
         * The decoder is built in a field initializer, which runs before the GifState constructor
         * body, so gifPath must already be assigned when the state is created.
         */
        private GifDecoder decoder = GifDecoder.forPath(GifDrawable.this.gifPath);

        private class ParseTask extends SafeRunnable {
            public ParseTask() {
                super(GifDrawable.TAG, "Parse the gif file[" + GifDrawable.this.gifPath + "] failed.");
            }

            // Removes cached frame directories that are older than the expiry period.
            private void deleteExpiredCache() {
                File[] listFiles = new File(GifDecoder.CACHE_DIR).listFiles();
                if (!CollectionUtils.isEmpty(listFiles)) {
                    for (int i = 0; i < listFiles.length; i++) {
                        File file = listFiles[i];
                        long lastModified = file.lastModified();
                        Logger.debug(GifDrawable.TAG, "modifyTime = " + lastModified);
                        // Only directories older than seven days are removed; plain files in the
                        // cache directory are left alone.
                        if (file != null && file.isDirectory() && TimeUtils.isExpired(lastModified, TimeUtils.ONE_DAY * 7)) {
                            FileUtils.delete(file);
                        }
                    }
                }
            }

            @Override
            protected void execute() throws Exception {
                deleteExpiredCache();
                InputStream inputStream = null;
                try {
                    // When the decoder already reports ready, decoding is skipped and the frame
                    // count and delays are read from it directly. An empty path or a missing file
                    // returns with no frames, so nothing is ever shown and waiters only time out.
                    if (!GifState.this.decoder.isReady()) {
                        if (TextUtils.isEmpty(GifDrawable.this.gifPath)) {
                            return;
                        }
                        File file = new File(GifDrawable.this.gifPath);
                        if (!file.exists()) {
                            return;
                        }
                        inputStream = new FileInputStream(file);
                        // Holding the decoder's monitor keeps any other code that synchronizes on
                        // the same decoder out while it decodes.
                        synchronized (GifState.this.decoder) {
                            GifState.this.decoder.decode(inputStream);
                        }
                    }
                    GifState.this.frameCount = GifState.this.decoder.getFrameCount();
                    GifState.this.frameDelays = GifState.this.decoder.getFrameDelays();
                    // Frame 0 is shown only when there is one delay per frame, so a partial decode
                    // never starts the animation.
                    if (GifState.this.isAllFramesLoaded()) {
                        GifState.this.showFrame(0);
                    }
                } catch (Exception e) {
                    Logger.error(GifDrawable.TAG, "Parse the gif file[" + GifDrawable.this.gifPath + "] by GifDecoder failed.", e);
                } finally {
                    StreamUtils.closeQuietly(inputStream);
                }
            }
        }

        private GifState() {
            // The parse is posted rather than run, so the constructor returns at once and
            // currentDrawable stays null until the work thread shows frame 0.
            GlobalContext.getWorkHandler().post(new ParseTask());
        }

        /**
         * A null rect is compared as an empty rect. For example, frame bounds (0,0,100,80) against
         * drawable bounds (0,0,200,160) give true, so draw resizes the frame.
         */
        private boolean isBoundsChanged(Rect rect) {
            if (rect == null) {
                rect = new Rect();
            }
            return !rect.equals(GifDrawable.this.getBounds());
        }

        private boolean isAllFramesLoaded() {
            // For example, 5 frames with 5 delays passes, but 5 frames with 4 delays fails and
            // stops the frame loop.
            return this.decoder.isReady() && this.frameDelays != null && this.frameDelays.length > 0 && this.frameCount == this.frameDelays.length;
        }

        final void showFrame(final int index) {
            DeviceInfo.checkNotMainThread();
            Bitmap bitmap = BitmapUtils.getBitmap(this.decoder.getFrameFile(index).getAbsolutePath());
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap recycled is the one from two frames back, because the frame just
                // replaced moves into previousDrawable and stays alive one more step. This keeps
                // at most two frame bitmaps held at once.
                if (this.previousDrawable != null && (this.previousDrawable instanceof BitmapDrawable)) {
                    Bitmap previousBitmap = ((BitmapDrawable) this.previousDrawable).getBitmap();
                    if (previousBitmap != null && !previousBitmap.isRecycled()) {
                        previousBitmap.recycle();
                    }
                }
                this.previousDrawable = this.currentDrawable;
                this.currentDrawable = new BitmapDrawable(GlobalContext.getApplicationContext().getResources(), bitmap);
                // The frame gets its intrinsic size here, and draw later stretches it to this
                // drawable's bounds.
                this.currentDrawable.setBounds(0, 0, this.currentDrawable.getIntrinsicWidth(), this.currentDrawable.getIntrinsicHeight());
                // Only the first frame wakes threads blocked in waitUntilReady, once it is set.
                if (this.previousDrawable == null && bitmap != null) {
                    synchronized (GifDrawable.this.lock) {
                        GifDrawable.this.lock.notifyAll();
                    }
                }
                GifDrawable.this.invalidateSelf();
                // The delay for the frame just shown is passed to postDelayed, which takes
                // milliseconds.
                int delay = this.frameDelays[index];
                GlobalContext.getWorkHandler().postDelayed(new SafeRunnable(GifDrawable.TAG, "Calculate the next level") {
                    @Override
                    protected void execute() throws Exception {
                        // The running flag is checked again when the task fires, so
                        // setRunning(false) ends the loop after the current frame. setRunning only
                        // changes the flag and schedules nothing.
                        if (GifDrawable.this.running && GifState.this.isAllFramesLoaded()) {
                            // The index wraps around. For example, with frameCount 4, index 3
                            // gives (3 + 1) % 4 = 0, which is the first frame again.
                            GifState.this.showFrame((index + 1) % GifState.this.frameCount);
                        }
                    }
                }, delay);
            }
        }

        public int getChangingConfigurations() {
            return 0;
        }

        /**
         * The constant state hands back this same instance, so every user shares one animation and
         * one set of bounds.
         */
        public Drawable newDrawable() {
            return GifDrawable.this;
        }
    }

    /**
     * Default wait of two seconds, used when waitUntilReady gets a timeout of zero or less.
     */
    private static final long DEFAULT_WAIT_TIME = (TimeUtils.ONE_SECOND * 2);
    private Object lock;
    private String gifPath;
    GifState state;
    boolean running;

    public GifDrawable(String gifPath) {
        this(gifPath, true);
    }

    public GifDrawable(String gifPath, boolean running) {
        // The lock and the running flag must be set before the state, since the parse task posted
        // by GifState may notify on the lock and read the flag from the work thread.
        this.lock = new Object();
        this.gifPath = gifPath;
        this.running = running;
        // The state is created last because its decoder field reads gifPath, and its parse task
        // may read running and the lock.
        this.state = new GifState();
    }

    public void draw(Canvas canvas) {
        Drawable drawable = this.state.currentDrawable;
        // Nothing is drawn until the first frame has been loaded.
        if (drawable != null) {
            Rect bounds = drawable.getBounds();
            Logger.debug(TAG, "the currentDrawable bound is " + bounds);
            // Bounds are fixed up here when drawing, rather than in onBoundsChange.
            if (this.state.isBoundsChanged(bounds)) {
                Logger.debug(TAG, "the gifdrawable bound is " + getBounds());
                drawable.setBounds(getBounds());
            }
            drawable.draw(canvas);
        }
    }

    public int getIntrinsicHeight() {
        Drawable drawable = this.state.currentDrawable;
        // -1 follows the Drawable convention for having no intrinsic size.
        return drawable == null ? -1 : drawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        Drawable drawable = this.state.currentDrawable;
        return drawable == null ? -1 : drawable.getIntrinsicWidth();
    }

    public int getOpacity() {
        Drawable drawable = this.state.currentDrawable;
        // Reports TRANSPARENT until the first frame exists.
        return drawable == null ? PixelFormat.TRANSPARENT : drawable.getOpacity();
    }

    public void invalidateSelf() {
        // showFrame calls this from the work thread, so the real invalidation is sent to the main
        // thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            public void run() {
                GifDrawable.super.invalidateSelf();
            }
        });
    }

    public void setAlpha(int alpha) {
        Drawable drawable = this.state.currentDrawable;
        // Does nothing before the first frame has loaded.
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        Drawable drawable = this.state.currentDrawable;
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void waitUntilReady(long timeout) {
        DeviceInfo.checkNotMainThread();
        // On the work thread itself, waiting would block the very parse task that must send the
        // notify, so the call returns at once.
        if (Looper.myLooper() != GlobalContext.getWorkHandler().getLooper()) {
            synchronized (this.lock) {
                try {
                    // The check runs under the lock, so a first frame already set returns at once.
                    // Otherwise a timeout of 0 or less becomes DEFAULT_WAIT_TIME, so
                    // waitUntilReady(0) waits up to two seconds.
                    if (this.state.currentDrawable == null) {
                        if (timeout <= 0) {
                            timeout = DEFAULT_WAIT_TIME;
                        }
                        this.lock.wait(timeout);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Checking the gif is ready failed.", e);
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt flag that wait cleared when it threw.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
