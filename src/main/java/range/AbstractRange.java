package range;

import range.n_2;

/**
 * Declares no members of its own beyond those of n_2.
 */
public abstract class AbstractRange extends n_2 {}
