package com.weldatec.a;

/**
 * Runs FileBrowser.createFolder on a worker thread.
 */
final class CreateFolderTask implements Runnable {

    private final FileBrowser owner;

    CreateFolderTask(FileBrowser owner) { this.owner = owner; }

    /**
     * The work is static; the owner is passed so it acts on this browser.
     */
    public final void run() {
        FileBrowser.createFolder(owner);
    }
}
