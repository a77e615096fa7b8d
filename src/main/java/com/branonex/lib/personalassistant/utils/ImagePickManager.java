/*
 * Lets an activity get an image from the camera or the gallery, optionally cropped, and copies it
 * into a uniquely named JPEG under imagePath. pickImage first asks for storage write permission,
 * then creates the folders, .nomedia markers and temp files, then shows a dialog for choosing the
 * source. The picker and crop screens report back only through onActivityResult, which the host
 * activity must forward. Camera and gallery results pass through cropImage, which either opens the
 * crop screen or saves at once; saveImage copies the image, deletes the temp files and hands the
 * new file URI to the listener.
 */
package com.branonex.lib.personalassistant.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.soundcloud.android.crop.Crop;
import com.branonex.lib.personalassistant.permission.CheckPermissionUtil;
import com.baurine.permissionutil.PermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImagePickManager {

    // request codes
    private final int REQUEST_CAMERA = 11, REQUEST_GALLERY = 12;

    /**
     * Built once, when the class loads, from the external storage root; it ends with a separator,
     * so names can be appended directly.
     */
    private final static String storagePath =
            Environment.getExternalStorageDirectory() + File.separator + "NoteMate" + File.separator;
    /**
     * Final home of saved images; the trailing separator lets ".nomedia" be appended directly.
     */
    public final static String imagePath = storagePath + File.separator + "Images" + File.separator;

    public enum ImagePickSource {CAMERA, GALLERY, CHOOSE}

    private ImagePickSource mImagePickSource = ImagePickSource.CHOOSE;
    /**
     * mCropAfterPick decides in cropImage whether the crop screen opens; mAsSquare only matters
     * when it does.
     */
    private boolean mCropAfterPick = false, mAsSquare;

    // Folder path for Captured image.
    private final String tempPath = storagePath + "tmp";

    // File path for Captured image.
    private final String capturedImagePath = tempPath + File.separator + "captured.jpg";

    /**
     * The crop screen writes its output here, and handleCropPictureResult reads it back.
     */
    private final String croppedImagePath = tempPath + File.separator + "cropped.jpg";

    /**
     * Null until initImagePicker runs, so the camera and result paths depend on pickImage having
     * completed first.
     */
    private File capturedImageFile;

    /**
     * When true, the dialog offers a third choice that reports a null URI.
     */
    private boolean showRemove;

    private File cropedImageFile;

    private Activity mActivity;

    /**
     * Receives the file URI of the saved copy, or null when the user chose Remove.
     */
    public interface OnImagePickedListener {
        void onImagePicked(Uri uri);
    }

    private OnImagePickedListener onImagePickedListener;

    public ImagePickManager(Activity activity) {
        this.mActivity = activity;
    }

    // builder method

    public ImagePickManager setPicker(ImagePickSource imagePickSource) {
        mImagePickSource = imagePickSource;
        return this;
    }

    public ImagePickManager setCropAfterPick(boolean cropAfterPick) {
        mCropAfterPick = cropAfterPick;
        return this;
    }

    public ImagePickManager setOnImagePickerListener(OnImagePickedListener listener) {
        this.onImagePickedListener = listener;
        return this;
    }

    public ImagePickManager showRemove(boolean showRemove) {
        this.showRemove = showRemove;
        return this;
    }

    public ImagePickManager setCropAsSquare(boolean cropAsSquare) {
        this.mAsSquare = cropAsSquare;
        return this;
    }

    /**
     * If permission is refused, nothing else happens and the listener is never called.
     */
    public void pickImage() {
        CheckPermissionUtil.checkWriteSd(mActivity, new PermissionUtil.ReqPermissionCallback() {
            @Override
            public void onResult(boolean allow) {
                if (allow) {
                    // create necesssaary folder to store images
                    initImagePicker();

                    // show a dialog to select image source
                    showChoosePicker();
                }
            }
        });

    }

    /**
     * mkdirs and createNewFile leave existing folders and files untouched, so repeated picks reuse
     * the same temp files.
     */
    private void initImagePicker() {

        File tempFolder = new File(tempPath);
        File imageFolder = new File(imagePath);

        // create directory if not present
        tempFolder.mkdirs();
        imageFolder.mkdirs();

        File noMediaToTemp = new File(tempFolder + File.separator + ".nomedia");
        File noMediaToImage = new File(imagePath + ".nomedia");

        // create an no media file to hide all files from gallery
        try {
            // Failures here are only logged; picking continues.
            noMediaToTemp.createNewFile();
            noMediaToImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // create an captured image file
        capturedImageFile = new File(capturedImagePath);
        cropedImageFile = new File(croppedImagePath);

        try {
            // The files exist before the camera or crop screen is given their URIs.
            capturedImageFile.createNewFile();
            cropedImageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog to choose the image source
     */
    private void showChoosePicker() {

        // The click handler matches on these exact labels, not on positions, so any text change
        // must be made in both places.
        final List<String> options = new ArrayList<>();
        options.add("Take Photo");
        options.add("Choose from Library");

        if (showRemove) {
            options.add("Remove");
        }

        // fill an arry with added options
        final String[] items = options.toArray(new String[0]);

        // create an builder for dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals("Take Photo")) {
                    pickFromCamera();
                } else if (items[which].equals("Choose from Library")) {
                    pickFromGallery();
                } else if (items[which].equals("Remove")) {
                    if (onImagePickedListener != null) {
                        // A null URI tells the listener to clear the current image.
                        onImagePickedListener.onImagePicked(null);
                    }
                    dialog.dismiss();
                }
            }
        });
        // Nothing is shown for a finishing activity, and the listener then hears nothing.
        if (!mActivity.isFinishing()) {
            builder.show();
        }
    }

    private void pickFromCamera() {

        // create an intent to pick image from camera
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match a FileProvider declared in the app manifest; the camera writes
        // the photo into capturedImageFile through this content URI.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(mActivity, "com.branonex.notemate.fileprovider", capturedImageFile));
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result returns to the host's onActivityResult with REQUEST_CAMERA.
        mActivity.startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    private void pickFromGallery() {
        // Picks from the shared images collection, wrapped in a chooser so the user can select the
        // app.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        mActivity.startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_GALLERY);
    }


    /**
     * set  the image  as  cropable or not
     * @param uri image uri
     * @param isCapedImage whether its an captured image
     */
    private void cropImage(Uri uri, boolean isCapedImage) {

        // With cropping on, the crop screen writes to cropedImageFile and returns with
        // Crop.REQUEST_CROP, which leads to handleCropPictureResult and then saveImage.
        if (mCropAfterPick) {
            // open UI to crop image
            Crop crop = Crop.of(uri, Uri.fromFile(cropedImageFile));
            if (mAsSquare) {
                // Locks the crop frame to a 1:1 aspect ratio.
                crop.asSquare();
            }
            crop.start(mActivity);
        } else {
            saveImage(uri, isCapedImage);
        }
    }

    /**
     * isTempImage is true for camera and crop results and false for gallery ones.
     */
    private void saveImage(Uri uri, boolean isTempImage) {

        // get captured file
        File imageFile = new File(uri.getPath());

        // A random UUID name, such as one ending in ".jpg" under imagePath, so repeated picks
        // never overwrite earlier images.
        File requiredImageFile = new File(imagePath, UUID.randomUUID().toString() + ".jpg");

        try {
            // copy temp file or picked content to required file
            copy(uri, requiredImageFile);
            // delete tmp image
            capturedImageFile.delete();
            // Both temp files are removed after a successful copy, even when only one was used;
            // the next pickImage recreates them.
            cropedImageFile.delete();
        } catch (IOException e) {
            // No copy, so the listener is not told of a file that is missing or incomplete.
            e.printStackTrace();
            return;
        }

        // Gallery images belong to the user's library and are left in place.
        if (isTempImage) {
            imageFile.delete();
        }

        if (onImagePickedListener != null) {
            onImagePickedListener.onImagePicked(Uri.fromFile(requiredImageFile));
        }
    }

    /**
     * Opens the source through the content resolver, so the same code reads file URIs and gallery
     * content URIs.
     */
    private void copy(Uri src, File dst) throws IOException {

        // Reads a file URI or a gallery's content URI alike.
        FileInputStream inStream = new ParcelFileDescriptor.AutoCloseInputStream(
                mActivity.getContentResolver().openFileDescriptor(src, "r"));
        FileOutputStream outStream = null;
        try {
            // The output is opened inside the try, so the input is still closed if opening the
            // output throws.
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies inChannel.size() bytes starting at position 0 into the destination.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            inStream.close();
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /**
     * The host activity must call this from its own onActivityResult and pass every code through.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled. Any other code, and any unknown request code, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                handleCameraResult();
            } else if (requestCode == REQUEST_GALLERY) {
                handleGalleryIntent(data);
            } else if (requestCode == Crop.REQUEST_CROP) {
                // result of the crop screen
                handleCropPictureResult();
            }
        }

    }

    private void handleCropPictureResult() {
        // Crop output is always a temp file, so it is marked for deletion after copying.
        saveImage(Uri.fromFile(cropedImageFile), true);
    }

    private void handleCameraResult() {
        // The photo was written to capturedImageFile through the FileProvider URI, so its file URI
        // is read back here.
        cropImage(Uri.fromFile(capturedImageFile), true);
    }

    private void handleGalleryIntent(Intent data) {
        Uri selectedImage = data.getData();
        cropImage(selectedImage, false);
    }

}
