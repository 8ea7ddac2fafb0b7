package com.elvomex.runnincity.Model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.elvomex.runnincity.Interfaces.interfaceAudioService;
import com.elvomex.runnincity.Util.LanguageRessource;

import java.util.Locale;

import timber.log.Timber;

/**
 * The voice of the guided run: one TextToSpeech engine speaking in the run's language. It tells
 * the navigation screen when the sponsor announcement is over (launchSmartRun) or when the voice
 * is missing (alertTTSNotInstalled), and the open POI dialog when reading starts and stops.
 */
public class AudioService {

    public enum VoiceGender {FEMALE, MALE}

    public enum AudioContent {start_navigation, pause_navigation, resume_navigation}

    private static final String UTTERANCE_SPONSOR = "sponsor";
    private static final AudioService INSTANCE = new AudioService();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextToSpeech currentSynth;
    private boolean engineReady = false;
    private Language.LanguageAvailable languageToUse;
    private interfaceAudioService navigationListener;
    private interfaceAudioService poiListener;
    private String annonceSponsor;
    private boolean reading = false;
    private int utteranceCounter = 0;

    private AudioService() {
    }

    public static AudioService getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the engine on first use and sets the language; a missing voice is reported to the
     * listener.
     */
    public void configure(Context context, Language.LanguageAvailable language, interfaceAudioService listener) {
        this.languageToUse = language;
        this.navigationListener = listener;
        if (currentSynth == null) {
            currentSynth = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    engineReady = status == TextToSpeech.SUCCESS;
                    if (engineReady) {
                        currentSynth.setOnUtteranceProgressListener(progressListener);
                        applyLanguage();
                    } else {
                        Timber.e("TextToSpeech init failed: %d", status);
                    }
                }
            });
        } else if (engineReady) {
            // Answered later, as a new engine would, so the caller has finished its own set-up
            // when a missing voice is reported.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyLanguage();
                }
            });
        }
    }

    private void applyLanguage() {
        int result = currentSynth.setLanguage(new Locale(languageToUse.getLanguage().getCode()));
        if ((result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                && navigationListener != null) {
            navigationListener.alertTTSNotInstalled();
        }
    }

    /**
     * Speaks the text. queue=true waits for what is being said (guidance prompts), false replaces
     * it (descriptions, facts, warnings).
     */
    public void playTTS(String text, boolean queue) {
        if (text != null && text.equals(annonceSponsor)) {
            annonceSponsor = null;
            if (!speak(text, queue, UTTERANCE_SPONSOR) && navigationListener != null) {
                navigationListener.launchSmartRun();
            }
        } else {
            speak(text, queue, "utterance" + (utteranceCounter++));
        }
    }

    /**
     * Same as playTTS(text, queue), with a voice of the given gender when the engine has one.
     */
    public void playTTS(String text, boolean queue, VoiceGender gender) {
        if (engineReady && currentSynth.getVoices() != null) {
            String wanted = gender.name().toLowerCase(Locale.ROOT);
            for (Voice voice : currentSynth.getVoices()) {
                if (voice.getLocale().getLanguage().equals(languageToUse.getLanguage().getCode())
                        && voice.getName().toLowerCase(Locale.ROOT).contains(wanted)) {
                    currentSynth.setVoice(voice);
                    break;
                }
            }
        }
        playTTS(text, queue);
    }

    /**
     * False when nothing could be spoken.
     */
    private boolean speak(String text, boolean queue, String utteranceId) {
        if (currentSynth == null || !engineReady || text == null) {
            Timber.w("TTS not ready, not speaking: %s", text);
            return false;
        }
        return currentSynth.speak(text, queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS;
    }

    /**
     * Speaks the phrase of the given moment of the run from the language resources.
     */
    public void readAudioFileOrTTS(LanguageRessource languageRessource, AudioContent content) {
        switch (content) {
            case pause_navigation:
                playTTS(languageRessource.getPauseNavigation(), false);
                break;
            case resume_navigation:
                playTTS(languageRessource.getResumeNavigation(), false);
                break;
            default:
                playTTS(languageRessource.getStartNavigation(), false);
                break;
        }
    }

    /**
     * The next time this text is spoken, the navigation screen is told to start the run when it
     * ends.
     */
    public void setAnnonceSponsor(String annonceSponsor) {
        this.annonceSponsor = annonceSponsor;
    }

    /**
     * Stops speaking; with notify, the POI dialog shows its play button again.
     */
    public void stopAudioService(boolean notify) {
        annonceSponsor = null;
        reading = false;
        if (currentSynth != null) {
            currentSynth.stop();
        }
        if (notify && poiListener != null) {
            poiListener.showPlayButton();
        }
    }

    public boolean isReading() {
        return reading;
    }

    public void setPOIListener(interfaceAudioService poiListener) {
        this.poiListener = poiListener;
    }

    public TextToSpeech getCurrentSynth() {
        return currentSynth;
    }

    public Language.LanguageAvailable getLanguageToUse() {
        return languageToUse;
    }

    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reading = true;
                    if (poiListener != null) {
                        poiListener.showStopButton();
                    }
                }
            });
        }

        @Override
        public void onDone(final String utteranceId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished(utteranceId);
                }
            });
        }

        @Override
        public void onError(final String utteranceId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished(utteranceId);
                }
            });
        }
    };

    private void finished(String utteranceId) {
        reading = false;
        if (poiListener != null) {
            poiListener.showPlayButton();
        }
        if (UTTERANCE_SPONSOR.equals(utteranceId) && navigationListener != null) {
            navigationListener.launchSmartRun();
        }
    }
}
