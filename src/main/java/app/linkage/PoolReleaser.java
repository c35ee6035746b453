/*
 * Task that, when run, disconnects its owning SessionClient, but only while
 * SessionClient.getSession returns non-null for it.
 */
package app.linkage;

class PoolReleaser implements Task2 {
    final SessionClient pool;

    @Override
    public void run() { if (SessionClient.getSession(pool) != null)
        SessionClient.runDisconnect(pool); }

    PoolReleaser(SessionClient $owner) {pool = $owner; }
}
