package prinetec.kiosk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.concurrent.Executors;

import platform.InstallStatusHandler;
import usbprinter.UsbPrinterPlugin;

/**
 * The start: sets up the USB printer plugin and the receivers that answer its calls. The Flutter
 * side sends its method calls to {@link #plugin}.
 */
public class MainActivity extends Activity {

    public UsbPrinterPlugin plugin;
    public InstallStatusHandler installStatusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        plugin = new UsbPrinterPlugin();
        plugin.ctx = context;
        plugin.executor = Executors.newSingleThreadExecutor();
        context.registerReceiver(new KioskBroadcastReceiver(4, plugin),
                new IntentFilter("com.welloresto.prinetec_kiosk.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        installStatusHandler = new InstallStatusHandler(context, true);
        context.registerReceiver(new KioskBroadcastReceiver(3, installStatusHandler),
                new IntentFilter("com.welloresto.prinetec_kiosk.APP_UPDATE_INSTALL_STATUS"), Context.RECEIVER_NOT_EXPORTED);
        StateNotifier.getInstance(context);
    }
}
