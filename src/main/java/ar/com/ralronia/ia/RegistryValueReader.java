/*
 * A RegistryReader that also holds one string value, set and read through setValue and getValue;
 * it starts null.
 */
package ar.com.ralronia.ia;

public final class RegistryValueReader extends RegistryReader
{
    private String value;
    
    public RegistryValueReader(final ICSF session) {
        super(session);
    }
    
    public final String getValue() {
        return this.value;
    }
    
    public final void setValue(final String s) {
        this.value = s;
    }
}
