package harness;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs one MIDlet inside MicroEmulator in this JVM: headless, JAD properties, RMS in memory. */
public final class MidletHarness {
    public final MIDlet midlet;

    private MidletHarness(MIDlet midlet) { this.midlet = midlet; }

    /** startApp() has run on return. jadFile may be null. System class loader: the test sees the MIDlet's own statics. */
    public static MidletHarness start(String midletClass, String jadFile) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(jadFile == null ? new String[] {"--usesystemclassloader", midletClass}   // Headless adds --rms memory
                : new String[] {"--usesystemclassloader", midletClass, "--propertiesjad", jadFile});
        // A failed start is only reported in the log, so the current MIDlet is checked against the
        // requested class.
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the log above)");
        MidletHarness h = new MidletHarness(m);
        h.sync();                                   // let a setCurrent() made in startApp() take effect
        return h;
    }

    /** True once the MIDlet called notifyDestroyed() or destroy() ran. */
    public boolean isDestroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    private DisplayAccess display() {
        // After destruction the context is gone, and callers then treat the display as absent.
        MIDletContext c = MIDletBridge.getMIDletContext(midlet); return c == null ? null : c.getMIDletAccess().getDisplayAccess(); }

    /**
     * Once the MIDlet is destroyed, key events are silently dropped.
     */
    public void press(int keyCode) { DisplayAccess d = display(); if (d != null) d.keyPressed(keyCode); }
    public void release(int keyCode) { DisplayAccess d = display(); if (d != null) d.keyReleased(keyCode); }
    /** press + release, then wait until the Canvas has handled both. */
    public void tap(int keyCode) { press(keyCode); release(keyCode); sync(); }

    /** Phone goes to background, as MicroEmulator's window does on iconify: pauseApp() only. */
    public void pause() { MIDletBridge.getMIDletAccess(midlet).pauseApp(); }

    /**
     * Back to foreground, as the window does on restore: startApp() only, then waits for the display events it queued
     * (a setCurrent() queues a showNotify, and that one a hideNotify of the Displayable that was current).
     */
    public void resume() throws Exception { MIDletBridge.getMIDletAccess(midlet).startApp(); sync(); sync(); }

    /** Runs r on the event thread after every event queued so far; returns early if the MIDlet is destroyed. */
    public void runOnEventThread(Runnable r) {
        DisplayAccess d = display();
        if (d == null) return;
        CountDownLatch done = new CountDownLatch(1);
        // Counting down in finally means a throwing r cannot leave the waiter blocked until the 5
        // s limit.
        d.getDisplay().callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        try {
            // The latch is polled every 10 ms, so 500 rounds make about 5 s.
            for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
                // A destroyed display never runs the queued r, so the latch would never count
                // down.
                if (display() == null) { waitFor(this::isDestroyed, 2000); return; }   // destroyApp() cancelled the queue
                if (i > 500) throw new AssertionError("event thread stuck for 5 s");
            }
        } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Waits until all queued key/paint/callSerially events have been handled. */
    public void sync() { runOnEventThread(() -> { }); }

    /**
     * Returns false on timeout without throwing, so callers must check the result. The condition
     * is tested before the deadline, so a timeout of 0 still returns true when it already holds.
     */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; !cond.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    /** The last frame the emulator painted (whole device screen, 176x220 for the default device). */
    public static BufferedImage screen() { return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext()
            .getDisplayComponent().getDisplayImage()).getImage(); }

    /** destroyApp(true), then the Display's event thread and timers stop. The app must end its own threads. */
    public void destroy() throws Exception { if (!isDestroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true); }

    /** A field of the app's, private ones too, for the tests to read or set. */
    public static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // Needed for private fields, which tests read and set directly.
        f.setAccessible(true);
        return f;
    }
}
