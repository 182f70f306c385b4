/*
 * Each time its timer fires, this task checks whether any thread in the session's thread group is
 * still active, and runs a pass through ICSF.parseFolders if none is. The session and the loader
 * are fixed at construction. The task does not cancel itself, so every later run checks the group
 * again.
 */
package ar.com.ralronia.ia;

import java.util.TimerTask;

/**
 * A timer check that runs a pass of the {@link ar.com.ralronia.ia.ICSF} session once no
 * thread of its thread group is active any more.
 */
final class ParseTask extends TimerTask {

    /**
     * Constructor to initialize the watched session along with its loader.
     * @param session the session to monitor
     * @param loader the configuration loader of the session
     */
    ParseTask(final ICSF session,
            final IcsfXmlConfigLoader loader) {
        this.session = session;
        this.loader = loader;
    }

    /**
     * The timer has triggered: if no thread of the session's group is active,
     * run a pass.
     */
    @Override
    public final void run() {
        // ThreadGroup.activeCount gives an estimate at this moment and counts threads in subgroups
        // too, so a thread that starts just after this check is not taken into account.
        if (this.session.sendXmlGroup.activeCount() == 0) {
            ICSF.parseFolders(this.session, this);
        }
    }

    /**
     * The {@link ar.com.ralronia.ia.ICSF} session that this checker is in charge
     * of.
     */
    private final ICSF session;

    /**
     * The {@link ar.com.ralronia.ia.IcsfXmlConfigLoader} of the session.
     */
    private final IcsfXmlConfigLoader loader;
}
