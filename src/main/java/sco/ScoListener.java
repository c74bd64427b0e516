package sco;

/**
 * A listener held by ScoStateReceiver for SCO audio state changes.
 */
public interface ScoListener {
}
