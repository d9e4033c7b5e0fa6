/*
 * Class model with an instance check and simple and qualified names.
 */
package reflect.model;

public interface ReflectClass extends ReflectDeclarationContainer, ReflectAnnotatedElement, ReflectClassifier {

    boolean isInstance(Object value);

    String getName();

    String getQualifiedName();
}
