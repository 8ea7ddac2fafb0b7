/*
 * Shows the results of a run (distance, time and speed taken from a Statistic passed in the
 * fragment arguments) beside an image view. The user can fill that image view from the camera,
 * from the gallery or with the city's picture, and can then share a rendered capture of the layout
 * through an ACTION_SEND chooser. Buttons first pass permission checks and then launch other
 * activities. onActivityResult decodes the returned image, applies its EXIF orientation, shows it
 * and stores its uri as the view's tag. If saving the capture yields no uri, sharing falls back to
 * looking up the city picture in Firebase Realtime Database, downloading it from Firebase Storage,
 * saving it as a thumbnail and sharing that. The camera target file is kept in fileUriPhoto and
 * filenamePhoto and survives recreation through the saved instance state.
 */
package com.elvomex.runnincity.Fragment.FragmentPickImage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.button.MaterialButton;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.elvomex.runnincity.Interfaces.onBitmapFetched;
import com.elvomex.runnincity.Interfaces.onCityPictureFetched;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentPickImage extends Fragment {
    private static final String TAG = "Camera";
    /**
     * Request codes tell camera results apart from gallery results in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE_CAM = 203;
    private static final int  REQUEST_IMAGE_CAPTURE_GALERY = 202;
    /**
     * Thumbnail read in onCreate from the path named by the fileNameID string; stays null if
     * reading it throws.
     */
    Bitmap bitmapRouteFromFile;
    View captureView;

    Route aSmartRun;
    private Statistic statistic;
    Bitmap bitmapRoute;
    Bitmap currentCityPic;
    SKMapSurfaceView mapView;

    TextView TXT_Number_KM_Left;
    TextView TXT_Time_Navigation;
    TextView TXT_Speed;
    MaterialButton btn_PickImgGalery;
    MaterialButton btn_PickImgCamera;
    MaterialButton btn_imageCity;
    MaterialButton resetButton;
    FloatingActionButton btn_InstagramShare;
    ImageView imgRoute;
    ImageView imgCurrentCity;
    View view_stats;
    /**
     * Storage request code; its grant result only updates
     * userGavePermission_WRITE_EXTERNAL_STORAGE.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2001;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;

  private static final int RESULT_OK = 1 ;
  City currentCity = new City();


    String number_km_left = "";
    String time_navigation = "";
    String speed = "";

    String currentCityKey = "";
    String currentCityName = "";
    /**
     * Resource id of a string that serves as the thumbnail path in onCreate and as the folder name
     * under Pictures for camera files.
     */
    private static int fileNameID = R.string.app_name;

    Boolean userGavePermission_WRITE_EXTERNAL_STORAGE = false;
    Boolean userGavePermission_CAMERA = false;

    /**
     * Target of the last camera launch, passed as EXTRA_OUTPUT; onActivityResult reads it back
     * when the camera returns no Intent.
     */
    Uri fileUriPhoto;

    /**
     * Path form of fileUriPhoto, saved in onSaveInstanceState so the uri can be rebuilt if the
     * fragment is recreated while the camera is open.
     */
    String filenamePhoto;

    String pathname;

    DatabaseReference rootCity;

    DatabaseReference rootCityImgPath;

    Uri uriBitmapShape;
    byte[] byteBitmap;

    /**
     * Handles grants for the two request codes used here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // Camera needs every requested permission, so a single denial in the array blocks
                // it.
                boolean denied = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                    }
                }
                // An empty result array, which happens when the request is interrupted, is treated
                // as a denial and shows the toast.
                if (grantResults.length > 0 && !denied)
                {
                    userGavePermission_CAMERA = true;
                    // The click that triggered the request returned false, so the camera is opened
                    // from here once the grant arrives.
                    openCamera();
                }
                else{
                    Toast.makeText(getContext(),"You can't use this functionality without granting permission", Toast.LENGTH_LONG).show();
                }
            }
                break;

            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Only the first result is examined, so the flag reflects whichever permission was
                // listed first in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    userGavePermission_WRITE_EXTERNAL_STORAGE = true;
                }
                else{
                    userGavePermission_WRITE_EXTERNAL_STORAGE = false;
                }
            }
        }
    }


    /**
     * Stores the Statistic under "statistic_SR", the key onCreate reads back; the fragment must be
     * built this way, because onCreate uses the arguments without a null check.
     */
    public static FragmentPickImage newInstance(Statistic statistic) {

        Bundle args = new Bundle();
        FragmentPickImage fragment = new FragmentPickImage();
        args.putParcelable("statistic_SR",statistic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Bundle bundle = getArguments();

        statistic = new Statistic();
        // A failed thumbnail read is only logged, and the fragment carries on without it.
        try {
            String path = getContext().getResources().getString(fileNameID);
            bitmapRouteFromFile = AppUtils.getInstance().getThumbnail(path,getContext());
        } catch (Exception e) {
            Log.w("CacheStorage", "Error reading ", e);
        }


        // The Statistic must contain a route with a city; the city, its key and its name, plus the
        // formatted distance, chrono and speed strings, are cached for onCreateView and the share
        // flow.
        statistic = bundle.getParcelable("statistic_SR");
        currentCity = statistic.getRoute().getCity();
        currentCityKey = statistic.getRoute().getCity().getKey();
        currentCityName = statistic.getRoute().getCity().getName();

        number_km_left = statistic.parseDistanceTravelled();
        time_navigation =  statistic.parseChrono();
        speed = statistic.parseSpeed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        // Restores the camera target saved in onSaveInstanceState, so a result that comes back to
        // a recreated fragment can still find the written file.
        if (savedInstanceState != null )
        {
                filenamePhoto = savedInstanceState.getString("filenamePhoto");
                if (filenamePhoto != null) fileUriPhoto = Uri.fromFile(new File(filenamePhoto));
        }

        View view = inflater.inflate(R.layout.fragment_pick_image_stats_new,container,false);

        captureView = view.findViewById(R.id.CaptureView);
        view_stats = view.findViewById(R.id.VIEW_Stats);
        imgCurrentCity = view.findViewById(R.id.imgCurrentCity);

        resetButton = view.findViewById(R.id.resetButton);
        // Reset puts the placeholder back and hides itself; the tag keeps the previous uri.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgCurrentCity.setImageDrawable(getContext().getDrawable(R.drawable.placeholder_image));
                resetButton.setVisibility(View.GONE);
            }
        });
        // Hidden until an image has been placed, at which point onActivityResult makes it visible.
        resetButton.setVisibility(View.GONE);

        btn_PickImgGalery = view.findViewById(R.id.btn_PickImgGalery);
        btn_PickImgCamera = view.findViewById(R.id.btn_PickImgCamera);
        btn_imageCity = view.findViewById(R.id.btn_imageCity);
        btn_PickImgGalery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        btn_PickImgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Returns false when it had to request permissions; the camera then opens from
                    // onRequestPermissionsResult.
                    if (checkpermissionCamera())
                    {
                        openCamera();
                    }

            }
        });

        btn_imageCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadImageCurrentCity(imgCurrentCity);
            }
        });


        btn_InstagramShare = (FloatingActionButton)(view.findViewById(R.id.btn_InstagramShare));
        btn_InstagramShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                aSmartRun = statistic.getRoute();
                // When read or write storage is missing, the request is sent and this tap does
                // nothing, so the user has to tap again after granting.
                if (!checkAndRequestPermissionsStorage()) {
                    return;
                }

                // Renders the whole capture container, stats included, into one bitmap, which is
                // the image that actually gets shared.
                final Bitmap captureBmp = TransformationOfImage.getInstance().createBitmapFromView(captureView,getContext());

                URI linkImage = Glide.getPhotoCacheDir(getContext()).toURI();
                Bitmap iv = ((BitmapDrawable)imgCurrentCity.getDrawable()).getBitmap();
                // Starts as the uri of the image currently shown; it is kept only if saving the
                // capture throws, because the try block replaces it.
                Uri uriT = (Uri)imgCurrentCity.getTag();

                try {
                    // Saves the rendered capture to public storage and returns its uri, or null.
                    uriT = AppUtils.getInstance().createExternalStoragePublicPicture(captureBmp,getContext(),false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // With no uri at all, the flow falls back to the asynchronous lookup and download
                // of the city picture.
                if (uriT != null)
                {
                    shareUri_Instagram(uriT,statistic);
                }
                else{
                    instagramShare(aSmartRun,statistic);
                }
            }

        });

        TXT_Number_KM_Left = view.findViewById(R.id.TXT_Number_KM_Left);
        TXT_Time_Navigation = view.findViewById(R.id.TXT_Time_Navigation);
        TXT_Speed = view.findViewById(R.id.TXT_Speed);

        // The texts come from the strings formatted once in onCreate, so they do not update while
        // the view is alive.
        TXT_Number_KM_Left.setText(number_km_left);
        TXT_Time_Navigation.setText(time_navigation);
        TXT_Speed.setText(speed);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filenamePhoto", filenamePhoto);
    }

    /**
     * Creates a timestamped file under Pictures and asks the camera app to write the full image
     * there. It returns silently if the file path cannot be made or if no camera activity
     * resolves.
     */
    private void openCamera(){
        Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 1 = image media type
        fileUriPhoto = getOutputMediaFileUri(1);
        if (fileUriPhoto == null) return;
        filenamePhoto = fileUriPhoto.getPath();
        File myFile = new File(fileUriPhoto.getPath()).getAbsoluteFile();
        // Because EXTRA_OUTPUT is set, camera apps usually return no data Intent, which is why
        // onActivityResult falls back to fileUriPhoto.
        intentCam.putExtra(MediaStore.EXTRA_OUTPUT,fileUriPhoto);

        if (intentCam.resolveActivity(getContext().getPackageManager()) != null){
            startActivityForResult(intentCam,REQUEST_IMAGE_CAPTURE_CAM);
        }
    }

    /**
     * Null propagates from getOutputMediaFile when the folder cannot be created or the type is
     * unsupported.
     */
    private Uri getOutputMediaFileUri(int type) {
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /**
     * Builds the path Pictures/<app name string>/IMG_<yyyyMMdd_HHmmss>.jpg for type 1, or VID_…mp4
     * for type 3. Any other type gives null. Only the directory is created here, not the file.
     */
    private File getOutputMediaFile(int type) {

        String path = getContext().getResources().getString(fileNameID);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.d(path, "failed to create directory");
                return null;
            }
        }

        // The timestamp resolves to seconds, so two captures in the same second get the same name
        // and the second one overwrites the first.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile;

        // 1 = image, 3 = video
        if (type == 1){
            mediaFile = new File(dir.getPath()+File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == 3) {
            mediaFile = new File(dir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }


    private File getFileFromStorage(String filename)
    {

        return  new File(filename);
    }

    /**
     * Shows the city picture in imgCurrentCity. The displayed image is the original bitmap, while
     * the copy saved to the thumbnail path and kept as the view's tag is the rounded one. Unlike
     * picked images, this path does not show the reset button.
     */
    private void loadImageCurrentCity(ImageView img)
    {

        Context context = getActivity().getApplicationContext();

        Context context1 = getContext();

        // Cities without an "I0" entry in their image map are skipped, so the button does nothing
        // for them.
        if(currentCity.getImageCity().get("I0") == null)
        {
            return;
        }


        currentCity.getCityPicture(getContext(),new onCityPictureFetched() {

            @Override
            public void onCompletion(Bitmap bitmapFetched) {

                // A failed fetch arrives as null and leaves the current image in place.
                if(bitmapFetched == null){ return;}

                Bitmap resizedCityPic = TransformationOfImage.getInstance().drawIntoRectangeRounded(bitmapFetched);

                currentCityPic = bitmapFetched;
                imgCurrentCity.setImageBitmap(currentCityPic);
                File myFileThumbnailPath = AppUtils.getInstance().getThumbnailPath(currentCity.getName(),getContext());
                try {
                    // The thumbnail file is named after the city, so each load overwrites that
                    // city's previous thumbnail.
                    Uri uri = AppUtils.getInstance().createExternalStoragePublicPicture(resizedCityPic,myFileThumbnailPath,getContext());
                    imgCurrentCity.setTag(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Sends the file at mediaPath with the given MIME type through a chooser titled "Share to".
     */
    private void createInstagramIntent(String type, String mediaPath){
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType(type);

        // Create the URI from the media
        File media = new File(mediaPath);
        Uri uri = Uri.fromFile(media);

        // Add the URI to the Intent.
        share.putExtra(Intent.EXTRA_STREAM, uri);

        // Create chooser
        Intent chooser = Intent.createChooser(share, "Share to");
        startActivity(chooser);
    }

    /**
     * Fallback used when the capture could not be saved; the actual work continues asynchronously
     * in checkCityPictureURLAndShareOnInstagram.
     */
    public void instagramShare(final Route aSmartRun ,Statistic statistic)
    {
        File myFile = AppUtils.getInstance().getThumbnailPath(currentCityName,getContext());
        Uri uri = (Uri.fromFile(myFile));

        checkCityPictureURLAndShareOnInstagram(aSmartRun,statistic);
    }

    /**
     * Reads City/<key>/ImageCity/I0 once, builds a Storage reference under the configured storage
     * URL plus /ImageCity/ from the stored value, and hands it on. Nothing happens when the route
     * has no city.
     */
    private void checkCityPictureURLAndShareOnInstagram(final Route aSmartRun,final Statistic stats)
    {
        if(aSmartRun.getCity() != null) {

            DatabaseReference reference = AppUtils.getInstance().getmDatabase().child("City" + "/" + aSmartRun.getCity().getKey() + "/" + "ImageCity/I0");

            // Keeps this node mirrored in the local cache, so later single reads can be answered
            // from it.
            reference.keepSynced(true);

            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
                    StorageReference referenceStorage = firebaseStorage.getReferenceFromUrl(AppUtils.getInstance().getFirebaseURLStorage() + "/ImageCity/" + dataSnapshot.getValue());
                    shareInstagram(aSmartRun,stats,referenceStorage);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

            });
        }


    }

    /**
     * Launches a picker over external image content; the result arrives in onActivityResult under
     * REQUEST_IMAGE_CAPTURE_GALERY.
     */
    private void openGallery(){
        //pick an intent image, then load it into the imageview


        Uri imageSelection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Intent intentGalery = new Intent(Intent.ACTION_PICK, imageSelection);
        intentGalery.setType("image/*");

        startActivityForResult(Intent.createChooser(intentGalery,"Choose application to select picture "),REQUEST_IMAGE_CAPTURE_GALERY);

    }

    /**
     * Requires API 24 because getOrientation uses the framework ExifInterface constructor that
     * takes an InputStream.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera can answer in three ways: a small bitmap in the "data" extra, a uri in
        // getData, or no Intent with the image written to fileUriPhoto. Each path ends by rotating
        // the image by its EXIF tag, showing it, tagging the view with its uri and showing reset.
        if (requestCode == REQUEST_IMAGE_CAPTURE_CAM) {
                if(data != null){
                    if(data.getExtras() != null){
                        Bitmap captureBmp = (Bitmap)data.getExtras().get("data");
                        if (captureBmp != null)
                        {
                            // The in-memory thumbnail has no uri, so it is inserted into
                            // MediaStore to get one that both the EXIF read and the view tag can
                            // use.
                            Uri tempUri = getImageUri(getContext(),captureBmp);
                            int orientation = getOrientation(tempUri);
                            Log.d("getorientation2","="+orientation);
                            Bitmap bitmapRotate = rotateBitmap(orientation,captureBmp);
                            imgCurrentCity.setImageBitmap(bitmapRotate);
                            resetButton.setVisibility(View.VISIBLE);
                            imgCurrentCity.setTag(tempUri);
                        }

                    }
                    else{
                        // An Intent without extras is expected to carry a content uri; if getData
                        // is also null, nothing is shown.
                        Uri uri = data.getData();
                        if (uri != null)
                        {
                            try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                            int orientation = getOrientation(uri);
                            Log.d("getorientation2","="+orientation);
                            Bitmap bitmapRotate = rotateBitmap(orientation,bitmap);
                            imgCurrentCity.setImageBitmap(bitmapRotate);
                            resetButton.setVisibility(View.VISIBLE);
                            imgCurrentCity.setTag(uri);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The saved-file fallback runs only when no result Intent came back at all, not
                // when an Intent arrived without a usable image.
                if(data  == null){
                    if (fileUriPhoto != null){
                        try {

                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), fileUriPhoto);
                            int orientation = getOrientation(fileUriPhoto);
                            Log.d("getorientation2","="+orientation);
                            Bitmap bitmapRotate = rotateBitmap(orientation,bitmap);
                            imgCurrentCity.setImageBitmap(bitmapRotate);
                            imgCurrentCity.setTag(fileUriPhoto);
                            resetButton.setVisibility(View.VISIBLE);
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE_GALERY){
            // A cancelled picker usually returns no Intent, and the early return leaves the
            // current image in place.
            if(data  == null){ return;}
            Uri uri = data.getData();

            {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                    int orientation = getOrientation(uri);
                    Log.d("getorientation3","="+orientation);
                    // rotateBitmap recycles the decoded bitmap when it rotates, so only
                    // bitmapRotate may be used afterwards.
                    Bitmap bitmapRotate = rotateBitmap(orientation,bitmap);
                    TransformationOfImage.getInstance().drawIntoRectangeRounded(bitmapRotate);
                    imgCurrentCity.setImageBitmap(bitmapRotate);
                    imgCurrentCity.setTag(uri);
                    Uri tempUri = (Uri)imgCurrentCity.getTag();
                    resetButton.setVisibility(View.VISIBLE);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Inserts the bitmap into the MediaStore image collection with the title "Title" and parses
     * the returned string into a content uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);

        return Uri.parse(path);
    }
    /**
     * Returns the raw EXIF orientation tag rather than degrees. A missing tag gives 1 (normal),
     * and a stream that cannot be read leaves 0, which rotateBitmap treats as its default and
     * returns the bitmap unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private int getOrientation(Uri selectedImage)
    {
        int orientation = 0;
        InputStream in = null;
        ExifInterface exif = null;
        try
        {
            in = getContext().getContentResolver().openInputStream(selectedImage);
            exif = new ExifInterface(in);
            Log.d("getPath","="+selectedImage.getPath()+" ///exif= "+exif);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            Log.d("getorientation","="+orientation);
        }
        catch (IOException e) { }
        finally
        {
            // The stream is closed whether or not parsing succeeded, and close errors are ignored.
            try { if (in != null) in.close(); } catch (IOException e) { }
        }


        if (orientation != 0) {
            if (null != exif) {

                getRotation(orientation, exif);
            }
        }

        return orientation;
    }

    /**
     * Maps the EXIF orientation tag to degrees: 6 gives 90, 3 gives 180, 8 gives 270, and any
     * other value, including the normal value 1, gives 0.
     */
    private int getRotation(int orientation, ExifInterface exif) {
        int rotate = 0;
        int orientation1 = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);
        switch (orientation1) {
            case 6:
                rotate = 90;
                break;
            case 3:
                rotate = 180;
                break;
            case 8:
                rotate = 270;
                break;
        }
        return rotate;
    }

    /**
     * Takes an EXIF orientation tag and returns a transformed copy. For example, tag 6
     * (ORIENTATION_ROTATE_90) sets a 90 degree rotation matrix. Normal and unknown tags return the
     * same bitmap object. When a copy is made, the input bitmap is recycled and callers must stop
     * using it.
     */
    public static Bitmap rotateBitmap( int orientation,Bitmap bitmap ) {
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            // Vertical flip is a 180 degree rotation followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            // Transpose and transverse combine a quarter turn with a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        try {
            // The final true asks for bilinear filtering while the pixels are transformed.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return bmRotated;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Waits for Storage to resolve a download URL, uses that only as a success signal, and then
     * loads the picture by the city's in-memory "I0" key. It saves the picture as the city
     * thumbnail, shows it, tags the view and shares it. Failures and network errors end the chain
     * silently.
     */
    private void shareInstagram(final Route aSmartRun , final Statistic stats,StorageReference reference)
    {
        reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(final Uri uri) {

                Log.d("URI", uri.getPath());

                final String imageCityKeyFirebase = currentCity.getImageCity().get("I0");

                // The fragment may have detached while the download URL was resolving; without a
                // context there is nowhere to load or show the image.
                if ((getContext() != null) && (imageCityKeyFirebase != null))
                {

                    AppUtils.getInstance().loadImageFileWithName(imageCityKeyFirebase,"/ImageCity/", getContext(),new onBitmapFetched() {
                                @Override
                                public void onCompletion(Bitmap bitmapFetched) throws IOException {
                                    Uri tempUri = AppUtils.getInstance().createExternalStoragePublicPicture(bitmapFetched,AppUtils.getInstance().getThumbnailPath(currentCityName,getContext()),getContext());
                                    imgCurrentCity.setImageURI(tempUri);
                                    imgCurrentCity.setTag(tempUri);
                                    shareUri_Instagram(tempUri,statistic);
                                }

                                @Override
                                public void onInternetError() {

                                }

                            }
                    );
                }

            }
        });
    }

    /**
     * Sends the image uri through a chooser only when some activity can handle image sends, and
     * shows a toast otherwise. The route's name becomes the title, and a string resource becomes
     * the text.
     */
    private void shareUri_Instagram(Uri uri,Statistic statistic)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null){
            final Route run = statistic.getRoute();
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_COMPONENT_NAME, run.getDescription().getValue());
            shareIntent.putExtra(Intent.EXTRA_TITLE,run.getName().getValue());
            shareIntent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.SHARE_YOUR_EXPERIENCE_VIA_SOCIAL_NETWORK));
            startActivity(Intent.createChooser(shareIntent,"Share to"));
        }
        else{
            Toast.makeText(getContext(),getString(R.string.NO_APP_CAN_SUPPORT_SHARE),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the first activity handling image/jpeg sends whose package or activity name,
     * lowercased, contains shareType, and pins the Intent to that package. shareType must itself
     * be lowercase to match. When no activity handles image sends at all, the method returns
     * without any toast.
     */
    private void initShareIntent(final String shareType) {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");

        // gets the list of activities that can handle the intent.
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(shareType)
                        || info.activityInfo.name.toLowerCase().contains(shareType)) {
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                Toast.makeText(getActivity(), "share_type not found in Device", Toast.LENGTH_SHORT).show();
                return;
            }

            startActivity(Intent.createChooser(share, "Select"));
        }
    }
    /**
     * Returns the text after the last dot, for example "photo.jpg" gives "jpg". With no dot,
     * lastIndexOf gives -1, the substring starts at 0, and the whole name is returned, so "README"
     * gives "README".
     */
    public static String getFileExtension(File f) {
        String ext = "";
        String fileName = f.getName();
        try {
            ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            ext = "";
        }
        return ext;
    }

    /**
     * Returns a file named by the current milliseconds followed by extension in a folder at the
     * root of external storage. extension must include its dot, for example ".jpg" gives
     * "<millis>.jpg". The file itself is not created here.
     */
    private File getTemporaryImageFile(String extension) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ShareWInstagramTmpFolder");
        if (!folder.exists()) {
            boolean result = folder.mkdir();
            try {
                // An empty .nomedia file keeps the media scanner from listing the temporary
                // images; it is only written when the folder is first made.
                File f = new File(folder, ".nomedia");
                f.createNewFile();
            } catch (Exception e) {

            }
        }

        String fileName = String.valueOf(System.currentTimeMillis());
        return new File(folder, fileName + extension);
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Camera capture here also needs write access for the output file, so both permissions are
     * checked. If either is missing, both are requested under REQUEST_CAMERA_PERMISSION and the
     * method returns false.
     */
    private boolean checkpermissionCamera()
    {

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
            return false;
        }

        userGavePermission_CAMERA = true;
        return true;

    }

    /**
     * Requests only the storage permissions still missing, under REQUEST_ID_MULTIPLE_PERMISSIONS.
     * It returns true only when read and write are both already held.
     */
    private  boolean checkAndRequestPermissionsStorage() {

        List<String> listPermissionsNeeded = new ArrayList<>();
        listPermissionsNeeded.clear();

        if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // The request is sent through the activity, so the result goes to the activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

}
