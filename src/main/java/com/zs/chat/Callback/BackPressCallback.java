package com.zs.chat.Callback;

/**
 * Callbacks with no arguments, so implementers keep their own state between pause and resume.
 */
public interface BackPressCallback {
		public abstract void pause();
		public abstract void resume();
	}
