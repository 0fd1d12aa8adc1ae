/*
 * Logs the temperature and health carried by a battery broadcast, without keeping state or calling
 * other components.
 */
package com.valtavik.rtc.livevideo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.valtavik.rtc.livevideo.common.DeviceInfo;
import com.valtavik.rtc.livevideo.common.Logging;

public final class BatteryReceiver extends BroadcastReceiver {
  private static final String TAG = BroadcastReceiver.class.getSimpleName();

  @Override
  public final void onReceive(Context context, Intent intent) {
    String tips;
    // EXTRA_TEMPERATURE is in tenths of a degree, and the integer division below truncates, so 315
    // logs as 31. A missing extra reads as 0.
    int temperatureTimes10 =  intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
    String healthDesc = DeviceInfo.describeBatteryHealth(health);
    tips = "recv battery info: temperature: " + temperatureTimes10 / 10 + ", health: " + healthDesc;
    Logging.e(TAG, tips);
  }
}
