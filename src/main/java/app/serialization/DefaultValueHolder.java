/*
 * Immutable BaseHolder that passes null to its parent and keeps a fixed value and version; only
 * the value has a getter.
 */
package app.serialization;

final class DefaultValueHolder extends BaseHolder{
    private final Object value;
    private final int version;
    
    public DefaultValueHolder(Object value, int version){
        super(null);
        this.value = value;
        this.version = version;
    }
    
    public final Object getValue(){
        return value;
    }
}
