/*
 * Lets a WebView page pick image files: openChooser starts a chooser for content that can also
 * offer the camera, and the host activity turns the result into Uris with getResultUris, or
 * answers with cancelCallbacks when nothing is picked. The state shared between these calls is the
 * stored file-path callback and the camera file path, set around openChooser and read when the
 * result arrives. setIncludeCamera must run before openChooser and before permissions are
 * requested, since it changes both the camera choice and the static permissions list.
 */
package kr.cyvolia.ui2;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import kr.cyvolia.util.UriPathResolver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileChooser {
    /**
     * Static, so it is shared by every FileChooser; the last setIncludeCamera call on any instance
     * decides it.
     */
    public static String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    private String cameraPhotoPath;
    private String chooserTitle = "File Chooser";
    private String acceptType = "image/*";
    private boolean includeCamera = true;
    private Context context;

    public FileChooser(Context context) {
        this.context = context;
    }

    public void setIncludeCamera(boolean includeCamera) {
        this.includeCamera = includeCamera;
        if (includeCamera) {
            // Camera capture writes a new file to public storage, hence write storage and camera
            // on top of read.
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            return;
        }
        permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return this.filePathCallback;
    }

    /**
     * Passing null tells WebView the selection was cancelled. Each callback is cleared so it is
     * answered at most once. A camera file that was left empty is removed.
     */
    public void cancelCallbacks() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        if (cameraPhotoPath != null) {
            // The stored path has a "file:" prefix, so parsing it as a Uri and taking its path
            // yields the plain file path.
            File photo = new File(Uri.parse(cameraPhotoPath).getPath());
            if (photo.length() == 0) {
                photo.delete();
            }
            cameraPhotoPath = null;
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random digits after the timestamp prefix and creates an empty .jpg
        // in the public Pictures folder for the camera to fill.
        return File.createTempFile(timeStamp, ".jpg", storageDir);
    }

    public Uri[] getResultUris(Intent data) {
        Uri[] results = null;
        try {
            if (data == null) {
                // If there is not data, then we may have taken a photo
                if (cameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            } else if (data.getData() != null) {
                String dataString = data.getDataString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else {
                    // Below Lollipop the picked Uri is resolved to a file path and given a "file:"
                    // scheme.
                    results = new Uri[]{Uri.parse("file:" + UriPathResolver.getPath(context, data.getData()))};
                }
            } else if (data.getClipData() != null) {
                List<Uri> pickedUris = new ArrayList<>();
                final ClipData clipData = data.getClipData();
                // Multiple picks arrive as ClipData items, one Uri per item, in item order.
                for (int idx = 0; idx < clipData.getItemCount(); idx++) {
                    final ClipData.Item item = clipData.getItemAt(idx);
                    pickedUris.add(item.getUri());
                }
                results = pickedUris.toArray(new Uri[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when data holds nothing usable, or when no camera path exists for an empty result,
        // or when parsing throws before results is set.
        return results;
    }

    public void openChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera file is made only when the camera is offered.
        if (includeCamera && takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored with a "file:" prefix so getResultUris and cancelCallbacks can parse it
                // as a Uri.
                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // EXTRA_OUTPUT makes the camera write the image to this file, so the result
                // usually carries no data, the case getResultUris maps to cameraPhotoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                // Without a file to write to, the camera is left out of the chooser.
                takePictureIntent = null;
            }
        }

        Intent[] extraIntents;
        if (takePictureIntent != null) {
            extraIntents = new Intent[]{takePictureIntent};
        } else {
            extraIntents = new Intent[0];
        }

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType(acceptType);
        // Several files may be picked; those come back as ClipData.
        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // The context must be an Activity; the chooser's result returns to its onActivityResult
        // with request code 100.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);

        // When the camera is wanted but unavailable, the extra is still set, with an empty array.
        if (includeCamera) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        }

        ((Activity) context).startActivityForResult(chooserIntent, 100);
    }

}
