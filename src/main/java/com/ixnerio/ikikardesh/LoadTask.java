package com.ixnerio.ikikardesh;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, which the screens hold and cancel.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
