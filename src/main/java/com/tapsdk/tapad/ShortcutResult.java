package com.tapsdk.tapad;

/** The end of a shortcut pin request, as ShortcutSupport hands it to its ShortcutCallback. */
public final class ShortcutResult {
    public final String shortcutId;
    public final ResultStatus status;
    public final ResultSource source;
    public final boolean verifiedPinned;
    public final String message;

    public ShortcutResult(String shortcutId, ResultStatus status, ResultSource source, boolean verifiedPinned, String message) {
        this.shortcutId = shortcutId;
        this.status = status;
        this.source = source;
        this.verifiedPinned = verifiedPinned;
        this.message = message;
    }

    public boolean isSuccess() {
        return status == ResultStatus.SUCCESS;
    }
}
