/*
 * Callback that receives a new progress value; SeekBarPreference implements it to persist that
 * value.
 */
package com.galverix.lockrotationp.views;

public interface ProgressListener {

	public abstract void onProgressChanged(int persistValue);

}
