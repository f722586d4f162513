package com.mivorio.dev794332.app1065329;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches (MetadataTask, AssetInfoTask, ArtworkTask), so that a
 * screen holds the running one in one field and cancels it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
