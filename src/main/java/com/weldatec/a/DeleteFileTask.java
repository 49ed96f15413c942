package com.weldatec.a;

/**
 * Runs FileBrowser.deleteFile on a worker thread.
 */
final class DeleteFileTask implements Runnable {

    private final FileBrowser owner;

    DeleteFileTask(FileBrowser owner) { this.owner = owner; }

    /**
     * The work is static; the owner is passed so it acts on this browser.
     */
    public final void run() {
        FileBrowser.deleteFile(owner);
    }
}
