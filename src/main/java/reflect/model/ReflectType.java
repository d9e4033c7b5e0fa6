/*
 * Type model with a classifier, type arguments and a nullability flag.
 */
package reflect.model;

import java.util.List;

public interface ReflectType extends ReflectAnnotatedElement {

    ReflectClassifier getClassifier();

    List getArguments();

    boolean isMarkedNullable();
}
