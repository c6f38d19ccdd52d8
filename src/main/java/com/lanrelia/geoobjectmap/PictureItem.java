/*
 * Copies the image behind a content URI into a temporary file in the cache directory. It then
 * decodes that copy and writes a JPEG thumbnail whose longer side is no more than 128 pixels. The
 * constructor does all the work and throws IOException if the URI cannot be opened or does not
 * hold an image. The owner must call release to delete both files.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A picture picked for a comment: a local copy of the image at the picked URI, and a small JPEG
 * thumbnail of it, both in the cache directory until release().
 */
public class PictureItem {
    private static final int THUMBNAIL_SIZE = 128;
    private final Uri originalUri;
    private final File picture;
    private final File thumbnail;

    public PictureItem(Context ctx, Uri uri) throws IOException {
        originalUri = uri;
        // Both files are created before any copying, so release can always delete the pair.
        picture = File.createTempFile("picture_", ".jpg", ctx.getCacheDir());
        thumbnail = File.createTempFile("thumbnail_", ".jpg", ctx.getCacheDir());
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        // openInputStream can return null, and this turns that case into the same IOException as
        // other read failures.
        if (in == null) throw new IOException("cannot open " + uri);
        OutputStream out = new FileOutputStream(picture);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        if (bitmap == null) {
            // The copy is not a decodable image, so both files are deleted before the constructor
            // fails.
            release();
            throw new IOException("not an image: " + uri);
        }
        // The longer side sets the scale: 1024x768 gives 128/1024 = 0.125, so the thumbnail is
        // 128x96. A 100x50 image gives 1.28, capped at 1, so it keeps its size.
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // The minimum of 1 guards very thin images: for 4000x10 the scale is 0.032, 10 x 0.032
        // rounds to 0, and 1 is used instead.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        OutputStream thumbOut = new FileOutputStream(thumbnail);
        try {
            // Quality 85 of 100, whatever the source format was.
            small.compress(Bitmap.CompressFormat.JPEG, 85, thumbOut);
        } finally {
            thumbOut.close();
        }
    }

    public File getPicture() {
        return picture;
    }

    public File getThumbnail() {
        return thumbnail;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public void release() {
        picture.delete();
        thumbnail.delete();
    }
}
