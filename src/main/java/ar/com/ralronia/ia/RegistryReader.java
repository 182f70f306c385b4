/*
 * Reads Windows registry values, either by preparing a capturing OutputGrabber for the session or
 * by running reg query and keeping the data that follows the value's type in its output.
 */
package ar.com.ralronia.ia;

public class RegistryReader
{
    private OutputGrabber grabber;
    private ICSF session;
    
    public RegistryReader(final ICSF session) {
        this.session = session;
        this.grabber = new OutputGrabber(session);
    }
    
    public final void query(final String key, final String valueName) {
        // Each call replaces the grabber, so a grabber fetched earlier is no longer current;
        // valueName is unused and only key becomes the command.
        this.grabber = new OutputGrabber(this.session);
        this.grabber.setCapture(true);
        this.grabber.setCommand(key);
    }
    
    public final OutputGrabber getGrabber() {
        return this.grabber;
    }
    
    public static String queryRegistry(final String key, final String valueName) {
        try {
            final Process process = Runtime.getRuntime().exec("reg query \"" + key + "\" /v " + valueName);
            final StreamCollector sd = new StreamCollector(process.getInputStream());
            // Output is drained on its own thread before waitFor so a full output pipe cannot
            // stall the child process; join then ensures all output is read.
            sd.start();
            process.waitFor();
            sd.join();
            final String output = sd.getOutput();
            final String[] split = output.split("\\s+REG_\\w+\\s+", 2);
            if (split.length <= 1) {
                return null;
            }
            // For output ending "REG_SZ a b" this returns "a b"; any exception yields null.
            return split[1].trim();
        }
        catch (Exception ignored) {
            return null;
        }
    }
}
