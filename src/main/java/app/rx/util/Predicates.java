package app.rx.util;

import io.reactivex.functions.Predicate;

import java.util.concurrent.Callable;

public final class Predicates {
    /**
     * Declared before the static block, so it is already built when alwaysTrue is assigned;
     * swapping the order would leave alwaysTrue null.
     */
    private static final Predicates.ConstantTrue trueInstance = new Predicates.ConstantTrue(true);
    // Accepts every value it is tested with
    public static final Predicate<Object> alwaysTrue;

    static {
        alwaysTrue = trueInstance;
    }

    // Returns the same fixed result both as a predicate and as a callable
    private static final class ConstantTrue implements Callable<Boolean>, Predicate<Object> {
        private final Boolean value;

        ConstantTrue(Boolean value) {
            this.value = value;
        }

        @Override
        public boolean test(Object predicate) {
            return this.value;
        }

        public Boolean call() {
            return this.value;
        }
    }
}
