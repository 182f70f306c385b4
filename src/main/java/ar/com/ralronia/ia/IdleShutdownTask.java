/*
 * Each time its timer fires, this task checks whether any thread in the session's thread group is
 * still active, and stops the session through ICSF.stopIdle if none is. The session and the loader
 * passed on to stopIdle are fixed at construction. The task does not cancel itself, so every later
 * run checks the group again.
 */
package ar.com.ralronia.ia;

import java.util.TimerTask;

/**
 * A timer check that stops the {@link ar.com.ralronia.ia.ICSF} session once no
 * thread of its thread group is active any more.
 */
final class IdleShutdownTask extends TimerTask {

    /**
     * Constructor to initialize the watched session along with its logger.
     * @param session the session to monitor
     * @param logger the logger handed to the session when it is stopped
     */
    IdleShutdownTask(final ICSF session,
            final IcsfXmlConfigLoader logger) {
        this.session = session;
        this.logger = logger;
    }

    /**
     * The timer has triggered: if no thread of the session's group is active,
     * stop the session.
     */
    @Override
    public final void run() {
        // ThreadGroup.activeCount gives an estimate at this moment and counts threads in subgroups
        // too, so a thread that starts just after this check is not taken into account.
        if (this.session.threadGroup.activeCount() == 0) {
            ICSF.stopIdle(this.session, this.logger);
        }
    }

    /**
     * The {@link ar.com.ralronia.ia.ICSF} session that this checker is in charge
     * of.
     */
    private final ICSF session;

    /**
     * The {@link ar.com.ralronia.ia.IcsfXmlConfigLoader} passed on when stopping.
     */
    private final IcsfXmlConfigLoader logger;
}
