/*
 * Framework fragment that shows a sponsor's description, logo and illustration, with an underlined
 * button that opens the sponsor's web page. The sponsor comes from the arguments bundle under
 * "sponsor", set by newInstance. Both images are fetched through AppUtils.loadImageFileWithName
 * with a folder path and arrive as bitmaps in an onBitmapFetched callback. After setmSponsor,
 * reloadSponsorAnnotation shows the new sponsor's text and fetches its images again on the
 * existing view.
 */
package com.elvomex.runnincity.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvomex.runnincity.Interfaces.onBitmapFetched;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;

public class SponsorAnnotationFragment extends Fragment {
    private Sponsor mSponsor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        // getArguments() is null unless the fragment was built by newInstance, and this line would
        // then throw a NullPointerException.
        mSponsor = mBundle.getParcelable("sponsor");
    }

    public static SponsorAnnotationFragment newInstance(Sponsor mSponsor){
        Bundle mBundle = new Bundle();
        SponsorAnnotationFragment mSponsorAnnotationFragment = new SponsorAnnotationFragment();
        mBundle.putParcelable("sponsor", mSponsor);
        mSponsorAnnotationFragment.setArguments(mBundle);
        return mSponsorAnnotationFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sponsor_annotation, container,false);
        ImageView mIllustrationImageView = rootView.findViewById(R.id.IMG_Illustration_Sponsor);
        final ImageView mLogoImageView = rootView.findViewById(R.id.IMG_Logo_Sponsor_Annotation);
        TextView mSponsorTextView = rootView.findViewById(R.id.LB_Description_Sponsor);
        Button mWebButton = rootView.findViewById(R.id.BTN_URL_Web_Sponsor);


        mSponsorTextView.setText(mSponsor.getDescription());

        fetchIllustrationSponsor(mIllustrationImageView);
        fetchLogoSponsor(mLogoImageView);

        // Adding UNDERLINE_TEXT_FLAG with OR keeps the button's existing paint flags, such as
        // anti-aliasing, while underlining its text.
        mWebButton.setPaintFlags(mWebButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mSponsor.getUrlWeb();
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(url));
                startActivity(mIntent);
            }
        });
        return rootView;
    }

    public void reloadSponsorAnnotation(){
        if(getView() != null) {
            ImageView mIllustrationImageView = getView().findViewById(R.id.IMG_Illustration_Sponsor);
            final ImageView mLogoImageView = getView().findViewById(R.id.IMG_Logo_Sponsor_Annotation);
            TextView mSponsorTextView = getView().findViewById(R.id.LB_Description_Sponsor);


            mSponsorTextView.setText(mSponsor.getDescription());

            fetchIllustrationSponsor(mIllustrationImageView);
            fetchLogoSponsor(mLogoImageView);
        }
    }

    /**
     * Nothing is fetched when there is no sponsor or the fragment is detached. The logo is looked
     * up under "/Sponsor/Logo/". On onInternetError the view keeps whatever it already shows.
     */
    private void fetchLogoSponsor(final ImageView logoView) {
        if (mSponsor != null && getActivity() != null) {
            AppUtils.getInstance().loadImageFileWithName(mSponsor.getLogoNameURL(), "/Sponsor/Logo/", new onBitmapFetched() {
                @Override
                public void onCompletion(Bitmap logoBitmap) {
                    logoView.setImageBitmap(logoBitmap);
                }

                @Override
                public void onInternetError() {
                }
            });
        }
    }

    private void fetchIllustrationSponsor(final ImageView illustrationView) {
        if (mSponsor != null && getActivity() != null) {
            // The old illustration is cleared first, so a reload never shows the previous
            // sponsor's picture while the new one loads. The logo is not cleared and stays until
            // its new bitmap arrives.
            illustrationView.setImageDrawable(null);
            AppUtils.getInstance().loadImageFileWithName(mSponsor.getIllustrationURL(), "/Sponsor/Image/", new onBitmapFetched() {
                @Override
                public void onCompletion(Bitmap illustrationBitmap) {
                    // The callback holds the view passed in, so a bitmap that arrives after the
                    // view is rebuilt goes to the old view.
                    illustrationView.setImageBitmap(illustrationBitmap);
                }

                @Override
                public void onInternetError() {
                }
            });
        }
    }
    /**
     * The arguments are not updated, so a fragment recreated by the framework goes back to the
     * sponsor given to newInstance.
     */
    public void setmSponsor(Sponsor mSponsor) {
        this.mSponsor = mSponsor;
    }
}
