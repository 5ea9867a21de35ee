package app.rx.view;

import android.view.View;

import app.rx.binding.util.Preconditions;
import app.rx.util.Signal;
import d.a.e_2;
import d.a.i_2;
import d.a.n.a_2;

final class ViewClickObservable extends e_2<Object> {
    private final View view;

    ViewClickObservable(View view) {
        this.view = view;
    }

    @Override
    protected void b(i_2<? super Object> observer) {
        // No listener is created or attached when checkMainThread returns false.
        if (Preconditions.checkMainThread(observer)) {
            ViewClickObservable.ClickListener listener = new ViewClickObservable.ClickListener(this.view, observer);
            // Handed to the observer before it is attached, so the observer already holds it when
            // the first click arrives.
            observer.a(listener);
            this.view.setOnClickListener(listener);
        }
    }

    // Emits a signal for every click until disposed
    static final class ClickListener extends a_2 implements View.OnClickListener {
        private final View view;
        private final i_2<? super Object> observer;

        ClickListener(View view, i_2<? super Object> observer) {
            this.view = view;
            this.observer = observer;
        }

        @Override
        protected void b() {
            // Clears the view's click listener; a view holds only one, so this also clears any
            // listener set after this one.
            this.view.setOnClickListener(null);
        }

        public void onClick(View view) {
            // Clicks that arrive once a() is true are dropped without emitting.
            if (!this.a()) {
                this.observer.a(Signal.INSTANCE);
            }

        }
    }
}
