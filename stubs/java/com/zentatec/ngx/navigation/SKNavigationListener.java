// Stand-in for the maps SDK (not served): guidance events of SKNavigationManager, on the main looper.
package com.zentatec.ngx.navigation;

public interface SKNavigationListener {
    void onUpdateNavigationState(SKNavigationState state);

    void onVisualAdviceChanged(boolean firstVisualAdviceChanged, boolean secondVisualAdviceChanged, SKNavigationState state);

    void onSignalNewAdviceWithInstruction(String instruction);

    void onSignalNewAdviceWithAudioFiles(String[] audioFiles, boolean specialSoundFile);

    void onReRoutingStarted();

    void onDestinationReached();

    void onViaPointReached(int index);

    void onTunnelEvent(boolean tunnelEntered);

    void onSpeedExceededWithAudioFiles(String[] audioFiles, boolean speedExceeded);

    void onSpeedExceededWithInstruction(String instruction, boolean speedExceeded);

    void onFreeDriveUpdated(String countryCode, String streetName, String referenceName,
                            SKNavigationState.SKStreetType streetType, double currentSpeed, double speedLimit);
}
