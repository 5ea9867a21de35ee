/*
 * Factory entry points that reject a null view and build the click or touch observable; touches
 * passes an always-true predicate, so every touch event is emitted and consumed.
 */
package app.rx.view;

import android.view.MotionEvent;
import android.view.View;

import app.rx.util.Predicates;
import com.jakewharton.rxbinding2.internal.Preconditions;
import io.reactivex.Observable;

public final class ViewObservables {
    public static Observable<Object> clicks(View view) {
        Preconditions.checkNotNull(view, "view == null");
        return new ViewClickObservable(view);
    }

    public static Observable<MotionEvent> touches(View view) {
        Preconditions.checkNotNull(view, "view == null");
        return new ViewTouchObservable(view, Predicates.alwaysTrue);
    }
}
