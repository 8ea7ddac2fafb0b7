/*
 * Dialog that shows a point of interest's title and description, with one button that reads the
 * description aloud or stops reading through the AudioService singleton. The factory stores the
 * POI and registers this dialog as AudioService's POI listener. AudioService then drives the
 * button through showPlayButton, showStopButton, launchSmartRun and endingSmartRunCompleted. The
 * POI is saved in the state bundle under "poi" and restored in onCreateView when the framework
 * recreates the dialog without it. Each button state sets the icon and the click action together,
 * so the icon always matches what a tap will do.
 */
package com.elvomex.runnincity.Fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.elvomex.runnincity.Interfaces.interfaceAudioService;
import com.elvomex.runnincity.Model.AudioService;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.R;

import timber.log.Timber;

public class POIAnnotationFragment extends DialogFragment implements interfaceAudioService {
    /**
     * onCreateView and reloadAnnotation read this without checking for null, so it must be set by
     * newInstance or restored from saved state before the view is built.
     */
    private PointOfInterest mPOI;
    /**
     * Kept as a field because AudioService callbacks swap its icon and listener after onCreateView
     * has returned.
     */
    private ImageView Btn_Read_Stop;

    /**
     * Create it through this factory so the POI is set and the listener is registered. A dialog
     * recreated by the framework (after a rotation) takes both back from its saved state.
     */
    public static POIAnnotationFragment newInstance(PointOfInterest mPOI){
        POIAnnotationFragment mNewPOIAnnotationFragment = new POIAnnotationFragment();
        mNewPOIAnnotationFragment.setPOI(mPOI);
        mNewPOIAnnotationFragment.setAudioService();
        return mNewPOIAnnotationFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poi_annotation, container,false);
        TextView LB_Title_POI = rootView.findViewById(R.id.LB_Title_POI);
        TextView LB_Description_POI = rootView.findViewById(R.id.LB_Description_POI);
        Button Btn_Close = rootView.findViewById(R.id.BTN_Close_POI_Annotation);
        Btn_Read_Stop = rootView.findViewById(R.id.BTN_Read_Stop_POI);

        // mPOI is null only when the framework recreated the dialog. Registering again points
        // AudioService at this new instance rather than at the destroyed one.
        if (mPOI == null && savedInstanceState != null) {
            setPOI((PointOfInterest) savedInstanceState.getParcelable("poi"));
            setAudioService();
        }
        LB_Description_POI.setText(mPOI.getDescription().getValue());
        LB_Title_POI.setText(mPOI.getName().getValue());

        // getDialog() is null when the fragment is embedded rather than shown as a dialog. The
        // title feature is requested here because requestFeature must run before the dialog's
        // content view is set.
        if(getDialog() != null && getDialog().getWindow() !=null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // The initial state mirrors AudioService, so a dialog reopened during playback starts with
        // the stop icon.
        if(AudioService.getInstance().isReading()){
            showStopButton();
        }
        else showPlayButton();

        
        Btn_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Refreshes the labels after setPOI on a dialog that is already showing. It does nothing
     * before the view exists or after it is destroyed.
     */
    public void reloadAnnotation(){
        if(getView() !=null) {
            TextView LB_Title_POI = getView().findViewById(R.id.LB_Title_POI);
            TextView LB_Description_POI = getView().findViewById(R.id.LB_Description_POI);
            LB_Description_POI.setText(mPOI.getDescription().getValue());
            LB_Title_POI.setText(mPOI.getName().getValue());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same "poi" key that onCreateView reads back.
        outState.putParcelable("poi", mPOI);
    }

    public void setPOI(PointOfInterest poi){
        mPOI = poi;
    }
    public void setAudioService(){
        AudioService.getInstance().setPOIListener(this);
    }

    @Override
    public void showPlayButton() {
        // Errors are caught and logged with Timber, so a callback arriving before Btn_Read_Stop is
        // inflated does not crash. The icon is loaded from the application context held by
        // FacebookSdk.
        try {
            //Set Button style
            Btn_Read_Stop.setImageDrawable(FacebookSdk.getApplicationContext().getDrawable(R.drawable.ic_play));
            //Button action
            Btn_Read_Stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the description with a female voice.
                    AudioService.getInstance().playTTS(mPOI.getDescription().getValue(), false, AudioService.VoiceGender.FEMALE);
                }
            });
        }
        catch (Exception ex){
            Timber.e(ex.getLocalizedMessage());
        }
    }

    @Override
    public void showStopButton() {
        try {
            //Set Button style
            Btn_Read_Stop.setImageDrawable(FacebookSdk.getApplicationContext().getDrawable(R.drawable.ic_stop));
            //Btn_read_stop action
            Btn_Read_Stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button switches back to play straight away instead of waiting for an
                    // AudioService callback.
                    AudioService.getInstance().stopAudioService(true);
                    showPlayButton();
                }
            });
        }
        catch (Exception ex){
            Timber.e(ex.getLocalizedMessage());
        }
    }

    @Override
    public void launchSmartRun() {
        //show button
        Btn_Read_Stop.setVisibility(View.VISIBLE);
    }

    @Override
    public void endingSmartRunCompleted() {
        AudioService.getInstance().stopAudioService(false);
    }

    @Override
    public void alertTTSNotInstalled() {

    }

}
