/*
 * Turns touch events on one view into an observable stream filtered by a predicate. Subscribing on
 * the main thread creates a TouchListener, hands it to the observer as its disposable, and then
 * installs it as the view's touch listener. Events the predicate accepts are emitted and consumed,
 * and disposing removes the listener from the view.
 */
package app.rx.view;

import android.view.MotionEvent;
import android.view.View;

import com.jakewharton.rxbinding2.internal.Preconditions;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;
import io.reactivex.functions.Predicate;

final class ViewTouchObservable extends Observable<MotionEvent> {
    private final View view;
    private final Predicate<? super MotionEvent> eventPredicate;

    ViewTouchObservable(View view, Predicate<? super MotionEvent> eventPredicate) {
        this.view = view;
        this.eventPredicate = eventPredicate;
    }

    @Override
    protected void subscribeActual(Observer<? super MotionEvent> observer) {
        if (Preconditions.checkMainThread(observer)) {
            ViewTouchObservable.TouchListener listener = new ViewTouchObservable.TouchListener(this.view, this.eventPredicate, observer);
            observer.onSubscribe(listener);
            // This replaces any touch listener already on the view; with an always-true predicate
            // every event is consumed, so the view's own onTouchEvent handling, including click
            // detection, no longer runs.
            this.view.setOnTouchListener(listener);
        }

    }

    static final class TouchListener extends MainThreadDisposable implements View.OnTouchListener {
        private final View view;
        private final Predicate<? super MotionEvent> eventPredicate;
        private final Observer<? super MotionEvent> observer;

        TouchListener(View view, Predicate<? super MotionEvent> eventPredicate, Observer<? super MotionEvent> observer) {
            this.view = view;
            this.eventPredicate = eventPredicate;
            this.observer = observer;
        }

        @Override
        protected void onDispose() {
            this.view.setOnTouchListener(null);
        }

        // Consumes the event only when the predicate accepts it; a failing predicate ends the stream
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed for the view's own handling, both after
            // isDisposed() is true and when the predicate rejects it.
            if (!this.isDisposed()) {
                try {
                    if (this.eventPredicate.test(event)) {
                        this.observer.onNext(event);
                        return true;
                    }
                } catch (Exception e) {
                    // The error ends the stream, and dispose then removes the listener from the
                    // view, so later events never reach the predicate that failed.
                    this.observer.onError(e);
                    this.dispose();
                }
            }

            return false;
        }
    }
}
