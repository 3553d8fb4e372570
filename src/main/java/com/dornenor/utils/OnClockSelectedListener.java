/*
 * Callback that receives the clock style number chosen in the picker dialog.
 */
package com.dornenor.utils;

public interface OnClockSelectedListener { public void onClockSelected(int style); }
