/*
 * Single-value enum used as an event payload that carries no data.
 */
package app.rx.util;

public enum Signal {
    INSTANCE;

    private Signal() {
    }
}
