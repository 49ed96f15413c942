package com.weldatec.PicoRSS;

final class RefreshTask implements Runnable {

    private final PicoRSS owner;
    private final byte pageType;

    RefreshTask(
        PicoRSS owner,
        byte pageType
    ) {
        this.owner = owner;
        this.pageType = pageType;
    }

    /**
     * Reads the header of a saved page; any exception skips the remaining steps, but showContent
     * always runs.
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
            // An empty stored URL leaves currentUrl null.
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
            // The layout comes from the stored config, not from the saved page.
            PicoRSS.setLayoutStyle(owner, PicoRSS.settings.layoutStyle);
            PicoRSS.clearRecordReply(owner, false);
        }
        catch (Exception e) {
            // catch all exceptions
        }
        PicoRSS.showContent(owner, pageType);
    }
}
