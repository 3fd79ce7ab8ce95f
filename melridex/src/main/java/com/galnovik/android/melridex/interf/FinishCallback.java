/*
 * Single callback through which an operate asks its host to finish.
 */
package com.galnovik.android.melridex.interf;

/**
 * Lets an operate close its host screen.
 */
public interface FinishCallback {
	public void doFinish();
}
