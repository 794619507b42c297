/*
 * Captures a photo with the device camera app and uploads it to an S3 bucket. instantiate builds a
 * TakePictureController and hands it to GuiGlobals as the picture manager. takePicture checks
 * camera and storage permissions, then either requests them or fires an image-capture intent that
 * writes into a new file in the public Pictures directory, and installs activityResultListener on
 * the main activity. When the result arrives, the listener resolves LocationID, starts a
 * background upload of a non-empty file under that location, and schedules the OnGetPicture
 * handler with the generated image name. imagePath carries the file path from capture to upload
 * and is cleared when the upload task finishes.
 */
package led.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedApplication;
import led.android.MainActivity;
import led.app2.AppLogger;
import led.core.Context2;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.gui.FragmentHost;
import led.util.PathResolver;

public class TakePictureManager extends InstanceFactory {

    @Override
    public Instance instantiate(LedData value, Instance parent) {
        ScopedElement scopedElement = new TakePictureController(this, value, parent);
        scopedElement.initialize();
        GuiGlobals.setPictureManager((TakePictureController)scopedElement);
        return scopedElement;
    }

    public static class TakePictureController extends ScopedElement {

        public static String TAG = "TakePictureManager";
        private Object locationId;
        /**
         * Absolute path of the file the camera app is asked to write into; set by createImageFile
         * and cleared in finishUpload.
         */
        String imagePath;
        private FragmentHost viewController;
        private LedDataSource onGetPicture;
        private CognitoCachingCredentialsProvider credentialsProvider;

        public static interface ActivityResultListener {
            void onActivityResult(int requestCode, int resultCode, Intent intent);
        }

        /**
         * Runs when the main activity forwards a capture result; requestCode and resultCode are
         * not checked, so a cancelled capture is told apart only by the file still being empty.
         */
        ActivityResultListener activityResultListener = new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {

                // LocationID is resolved inside a fresh stack call because this runs from an
                // activity callback, outside any script step; the finally block pops that context
                // even if resolution throws.
                Context2 newContext = getRuntime().beginStackCall(LedData.empty(), true);

                final String locationId;
                try {
                    locationId = getLocationId();
                } finally {
                    getRuntime().endStackCall(newContext);
                }

                // createTempFile leaves an empty file, so a length of zero means the camera app
                // wrote nothing.
                if (imagePath != null && new File(imagePath).length() != 0) {

                    // The current time in milliseconds names the upload; for example 12345 under
                    // location L1 gives the key L1/camera_uploads/12345.jpeg.
                    String imageName = String.valueOf(System.currentTimeMillis());
                    UploadPictureTask uploadPictureTask = new UploadPictureTask();
                    uploadPictureTask.execute(new String[]{locationId, imageName, imagePath});
                    // The listener is scheduled right away with the image name, not after the
                    // upload ends, and the loop drains all pending runtime work before returning.
                    getRuntime().schedule(getPictureListener(), LedData.fromObject(imageName, "imageName"));
                    while (getRuntime().runPending());
                }

            }
        };


        public TakePictureController(InstanceFactory instanceFactory, LedData inbox, Instance parent) {
            super(instanceFactory, inbox, parent);
        }


        public LedData resolveLocationId(ValueResolver ctx) {
            if (locationId == null) locationId = getParam("LocationID");
            return resolveData(locationId, ctx);
        }

        public String getLocationId() {
            return resolveStringValue(resolveLocationId(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "LocationID");
        }


        public FragmentHost getViewController() {
            // Looked up once from the OnViewController parameter and then cached.
            if (viewController == null) viewController = (FragmentHost)getInstance("OnViewController");
            return viewController;
        }

        public LedDataSource getPictureListener() {
            if (onGetPicture == null) onGetPicture = (LedDataSource)getInstance("OnGetPicture");
            return onGetPicture;
        }


        @Override
        public PathResolver.Match getMatchFor(String attr) {
            // Only OnGetPicture and OnViewController resolve as attribute paths; any other name
            // gives an empty match.
            if ("OnGetPicture".equals(attr))
                return new PathResolver.SimpleMatch(getPictureListener(), false);
            else if ("OnViewController".equals(attr))
                return new PathResolver.SimpleMatch(getViewController(), false);
            else
                return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> result = new ArrayList<>();
            // Only the picture listener counts as a child; the view controller is left out.
            if (getPictureListener() != null) result.add(getPictureListener());
            return result;
        }


        public void setActivityResultListener(ActivityResultListener activityResultListener) {
            // Requires the main frame's context to be the MainActivity, whose pictureHandler field
            // receives the capture result.
            MainActivity mainActivity = (MainActivity) GuiGlobals.getMainFrame().getContext();
            mainActivity.pictureHandler = activityResultListener;
        }

        public void takePicture() {

            // Both camera and external-storage write permission must be granted to start the
            // capture; if either is missing, both are requested together.
            if ((ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(LedApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startCameraIntent();
            } else {
                requestCameraPermissions();
            }
        }

        public void startCameraIntent() {

            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(GuiGlobals.getMessageHandler().getPackageManager()) != null) {

                // Create the File where the photo should go
                File pictureFile = null;
                Uri photoUri = null;
                try {
                    pictureFile = createImageFile();
                    // The file is shared with the camera app through the app's FileProvider, whose
                    // authority is the package name plus .provider.
                    photoUri = FileProvider.getUriForFile(LedApplication.getAppContext(),
                            LedApplication.getAppContext().getPackageName() + ".provider", pictureFile);
                } catch (IOException ex) {
                    AppLogger.getInstance().error(TAG, " startTakePictIntent getUriForFile error: " + ex);
                }
                // Continue only if the File was successfully created
                if (pictureFile != null) {
                    // EXTRA_OUTPUT makes the camera app write the full image into pictureFile
                    // instead of returning a thumbnail.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    if (takePictureIntent.resolveActivity(GuiGlobals.getMessageHandler().getPackageManager()) != null) {
                        GuiGlobals.getMessageHandler().startActivityForResult(takePictureIntent, 12);
                    }
                }
            }
            // The listener is installed on every call, even when no camera activity or file was
            // available.
            setActivityResultListener(activityResultListener);
        }


        private void requestCameraPermissions() {


            if (!ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) GuiGlobals.getMainFrame().getContext(), Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) GuiGlobals.getMainFrame().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                // The user's answer is delivered to the main activity, not to this controller, so
                // no capture starts from here.
                ActivityCompat.requestPermissions((MainActivity) GuiGlobals.getMainFrame().getContext(), new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 2);
            } else {
                ActivityCompat.requestPermissions((MainActivity) GuiGlobals.getMainFrame().getContext(), new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 2);
            }
        }

        private File createImageFile() throws IOException {
            // The file name starts with the current milliseconds, and createTempFile adds a unique
            // suffix before .jpg.
            File image = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            );
            // Recording the path here is what lets the result listener find and upload the photo
            // later.
            imagePath = image.getAbsolutePath();
            return image;
        }

        /**
         * doInBackground receives the locationId, imageName and imagePath array, and its return
         * value reaches onPostExecute on the main thread.
         */
        private class UploadPictureTask extends AsyncTask {
            @Override
            protected Object doInBackground(Object[] objects) {
                return uploadImage((String[])objects);
            }

            @Override
            protected void onPostExecute(Object object) {
                finishUpload((String)object);
            }

            protected String uploadImage(String... params) {
                // A new credentials provider is built for each upload and stored in the
                // controller's field, replacing any earlier one.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        GuiGlobals.getMessageHandler(),
                        "YOUR_AWS_ACCOUNT_ID",
                        "YOUR_IDENTITY_POOL_ID",
                        "YOUR_UNAUTH_ROLE_ARN",
                        "YOUR_AUTH_ROLE_ARN",
                        Regions.EU_WEST_1
                );
                AccessControlList acl = new AccessControlList();
                // The object is uploaded with read access granted to all users.
                acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
                // The key is location/camera_uploads/name.jpeg in the applications-files bucket,
                // so the params A1, 42 and /x.jpg give A1/camera_uploads/42.jpeg.
                PutObjectRequest por = new PutObjectRequest("applications-files", params[0] + "/" + "camera_uploads" + "/" + params[1] + ".jpeg", new java.io.File(params[2])).withAccessControlList(acl);
                try {
                    s3Client.putObject(por);
                } catch (AmazonClientException ex) {
                    AppLogger.getInstance().error(TAG, " uploadImage error: " + ex);
                    // On a client error null is returned, otherwise the image name, and
                    // finishUpload receives the result in both cases.
                    return null;
                }
                return params[1];
            }

            protected void finishUpload(String result) {

                AppLogger.getInstance().info(TAG, "Successful!");
                // Clearing imagePath ends this capture; the next capture sets it again in
                // createImageFile.
                imagePath = null;
                super.onPostExecute(result);
            }
        }

    }
}
