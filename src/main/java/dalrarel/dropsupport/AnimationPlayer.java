package dalrarel.dropsupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import dalrarel.graph.anim.Animation;

/**
 * Plays animations: it sets an animation up, asks it for frames at the fraction of its preferred
 * duration that has passed, always ends with the frame at 1 and then disposes of it. On the
 * Swing event thread a Swing timer drives the frames and {@link #animate} returns at once;
 * elsewhere (or when blocking) the frames are computed on the calling thread before it returns.
 */
public class AnimationPlayer {
    private int frameDelay = 25;
    private boolean blocking;
    /**
     * A counter rather than a flag, because animations started by this player may overlap.
     */
    private int running;

    /** The milliseconds between two frames. */
    public int getFrameDelay() {
        return frameDelay;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    /** Whether {@link #animate} plays on the calling thread even on the event thread. */
    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /** Whether an animation started by this player is still running. */
    public boolean isRunning() {
        return running > 0;
    }

    public void animate(Animation animation) {
        animate(animation, null);
    }

    /** Plays the animation; then runs done (when not null), on the thread that ran the last frame. */
    public void animate(final Animation animation, final Runnable done) {
        // A negative duration counts as 0. Then no intermediate frame runs and only the frame at 1
        // is computed, so there is no division by zero.
        final long duration = Math.max(0, animation.preferredDuration());
        animation.initAnimation();
        running++;
        if (blocking || !SwingUtilities.isEventDispatchThread()) {
            long start = System.currentTimeMillis();
            // t is measured again after each sleep, so the first frame is at 0 and later frames
            // follow the clock, not a frame count.
            for (long t = 0; t < duration; t = System.currentTimeMillis() - start) {
                animation.calcFrame((double) t / duration);
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop early; finish still computes the frame at 1 and
                    // disposes.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            finish(animation, done);
            return;
        }
        final long start = System.currentTimeMillis();
        // The Swing timer fires on the event thread, so frames are computed there and animate
        // returns at once.
        final Timer timer = new Timer(frameDelay, null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                long t = System.currentTimeMillis() - start;
                // The timer is stopped before finish, so no tick after the last frame reaches the
                // animation.
                if (t >= duration) {
                    timer.stop();
                    finish(animation, done);
                } else {
                    animation.calcFrame((double) t / duration);
                }
            }
        });
        timer.start();
    }

    private void finish(Animation animation, Runnable done) {
        animation.calcFrame(1.0);
        animation.disposeAnimation();
        // running drops only after the last frame and disposal, so isRunning stays true until
        // then.
        running--;
        if (done != null) {
            done.run();
        }
    }
}
