package app.rx.view;

import android.view.MotionEvent;
import android.view.View;

import app.rx.util.Predicates;
import app.rx.binding.util.Preconditions;
import d.a.e_2;

public final class ViewObservables {
    public static e_2<Object> clicks(View view) {
        Preconditions.checkNotNull(view, "view == null");
        return new ViewClickObservable(view);
    }

    public static e_2<MotionEvent> touches(View view) {
        Preconditions.checkNotNull(view, "view == null");
        // alwaysTrue lets every event pass, so the listener consumes all touch events on this
        // view.
        return new ViewTouchObservable(view, Predicates.alwaysTrue);
    }
}
