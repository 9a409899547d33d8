/*
 * Checks how MediaPicker turns a picked content Uri into a MediaFile. The test runs the picker
 * against a fake Gallery content provider that serves one PNG written to the cache directory.
 * Gallery's MIME type and query rows depend on the Uri path. That lets one provider give an image
 * with a file path, a non-image, and an image with no row. Results are handed to onActivityResult
 * directly, and the callback collects each MediaFile, null included.
 */
package io.lorralor.sharedmodule.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
    /** A gallery that holds one PNG image; a .txt name is text, and /doc/ names have no row. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates can reach the file written by the
         * test, which must set it before any query or open.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        /**
         * The type depends only on the path suffix, so the notes.txt Uri is the only one shown
         * here typed as text.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".txt") ? "text/plain" : "image/png"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            // Paths under /doc/ return an empty cursor with the _data column but no row.
            if (!uri.getPath().startsWith("/doc/"))
                cursor.addRow(new Object[] {image.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every Uri opens the same image, whatever its path.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedImageBecomesAMediaFileWithItsSizeAndOtherPicksAnswerToo() throws IOException {
        // A ComponentActivity is used, which the picker's constructor takes.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        Gallery.image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
            // A 40 by 30 image, which the picker must report as its size.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri uri = Uri.parse("content://gallery/1");
        // Robolectric's resolver serves this exact Uri's stream from the supplier. Each call opens
        // a fresh stream, so every read starts at the beginning of the file.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(Gallery.image);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        MediaPicker picker = new MediaPicker(activity);
        List<MediaFile> picked = new ArrayList<>();
        picker.show(MediaPicker.PickType.IMAGE, false, file -> { picked.add(file); return Unit.INSTANCE; });

        // The result is fed straight to the picker as if the system had returned it after show.
        picker.onActivityResult(4999, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(MediaFile.Type.IMAGE, picked.get(0).getType());
        // Size is reported as width, then height.
        assertEquals(List.of(40, 30), picked.get(0).getSize());
        assertEquals(Gallery.image.getPath(), picked.get(0).getPath());
        // An image that already fits the size is kept as it is, usable.
        Bitmap fitting = picked.get(0).resizeBitmap(100);
        assertFalse(fitting.isRecycled());
        assertEquals(40, fitting.getWidth());

        // A text file gives null; an image whose provider has no row for it has no path.
        picker.onActivityResult(4999, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/notes.txt")));
        picker.onActivityResult(4999, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/doc/1")));
        // The callback is called with null for the text pick, so the list keeps one entry per
        // result.
        assertNull(picked.get(1));
        // With no _data row, the picked image still becomes a MediaFile, with an empty path.
        assertEquals("", picked.get(2).getPath());
    }
}
