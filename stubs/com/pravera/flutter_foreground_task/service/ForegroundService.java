// Plain stand-in for the foreground-task plugin's service: it holds the intent-data listener.
package com.pravera.flutter_foreground_task.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import foreground.IntentDataListener;

public class ForegroundService extends Service {

    public static IntentDataListener intentDataListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
