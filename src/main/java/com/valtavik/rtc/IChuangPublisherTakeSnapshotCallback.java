/*
 * Delivers the published stream's snapshot Bitmap with its stream ID and error code.
 */
package com.valtavik.rtc;

import android.graphics.Bitmap;


public interface IChuangPublisherTakeSnapshotCallback {

    void takeSnapshotCallBack(String streamID, int error, Bitmap bitMap);
}
