/*
 * Bottom sheet that shows a sponsor's name, description, logo and illustration, with a button that
 * opens the sponsor's web page. newInstance puts the sponsor in the arguments bundle under
 * "sponsor", and onCreate reads it back, so a sheet recreated by the framework keeps it.
 * setmSponsor followed by reloadSponsorAnnotation updates a sheet that is already open. Both
 * images are loaded with Glide, scoped to this fragment.
 */
package com.elvomex.runnincity.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.R;

import me.grantland.widget.AutofitHelper;

public class SponsorAnnotationBottomSheet extends BottomSheetDialogFragment {
    private boolean zoomOut = false;
    private static final String TAG = "SponsorBottomSheet";
    private Sponsor mSponsor;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            // If there are no arguments, mSponsor keeps any value already set through setmSponsor.
            // onCreateView dereferences it, so a sheet must have one or the other.
            mSponsor = mBundle.getParcelable("sponsor");
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so the
     * sponsor has to come from the arguments.
     */
    public SponsorAnnotationBottomSheet(){}

    public static SponsorAnnotationBottomSheet newInstance(Sponsor mSponsor){
        Bundle mBundle = new Bundle();
        SponsorAnnotationBottomSheet mSponsorAnnotationFragment = new SponsorAnnotationBottomSheet();
        mBundle.putParcelable("sponsor", mSponsor);
        mSponsorAnnotationFragment.setArguments(mBundle);
        return mSponsorAnnotationFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sponsor_annotation, container,false);
        ImageView mIllustrationImageView = rootView.findViewById(R.id.IMG_Illustration_Sponsor);
        ImageView mLogoImageView = rootView.findViewById(R.id.IMG_Logo_Sponsor_Annotation);
        TextView mTitleView = rootView.findViewById(R.id.sponsor_title);
        TextView mSponsorTextView = rootView.findViewById(R.id.LB_Description_Sponsor);
        Button mWebButton = rootView.findViewById(R.id.BTN_URL_Web_Sponsor);

        // AutofitHelper shrinks the title text so long sponsor names fit in at most two lines.
        AutofitHelper.create(mTitleView).setMaxLines(2);

        mSponsorTextView.setText(mSponsor.getDescription());
        mTitleView.setText(mSponsor.getName());


        // Glide.with(this) ties the request to this fragment's lifecycle, so the load is cancelled
        // when the fragment is destroyed.
        Glide.with(this)
                .load(mSponsor.getLogoURL())
                .into(mLogoImageView);

        Glide.with(this)
                .load(mSponsor.getImageURL())
                .into(mIllustrationImageView);


        mWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the parsed URL lets the system choose an app to open it.
                // startActivity throws ActivityNotFoundException if no app can handle the URL.
                String url = mSponsor.getUrlWeb();
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(url));
                startActivity(mIntent);
            }
        });
        return rootView;
    }

    /**
     * Looks the views up again through getView and does nothing when no view exists. Unlike
     * onCreateView, it leaves the web button's listener alone; that listener already reads
     * mSponsor when tapped.
     */
    public void reloadSponsorAnnotation(){
        if(getView() != null) {
            ImageView mIllustrationImageView = getView().findViewById(R.id.IMG_Illustration_Sponsor);
            ImageView mLogoImageView = getView().findViewById(R.id.IMG_Logo_Sponsor_Annotation);
            TextView mTitleView = getView().findViewById(R.id.sponsor_title);
            TextView mSponsorTextView = getView().findViewById(R.id.LB_Description_Sponsor);


            mSponsorTextView.setText(mSponsor.getDescription());
            mTitleView.setText(mSponsor.getName());

            Glide.with(this)
                    .load(mSponsor.getLogoURL())
                    .into(mLogoImageView);

            Glide.with(this)
                    .load(mSponsor.getImageURL())
                    .into(mIllustrationImageView);

        }
    }

    /**
     * The arguments bundle is not updated, so a sheet recreated by the framework goes back to the
     * sponsor given to newInstance.
     */
    public void setmSponsor(Sponsor mSponsor) {
        this.mSponsor = mSponsor;
    }
}
