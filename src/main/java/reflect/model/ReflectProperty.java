/*
 * Joins a readable property with a member without adding methods.
 */
package reflect.model;

public interface ReflectProperty extends ReflectReadableProperty, ReflectMember {
}
