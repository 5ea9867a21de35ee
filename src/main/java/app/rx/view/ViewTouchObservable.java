package app.rx.view;

import android.view.MotionEvent;
import android.view.View;

import app.rx.binding.util.Preconditions;
import d.a.e_2;
import d.a.i_2;
import d.a.n.a_2;
import d.a.p.j_2;

final class ViewTouchObservable extends e_2<MotionEvent> {
    private final View view;
    private final j_2<? super MotionEvent> eventPredicate;

    ViewTouchObservable(View view, j_2<? super MotionEvent> eventPredicate) {
        this.view = view;
        this.eventPredicate = eventPredicate;
    }

    @Override
    protected void b(i_2<? super MotionEvent> observer) {
        // No listener is created or attached when checkMainThread returns false.
        if (Preconditions.checkMainThread(observer)) {
            ViewTouchObservable.TouchListener listener = new ViewTouchObservable.TouchListener(this.view, this.eventPredicate, observer);
            // Handed to the observer before it is attached, so the observer already holds it when
            // the first touch arrives.
            observer.a(listener);
            this.view.setOnTouchListener(listener);
        }

    }

    static final class TouchListener extends a_2 implements View.OnTouchListener {
        private final View view;
        private final j_2<? super MotionEvent> eventPredicate;
        private final i_2<? super MotionEvent> observer;

        TouchListener(View view, j_2<? super MotionEvent> eventPredicate, i_2<? super MotionEvent> observer) {
            this.view = view;
            this.eventPredicate = eventPredicate;
            this.observer = observer;
        }

        @Override
        protected void b() {
            this.view.setOnTouchListener(null);
        }

        // Consumes the event only when the predicate accepts it; a failing predicate ends the stream
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed for the view's own handling, both after
            // a() is true and when the predicate rejects it.
            if (!this.a()) {
                try {
                    if (this.eventPredicate.b(event)) {
                        this.observer.a(event);
                        return true;
                    }
                } catch (Exception e) {
                    // The error reaches the observer before dispose runs, and the event is then
                    // reported as not consumed.
                    this.observer.a(e);
                    this.dispose();
                }
            }

            return false;
        }
    }
}
