package com.weldatec.a;

/**
 * Runs FileBrowser.showDetails on a worker thread.
 */
final class ShowDetailsTask implements Runnable {

    private final FileBrowser owner;

    ShowDetailsTask(FileBrowser owner) { this.owner = owner; }

    /**
     * The work is static; the owner is passed so it acts on this browser.
     */
    public final void run() {
        FileBrowser.showDetails(owner);
    }
}
