package com.weldatec.PicoRSS;

final class RefreshTask implements Runnable {

    private final PicoRSS owner;
    private final byte flag;

    RefreshTask(
        PicoRSS owner,
        byte flag
    ) {
        this.owner = owner;
        this.flag = flag;
    }

    /**
     * Reloads stored settings; any exception skips the remaining steps, but onRefreshDone always
     * runs.
     */
    public final void run() {
        try {
            PicoRSS.setStatus(owner, 65);
            PicoRSS.setFeedList(
                owner,
                PicoRSS.loadFeedList(owner)
            );
            PicoRSS.setUserName(
                owner,
                PicoRSS.loadUserName(owner));
            // With no stored user name, the feed list just loaded is thrown away.
            if (
                (PicoRSS.loadUserName(owner) == null) ||
                (PicoRSS.loadUserName(owner).length() == 0)
            ) {
                PicoRSS.setFeedList(owner, null);
            }

            PicoRSS.applyLayout(
                owner,
                PicoRSS.loadLayout(
                    owner));
            PicoRSS.setUseCache(owner, PicoRSS.config.useCache);
            // The layout stored in config is applied last, so it overrides the one loaded above.
            PicoRSS.applyLayout(owner, PicoRSS.config.layoutStyle);
            PicoRSS.setBusy(owner, false);
        }
        catch (Exception e) {
            // catch all exceptions
        }
        PicoRSS.onRefreshDone(owner, flag);
    }
}
