package reflect.model;

/**
 * An element that can carry annotations. It declares no members.
 */
public interface ReflectAnnotatedElement {}
