package app.serialization;

/**
 * Base of the value holders; keeps the object that the subclass hands up.
 */
abstract class BaseHolder {
    protected final Object initial;

    protected BaseHolder(Object initial) {
        this.initial = initial;
    }
}
