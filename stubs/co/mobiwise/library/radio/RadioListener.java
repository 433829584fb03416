// Stand-in for the radio streaming library's listener (co.mobiwise.library.radio), which no registry serves.
package co.mobiwise.library.radio;

public interface RadioListener {
    void onRadioConnected();

    void onRadioStarted();

    void onRadioStopped();

    void onRadioLoading();

    void onMetaDataReceived(String key, String value);

    void onError();
}
