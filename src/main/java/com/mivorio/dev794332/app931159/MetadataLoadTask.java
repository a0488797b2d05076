package com.mivorio.dev794332.app931159;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks, so that a screen keeps whichever one runs in one field and cancels it there.
 * A cancelled task calls nothing back.
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
