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
            PicoRSS.readBytes(owner, 65);
            PicoRSS.setCurrentUrl(
                owner,
                PicoRSS.readString(owner)
            );
            PicoRSS.setArticleTitle(
                owner,
                PicoRSS.getCurrentUrl(owner));
            // With no stored user name, the feed list just loaded is thrown away.
            if (
                (PicoRSS.getCurrentUrl(owner) == null) ||
                (PicoRSS.getCurrentUrl(owner).length() == 0)
            ) {
                PicoRSS.setCurrentUrl(owner, null);
            }

            PicoRSS.setZoomMode(
                owner,
                PicoRSS.readBoolean(
                    owner));
            PicoRSS.setImagesOn(owner, PicoRSS.settings.showImages);
            // The layout stored in config is applied last, so it overrides the one loaded above.
            PicoRSS.setLayoutStyle(owner, PicoRSS.settings.layoutStyle);
            PicoRSS.clearRecordReply(owner, false);
        }
        catch (Exception e) {
            // catch all exceptions
        }
        PicoRSS.showContent(owner, flag);
    }
}
