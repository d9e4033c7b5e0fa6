/*
 * Member whose value is read with no arguments, also usable as Function0.
 */
package reflect.model;

public interface ReflectAccessor extends ReflectMember, kotlin.jvm.functions.Function0 {

    Object get();
}
