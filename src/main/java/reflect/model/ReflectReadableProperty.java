/*
 * Property read from a receiver, directly through get or through its Getter.
 */
package reflect.model;

public interface ReflectReadableProperty extends ReflectMember, kotlin.jvm.functions.Function1 {

    Object get(Object receiver);

    Getter getGetter();

    interface Getter extends ReflectFunction, kotlin.jvm.functions.Function1 {

    }

}
