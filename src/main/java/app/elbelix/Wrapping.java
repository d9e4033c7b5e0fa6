package app.elbelix;

/**
 * A value type of the layout templates; the templates only pass it on.
 */
public interface Wrapping {}
