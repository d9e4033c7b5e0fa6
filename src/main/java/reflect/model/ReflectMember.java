/*
 * Subtype of ReflectCallable that declares no members of its own.
 */
package reflect.model;

public interface ReflectMember extends ReflectCallable {
}
