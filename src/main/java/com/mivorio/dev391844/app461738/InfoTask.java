package com.mivorio.dev391844.app461738;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches (StreamMetadataTask, AssetInfoTask, HttpMetadataTask), so a
 * screen can hold whichever one runs and cancel it. Each task reports to its listener on the main
 * thread once it is done; a cancelled task reports nothing.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
