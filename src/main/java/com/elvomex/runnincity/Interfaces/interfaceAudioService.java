package com.elvomex.runnincity.Interfaces;

/**
 * Events of the audio (voice) service sent to the screen that plays it.
 */
public interface interfaceAudioService {
    void showPlayButton();

    void showStopButton();

    void launchSmartRun();

    void endingSmartRunCompleted();

    void alertTTSNotInstalled();
}
