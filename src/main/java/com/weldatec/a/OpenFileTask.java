package com.weldatec.a;

/**
 * Runs FileBrowser.previewFile on a worker thread.
 */
final class OpenFileTask implements Runnable {

    private final FileBrowser owner;

    OpenFileTask(FileBrowser owner) { this.owner = owner; }

    /**
     * The work is static; the owner is passed so it acts on this browser.
     */
    public final void run() {
        FileBrowser.previewFile(owner);
    }
}
