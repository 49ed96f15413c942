package com.weldatec.a;

/**
 * Runs FileBrowser.showDirectory on a worker thread.
 */
final class ListDirectoryTask implements Runnable {

    private final FileBrowser owner;

    ListDirectoryTask(FileBrowser owner) { this.owner = owner; }

    /**
     * The work is static; the owner is passed so it acts on this browser.
     */
    public final void run() {
        FileBrowser.showDirectory(owner);
    }
}
