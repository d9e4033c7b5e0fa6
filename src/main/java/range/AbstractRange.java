package range;

/**
 * Declares no members of its own beyond those of BaseRange.
 */
public abstract class AbstractRange extends BaseRange {}
