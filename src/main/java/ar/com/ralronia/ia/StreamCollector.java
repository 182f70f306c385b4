/*
 * A thread that reads a process stream, decoded with the platform charset, one char at a time
 * into an in-memory StringWriter until end of stream or an IOException. getOutput returns whatever
 * has been gathered so far, so a caller needs to join the thread first to get the complete
 * content. run never closes the stream.
 */
package ar.com.ralronia.ia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

/**
 * A stream collector used with {@link ar.com.ralronia.ia.ICSF} sessions,
 * to collect streams from processes and give the Java side access to them.
 */
final class StreamCollector extends Thread {

    /**
     * Constructor to initialize the parent stream.
     * @param s the stream to collect out of a process
     */
    public StreamCollector(final InputStream s) {
        this.stream = new InputStreamReader(s);
        this.buffer = new StringWriter();
    }

    /**
     * Run the stream collection and exit at the end of the stream or on a
     * read error.
     */
    @Override
    public final void run() {
        try {
            int c;
            // read returns -1 at end of stream, and otherwise one decoded char.
            while ((c = this.stream.read())
                    != -1) {
                this.buffer.write(c);
            }
        } catch (IOException ex) {
            // read failed: stop collecting
        }
    }

    /**
     * Get the content collected so far.
     * @return the collected content as a string
     */
    public final String getOutput() {
        // If called while run is still going, this returns only the part read so far.
        return this.buffer.toString();
    }

    /**
     * The actual stream to collect.
     */
    private Reader stream;

    /**
     * The buffer for the collected content.
     */
    private StringWriter buffer;
}
