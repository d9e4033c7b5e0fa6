package range;

/**
 * Common base of the range types; it declares no members.
 */
public abstract class BaseRange {}
