package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast; the info dialog is not opened.
 */
final class AudioTrackInfoErrorRunnable implements Runnable {

    final Audio618685 owner;

    AudioTrackInfoErrorRunnable(Audio618685 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio618685.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
