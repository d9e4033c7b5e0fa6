package reflect.model;

/**
 * A classifier: a class or a type parameter. It declares no members.
 */
public interface ReflectClassifier {}
