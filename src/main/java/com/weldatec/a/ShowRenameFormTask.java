/*
 * Carries a path into FileBrowser.showRenameForm, so the rename form for that entry is built on
 * whatever thread runs this task.
 */
package com.weldatec.a;

/**
 * Runs FileBrowser.showRenameForm on a worker thread.
 */
final class ShowRenameFormTask implements Runnable {

    private final FileBrowser owner;
    private final String path;

    ShowRenameFormTask(FileBrowser owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    public final void run() {
        FileBrowser.showRenameForm(owner, path);
    }
}
