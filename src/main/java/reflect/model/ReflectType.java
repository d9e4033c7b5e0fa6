package reflect.model;

import java.util.List;

import reflect.model.a_2;
import reflect.model.d_2;

public interface ReflectType extends a_2 {

    d_2 getClassifier();

    List getArguments();

    /**
     * Reports whether the type is marked as accepting null.
     */
    boolean isMarkedNullable();
}
