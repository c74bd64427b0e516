/*
 * Reads the picked images as byte arrays on a worker thread and reports back on the main thread.
 * Reads go through the activity's ContentResolver with a size cap. The reply is posted through the
 * activity's mainHandler and matched against pendingPhotoResult by identity, so only the request
 * the activity is still waiting on gets answered. An interrupted reader posts nothing.
 */
package photos;

import android.net.Uri;

import com.pelvotra.echo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import results.ResultCallback;

/**
 * Reads the picked images on the activity's executor and answers on the main thread, but only
 * while the activity still waits for this callback.
 */
public final class PhotoReader implements Runnable {
    public final Collection<Uri> uris;
    public final MainActivity activity;
    public final ResultCallback callback;
    public final int type;

    public PhotoReader(Collection<Uri> uris, MainActivity activity, ResultCallback callback, int i) {
        this.uris = uris;
        this.activity = activity;
        this.callback = callback;
        this.type = i;
    }

    @Override
    public final void run() {
        Object reply;
        try {
            // Images come back in the collection's iteration order.
            ArrayList<byte[]> photos = new ArrayList<>();
            for (Uri uri : uris) {
                photos.add(read(uri));
            }
            reply = photos;
        } catch (Exception e) {
            // One failing image fails the whole batch, because a null reply means error.
            reply = null;
        }
        // onDestroy interrupts the read and answers "cancelled" itself.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Copied into an effectively final local so the lambda can capture it.
        Object photos = reply;
        activity.mainHandler.post(() -> {
            // Identity check: if another request replaced pendingPhotoResult, or it was already
            // cleared, this stale result is dropped.
            if (activity.pendingPhotoResult != callback) {
                return;
            }
            // Cleared before answering, so the same pending result is never answered twice.
            activity.pendingPhotoResult = null;
            if (photos != null) {
                callback.success(photos);
            } else {
                callback.error("photo_read_failed", "Could not read the selected photos", null);
            }
        });
    }

    /** At most imageMaxBytes; a larger image fails. */
    public final byte[] read(Uri uri) throws IOException {
        // try-with-resources closes the stream on every exit path, including the size-limit throw.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null; this turns that into an IOException, so the batch
            // fails like any other read error.
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 64 KiB chunks.
            byte[] buffer = new byte[65536];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                // Checked after each chunk, so at most one chunk beyond the cap is buffered. With
                // a cap of 100000 and full reads, the first chunk holds 65536 bytes and passes.
                // The second brings 131072 and fails.
                if (out.size() > activity.imageMaxBytes) {
                    throw new IOException("Photo larger than " + activity.imageMaxBytes + " bytes");
                }
            }
            return out.toByteArray();
        }
    }
}
