/*
 * Resolves image URIs to file paths and decodes image files into downsampled bitmaps turned
 * upright from their EXIF orientation. getScaledBitmap halves the size until both sides fit a
 * limit. getScaledCropBitmap center-crops to a target aspect ratio through a region decoder and
 * then resizes to the target. Both read the EXIF orientation tag and rotate through
 * getOrientedBitmap as the last step, so target sizes refer to the upright image.
 */
package com.cyrelio.conference.android.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class MediaFileHelper {

    private MediaFileHelper() {
    }

    /**
     * Reads the DATA column of the first row the URI resolves to. It returns null when the query
     * gives no cursor or no rows.
     */
    public static String getPhotoPathFromUri(ContentResolver contentResolver, Uri photoUri) {
        String photoPath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = contentResolver.query(photoUri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                // An empty cursor gives no path.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    photoPath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return photoPath;
    }

    public static Bitmap getScaledBitmap(String filePath, int maxDimen) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads dimensions; it returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int dimen1 = options.outWidth;
        int dimen2 = options.outHeight;
        int scale = 0;
        // Integer halving until both sides fit. For 4000x3000 with maxDimen 1000 it goes
        // 2000x1500, then 1000x750, so scale is 2 and inSampleSize is 4.
        while (dimen1 > maxDimen || dimen2 > maxDimen) {
            dimen1 /= 2;
            dimen2 /= 2;
            scale++;
        }
        // A fresh Options object leaves inJustDecodeBounds false, so this decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = (int) Math.pow(2.0, scale);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        int photoOrientation = getPhotoOrientation(filePath);
        return getOrientedBitmap(bitmap, photoOrientation);
    }

    public static Bitmap getScaledCropBitmap(String filePath, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int photoOrientation = getPhotoOrientation(filePath);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        int realTargetWidth = targetWidth;
        int realTargetHeight = targetHeight;
        // A stored image rotated 90 or 270 degrees has the target swapped to match the unrotated
        // pixels.
        if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_90
                || photoOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            realTargetWidth = targetHeight;
            realTargetHeight = targetWidth;
        }
        int scale = 0;
        float scaledWidth = imgWidth;
        float scaledHeight = imgHeight;
        // Stops before a halving would bring either side to or below the target, so the subsampled
        // region stays at least target size. For 4000x3000 toward 500x500 it goes 2000x1500, then
        // 1000x750. It stops at 1000/2, because 500 is not above 500, so scale is 2.
        while (scaledWidth / 2 > realTargetWidth && scaledHeight / 2 > realTargetHeight) {
            scaledWidth /= 2;
            scaledHeight /= 2;
            scale++;
        }
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        scaleOptions.inSampleSize = (int) Math.pow(2.0, scale);
        BitmapRegionDecoder bitmapRegionDecoder;
        try {
            // If the region decoder cannot open the file, the method returns null.
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(filePath, true);
        } catch (IOException e) {
            return null;
        }
        // Calculate our source aspect ratio.
        float sourceAspectRatio = (imgWidth * 1.0f) / imgHeight;
        float desiredAspectRatio = (realTargetWidth * 1.0f) / realTargetHeight;
        int cropWidth;
        int cropHeight;
        if (sourceAspectRatio < desiredAspectRatio) { // Source is taller. Crop top & bottom.
            cropWidth = imgWidth;
            cropHeight = Math.round(imgWidth / desiredAspectRatio);
        } else if (sourceAspectRatio > desiredAspectRatio) { // Source is wider. Crop left &
            // right.
            cropHeight = imgHeight;
            cropWidth = Math.round(imgHeight * desiredAspectRatio);
        } else {
            // Equal aspect ratios. The source IS cropped.
            cropHeight = imgHeight;
            cropWidth = imgWidth;
        }
        // Keeps each crop side at least 1 when rounding gives zero for extreme aspect ratios.
        if (cropWidth == 0)
            cropWidth = 1;
        if (cropHeight == 0)
            cropHeight = 1;
        // Now find that offset to shift.
        int xCropOffset = Math.round((imgWidth - cropWidth) / 2);
        int yCropOffset = Math.round((imgHeight - cropHeight) / 2);
        Rect cropRect = new Rect(xCropOffset, yCropOffset, imgWidth
                - xCropOffset, imgHeight - yCropOffset);
        Bitmap croppedBitmap = bitmapRegionDecoder.decodeRegion(cropRect,
                scaleOptions);
        bitmapRegionDecoder.recycle();
        // cropWidth is in full-resolution pixels, not subsampled ones. In the 4000x3000 example
        // the crop is 3000x3000 and decodes at 750x750. Since 3000 > 500, it is then resized to
        // exactly 500x500.
        if (cropWidth > realTargetWidth) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap,
                    realTargetWidth, realTargetHeight, true);
            croppedBitmap.recycle();
            croppedBitmap = scaledBitmap;
        }
        return getOrientedBitmap(croppedBitmap, photoOrientation);
    }

    /**
     * Rotates clockwise by the EXIF angle into a new bitmap. Any other value, including flips and
     * undefined, returns src unchanged.
     */
    private static Bitmap getOrientedBitmap(Bitmap src, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return src;
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * An unreadable file or a missing tag gives ORIENTATION_UNDEFINED, which getOrientedBitmap
     * leaves unrotated.
     */
    private static int getPhotoOrientation(String photoPath) {
        int photoOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            photoOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
        }
        return photoOrientation;
    }
}
