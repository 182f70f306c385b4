/*
 * A plain holder for a registry command to run for a session and whether its output is to be
 * captured. The constructor ignores its session argument.
 */
package ar.com.ralronia.ia;

/**
 * A holder for a command whose output a session may capture.
 */
public final class OutputGrabber {

    /**
     * Whether the command's output is captured; false by default.
     */
    private Boolean capture = false;

    /**
     * The command to run; null until set.
     */
    private String command;

    /**
     * Constructor of an empty grabber.
     * @param session the owning session (not used)
     */
    public OutputGrabber(final ICSF session) {
    }

    public final void setCapture(final Boolean value) {
        this.capture = value;
    }

    public final void setCommand(final String value) {
        this.command = value;
    }
}
