/*
 * Turns clicks on one view into an observable stream. Each subscription installs a listener that
 * forwards every click to that subscriber as Signal.INSTANCE, and disposing the subscription
 * clears the view's click listener.
 */
package app.rx.view;

import android.view.View;

import com.jakewharton.rxbinding2.internal.Preconditions;
import app.rx.util.Signal;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

final class ViewClickObservable extends Observable<Object> {
    private final View view;

    ViewClickObservable(View view) {
        this.view = view;
    }

    @Override
    protected void subscribeActual(Observer<? super Object> observer) {
        // When checkMainThread returns false, no listener is installed, so a subscription made off
        // the main thread gets no click events.
        if (Preconditions.checkMainThread(observer)) {
            ViewClickObservable.ClickListener listener = new ViewClickObservable.ClickListener(this.view, observer);
            observer.onSubscribe(listener);
            // The observer receives its disposable before the listener is set, so it can dispose
            // before any click is delivered; setOnClickListener replaces any listener already on
            // the view.
            this.view.setOnClickListener(listener);
        }
    }

    // Emits a signal for every click until disposed
    static final class ClickListener extends MainThreadDisposable implements View.OnClickListener {
        private final View view;
        private final Observer<? super Object> observer;

        ClickListener(View view, Observer<? super Object> observer) {
            this.view = view;
            this.observer = observer;
        }

        @Override
        protected void onDispose() {
            this.view.setOnClickListener(null);
        }

        public void onClick(View view) {
            // Clicks that arrive once isDisposed() is true are dropped without emitting.
            if (!this.isDisposed()) {
                this.observer.onNext(Signal.INSTANCE);
            }

        }
    }
}
