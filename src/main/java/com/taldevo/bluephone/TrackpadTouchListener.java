/*
 * Turns touches on a view into relative pointer moves and clicks sent through PointerService.
 * onTouch copies each event and posts it to a handler on its own display-priority thread. There,
 * handleMotionEvent keeps the touch state: down position and time, last position, moved flag and
 * velocity tracker. Moves are scaled up with finger speed, a short touch within the slop becomes a
 * mouse down plus up, and a second finger only resets the baseline. Connection state from the
 * service is mirrored in pointerConnected and passed to an optional TouchStateListener; release
 * stops the thread.
 */
package com.taldevo.bluephone;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.taldevo.services.pointer.PointerService;

class TrackpadTouchListener implements ComponentCallbacks, View.OnTouchListener {

    private static final String TAG = "TrackpadTouchListener";

    // speedy tap -> click
    public static final int TAP_TIMEOUT_MS = 300;

    // don't interpret small movements as "move" (might be a tap with a sloppy finger)
    public static final int MOVE_SLOP = 10;

    // velocity should have this units
    private static final int VELOCITY_UNITS = 1000;
    // velocity divisor for the horizontal multiplier
    private static final int HORIZONTAL_VELOCITY_DIVISOR = 1500;

    /**
     * Marks queued move events, so handleMotionEvent can tell whether a newer move is already
     * waiting.
     */
    public static final int MSG_MOVE = 1;
    public static final int MSG_OTHER = 2;
    public static final int MSG_MOVE_ALT = 1;

    private long downTime = 0;

    private float downX;
    private float downY;
    /**
     * Set once the finger strays more than MOVE_SLOP from the down point on either axis; it
     * decides whether the lift counts as a tap.
     */
    private boolean moved;
    /**
     * Baseline for the next move delta; it is updated after each processed event, but not for
     * skipped moves.
     */
    private float lastX;
    private float lastY;

    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Set when a second finger goes down and consumed by the next pointer-up, which then requests
     * a baseline reset.
     */
    private boolean pendingPointerUp = false;
    /**
     * When true, the next processed event's position becomes the baseline first, so that event's
     * move yields no delta.
     */
    private boolean resetPosition = false;

    private final TouchHandler touchHandler;
    private final HandlerThread handlerThread;

    private Context context;


    public interface TouchStateListener {
        void onConnectionChanged(boolean connected);
    }
    private TouchStateListener stateListener;
    private boolean pointerConnected = false;

    private PointerService pointerService = null;

    public TrackpadTouchListener(Context context) {
        this.context = context;
        // Motion handling runs on this thread; the UI thread only queues copies in onTouch.
        handlerThread = new HandlerThread("TrackpadTouchListenerThread", android.os.Process.THREAD_PRIORITY_DISPLAY);
        handlerThread.start();
        touchHandler = new TouchHandler(handlerThread.getLooper());
    }

    public void release() {

        if (pointerService != null) {
            pointerService.setStateCallback(null);
        }
        // quitSafely stops the looper once the messages already due have been handled.
        handlerThread.quitSafely();
    }

    public void setPointerService(PointerService service) {
        if (service != null) {
            Log.d(TAG, "initService(): setting mPointerService");
        } else {
            Log.d(TAG, "initService(): setting mPointerService to null");
        }

        this.pointerService = service;
        if (pointerService != null) {
            // Seeds the state from the service, because the callback below updates it only when it
            // is invoked.
            pointerConnected = pointerService.isConnected();
            pointerService.setStateCallback(new PointerService.PointerStateCallback() {
                @Override
                public void onConnectionChanged(boolean connected) {
                    TrackpadTouchListener.this.pointerConnected = connected;

                    if (stateListener != null) {
                        stateListener.onConnectionChanged(pointerConnected);
                    }
                }
            });
        }
    }

    public void setStateListener(TouchStateListener listener) {
        stateListener = listener;
    }

    public boolean isPointerConnected() {
        return pointerConnected;
    }

    public void setPointerEnabled(boolean enabled) {
        if (pointerService != null) {
            pointerService.setEnabled(enabled);
        }
    }

    private void moveBy(int dx, int dy) {
        if (pointerService != null) {
            pointerService.moveBy(dx, dy);
        }
    }

    private void injectMouseDown() {
        if (pointerService != null) {
            pointerService.injectMouseDown();
        }
    }

    private void injectMouseUp() {
        if (pointerService != null) {
            pointerService.injectMouseUp();
        }
    }


    private void handleMotionEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // Runs before the move filter, so even a skipped move applies the reset.
        if (resetPosition) {
            lastX = event.getX();
            lastY = event.getY();
            resetPosition = false;
        }

        // A move is dropped when another move is already queued; lastX and lastY keep their old
        // values, so the next processed move's delta covers the skipped distance.
        if (action == MotionEvent.ACTION_MOVE && touchHandler.hasMessages(MSG_MOVE)) {
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "onTouchEvent(): DOWN x=" + (int) event.getX() + " y=" + (int) event.getY());
            downX = event.getX();
            downY = event.getY();
            downTime = System.currentTimeMillis();
            moved = false;
        }

        velocityTracker.addMovement(event);
        // Units of 1000 give the velocity in pixels per second.
        velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
        double velocity = Math.sqrt(Math.pow(velocityTracker.getXVelocity(), 2) + Math.pow(velocityTracker.getYVelocity(), 2));

        // Example: at 3000 px/s, multy is 4 and multx is 3, so a 5 px step becomes 20 px
        // vertically and 15 px horizontally after truncation to int.
        double multy = 1 + velocity / VELOCITY_UNITS;
        double multx = 1 + velocity / HORIZONTAL_VELOCITY_DIVISOR;

        if (action == MotionEvent.ACTION_MOVE) {
            long now = System.currentTimeMillis();
            // A move in the same millisecond as the last handled move is skipped, without updating
            // lastX or lastY.
            if ((now - lastMoveTime) < 1) {
                return;
            }

            Log.d(TAG, "onTouchEvent(): vSpeed=" + multy + " hSpeed=" + multx);
            int dx = (int) (multx * (event.getX()-lastX));
            int dy = (int) (multy * (event.getY()-lastY));

            // Truncation to int can turn small slow steps into zero; those send nothing and cannot
            // set moved.
            if ((dx != 0 || dy != 0)) {

                if (!moved) {
                    if (Math.abs(event.getX() - downX) > MOVE_SLOP || Math.abs(event.getY() - downY) > MOVE_SLOP) {
                        // slop :)
                        moved = true;
                    }
                }

                Log.d(TAG, String.format("onTouchEvent(): MOVE: current(%d,%d) last(%d,%d) delta(%d,%d)",
                        (int) event.getX(),
                        (int) event.getY(),
                        (int) lastX,
                        (int) lastY,
                        dx,
                        dy));

                moveBy(dx, dy);
            }

            lastMoveTime = now;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            Log.d(TAG, "onTouchEvent(): ACTION_POINTER_DOWN");
            pendingPointerUp = true;
        }

        if (action == MotionEvent.ACTION_POINTER_UP) {
            Log.d(TAG, "onTouchEvent(): ACTION_POINTER_UP");
            // Only a pointer-up that follows a pointer-down triggers the reset, so the next event
            // starts from its own position rather than from a delta.
            if (pendingPointerUp) {
                pendingPointerUp = false;
                resetPosition = true;
            }
        }

        if (action == MotionEvent.ACTION_UP) {
            Log.d(TAG, "onTouchEvent(): UP x=" + (int) event.getX() + " y=" + (int) event.getY());

            // Example: a lift 200 ms after the down with moved still false sends a click; at 300
            // ms or later, or after a move past the slop, nothing is sent.
            if (!moved && (System.currentTimeMillis() - downTime) < TAP_TIMEOUT_MS) {
                Log.d(TAG, "onTouchEvent(): TAP, injecting mouse key DOWN+UP");
                injectMouseDown();
                injectMouseUp();
            } else {
                Log.d(TAG, String.format("onTouchEvent(): TAP **IGNORED**, mMoved=" + moved + ", times (%d, %d)", downTime, System.currentTimeMillis()));
            }
        }

        lastX = event.getX();
        lastY = event.getY();

    }

    private class TouchHandler extends Handler {
        private TouchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The event is the copy made in onTouch; it is recycled here once handled, which also
            // covers moves that handleMotionEvent dropped.
            MotionEvent motionEvent = (MotionEvent) msg.obj;
            handleMotionEvent(motionEvent);
            motionEvent.recycle();
        }
    }

    private long lastMoveTime = 0;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // A copy is queued because the framework may reuse the original once onTouch returns; the
        // handler thread recycles it.
        MotionEvent clonedEvent = MotionEvent.obtain(event);

        if (action == MotionEvent.ACTION_MOVE) {
            touchHandler.obtainMessage(MSG_MOVE, clonedEvent).sendToTarget();
        } else {
            touchHandler.obtainMessage(MSG_OTHER, clonedEvent).sendToTarget();
        }

        // Returning true consumes every event, so this listener receives the whole gesture.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

}
