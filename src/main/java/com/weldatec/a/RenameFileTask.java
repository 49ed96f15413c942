package com.weldatec.a;

/**
 * Runs FileBrowser.renameFile on a worker thread.
 */
final class RenameFileTask implements Runnable {

    private final FileBrowser owner;

    RenameFileTask(FileBrowser owner) { this.owner = owner; }

    /**
     * The work is static; the owner is passed so it acts on this browser.
     */
    public final void run() {
        FileBrowser.renameFile(owner);
    }
}
