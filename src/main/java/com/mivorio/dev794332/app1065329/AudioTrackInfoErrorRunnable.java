package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the info dialog is not opened.
 */
final class AudioTrackInfoErrorRunnable implements Runnable {

    final Audio618685 owner;

    AudioTrackInfoErrorRunnable(Audio618685 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        final int errorMessage = R.string.unable_to_get_track_info;
        Toast.makeText(owner, errorMessage, Toast.LENGTH_LONG).show();
    }
}
