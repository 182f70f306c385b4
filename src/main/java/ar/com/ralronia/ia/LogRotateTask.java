/*
 * Wraps one call to the session's sendFiles as a Runnable, with the directory and file array
 * given at construction. Around that call, run lowers the session's pendingShipments counter and then
 * raises it again, in a finally, so an exception thrown by sendFiles still restores it.
 */
package ar.com.ralronia.ia;

import java.io.File;

/**
 * A task that hands a directory and a set of files to the
 * {@link ar.com.ralronia.ia.ICSF} session for processing, adjusting the session's
 * task counter around the call.
 */
final class LogRotateTask implements Runnable {

    /**
     * Constructor to initialize the task with the session situation.
     * @param s the {@link ar.com.ralronia.ia.ICSF} session of the task
     * @param dir the directory passed to the session
     * @param f the files passed to the session
     */
    LogRotateTask(final ICSF s,
            final String dir,
            final File[] f) {
        this.session = s;
        this.dir = dir;
        // The array reference is kept as passed, without copying, so later changes to its elements
        // show up in run.
        this.files = f;
    }

    /**
     * Run the task.
     */
    @Override
    public final void run() {
        // For as long as sendFiles is running, pendingShipments reads one less than it did before
        // this task started.
        session.pendingShipments--;
        try {
            session.sendFiles(dir, files);
        } finally {
            session.pendingShipments++;
        }
    }

    /**
     * The session in question.
     */
    private ICSF session;

    /**
     * The directory passed to the session.
     */
    private final String dir;

    /**
     * The files passed to the session.
     */
    private final File[] files;
}
