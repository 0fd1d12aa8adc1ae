/*
 * Delivers a played stream's snapshot Bitmap with its stream ID and error code.
 */
package com.valtavik.rtc;

import android.graphics.Bitmap;


public interface IChuangPlayerTakeSnapshotCallback {
    void takeSnapshotCallBack(String streamID, int error, Bitmap bitMap);
}
