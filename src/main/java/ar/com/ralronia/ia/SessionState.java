/*
 * A plain mutable holder for a session's boxed running flag and its name. The constructor sets the
 * flag to false and ignores its session argument, and the name starts as null. No accessor is
 * synchronized.
 */
package ar.com.ralronia.ia;

/**
 * A holder for a session's running flag and name.
 */
public final class SessionState {

    /**
     * The running flag of the session; false by default.
     */
    private Boolean running;

    /**
     * Get the running flag.
     * @return the running flag
     */
    public final Boolean getRunning() {
        // Returns a boxed value, which is null if setRunning(null) was called, so a caller that
        // unboxes it would throw.
        return this.running;
    }

    /**
     * Set the running flag.
     * @param value the new running flag
     */
    public final void setRunning(final Boolean value) {
        // Any Boolean is stored as given, null included.
        this.running = value;
    }

    /**
     * The name held for the session.
     */
    private String name;

    /**
     * Get the name held for the session.
     * @return the name, or null if none was set
     */
    public final String getName() {
        // Stays null until setName is called.
        return this.name;
    }

    /**
     * Set the name held for the session.
     * @param value the new name
     */
    public final void setName(final String value) {
        this.name = value;
    }

    /**
     * Constructor to initialize the running variable.
     * @param session the owning session (not used)
     */
    public SessionState(final ICSF session) {
        // The explicit false replaces the null that a Boolean field would otherwise start with.
        this.running = false;
    }

}
