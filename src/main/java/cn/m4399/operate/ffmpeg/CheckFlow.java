/*
 * Loads the FFmpeg libraries once and lets any number of callers wait for the outcome. The
 * constructor starts loading at once and the loader's callback moves a shared state holder to
 * SUCCESS or FAILURE. Callers attach through start or startObserved, and their observer reports
 * when the state is final. Adding an observer replays the current state, so a caller that attaches
 * after loading has finished is still answered at once.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.Observable;
import java.util.Observer;

public class CheckFlow {
    /**
     * Single source of truth for loading progress, written by the loader callback and read by
     * every observer.
     */
    private final StateObservable state = new StateObservable();
    private final FfmpegLoader loader;

    public CheckFlow(Activity activity) {
        loader =
                new FfmpegLoader(
                        activity,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> data) {
                                state.setState(
                                        data.isSuccess()
                                                ? CheckState.SUCCESS
                                                : CheckState.FAILURE);
                            }
                        });
        // Loading starts in the constructor, so the state may already be final before start() is
        // called.
        startLoader();
    }

    private void startLoader() {
        state.setState(CheckState.STARTED);
        loader.load();
    }

    /**
     * Every method is synchronized, so a state change and the replay to a new observer cannot
     * interleave.
     */
    private static class StateObservable extends Observable {
        private CheckState state = CheckState.NOT_START;

        public synchronized CheckState getState() {
            return state;
        }

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // Replays the current state to the new observer only. Without this, an observer added
            // after SUCCESS or FAILURE would never be called.
            o.update(this, state);
        }

        public synchronized void setState(CheckState state) {
            this.state = state;
            // setChanged() must come first, or notifyObservers does nothing.
            setChanged();
            notifyObservers(state);
        }
    }

    /**
     * Same as startObserved(true, ...), so a progress dialog is shown while waiting.
     */
    public void start(ResultCallback<Void> callback) {
        startObserved(true, callback);
    }

    public void startObserved(boolean shouldObserve, ResultCallback<Void> callback) {
        if (shouldObserve) {
            // The progress dialog is shown before the observer is added, so an already-final state
            // still dismisses it right away in the replay.
            loader.showProgressDialog();
        }

        state.addObserver(
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        // Reads the holder's state, not the data argument. Observers are never
                        // removed, so a later setState would call this callback again.
                        CheckState current = state.getState();
                        if (current == CheckState.SUCCESS
                                || current == CheckState.FAILURE) {
                            if (shouldObserve) {
                                loader.dismissProgress();
                            }

                            callback.onResult(
                                    current == CheckState.SUCCESS
                                            ? Result.SUCCESS
                                            : Result.FAILURE);
                        }
                    }
                });
    }

    private enum CheckState {
        NOT_START,
        STARTED,
        FAILURE,
        SUCCESS
    }
}
