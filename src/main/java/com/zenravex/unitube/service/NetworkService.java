/*
 * Broadcast receiver holding three connection-type codes and a helper that returns the current
 * local time as a number.
 */
package com.zenravex.unitube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NetworkService extends BroadcastReceiver {


    public static final int DISCONNECT = 0;

    public static final int WIFI = 1;

    public static final int MOBILE = 2;

    public long getTime() {
        // Packs fourteen digits: year, month, day, then 24-hour hour, minute and second; the
        // result fits in a long and sorts in time order.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return Long.valueOf(format.format(new Date()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
