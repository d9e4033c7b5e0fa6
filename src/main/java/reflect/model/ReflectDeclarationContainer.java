package reflect.model;

/**
 * A container of declarations, such as a class. It declares no members.
 */
public interface ReflectDeclarationContainer {}
