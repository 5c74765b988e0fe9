package com.fenbera.safephotopro.jview.photoview.gesture;

/**
 * Told by a PhotoView when the user confirms a single tap on it (the viewer then closes).
 */
public interface OnExitListener {
    void onExit();
}
