// Stand-in for the foreground-task plugin's listener of intent data.
package foreground;

public interface IntentDataListener {
    void onIntentData(String data, String action);
}
