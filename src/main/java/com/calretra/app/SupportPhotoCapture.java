/*
 * Prepares one camera capture: the constructor prunes stale files, creates a fresh empty JPEG in a
 * support-camera folder under the cache directory and publishes it as a content URI; intent builds
 * the request letting a camera app write there, revoke withdraws the URI grants, and discard also
 * deletes the file.
 */
package com.calretra.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

final class SupportPhotoCapture {
    final File file;
    final Uri uri;

    SupportPhotoCapture(Context context) throws IOException {
        File root = context.getCacheDir().getCanonicalFile();
        File dir = new File(root, "support-camera");
        // The folder is refused if it is a symbolic link or if its canonical path does not sit
        // directly in the canonical cache root.
        if (Files.isSymbolicLink(dir.toPath()) || (!dir.isDirectory() && !dir.mkdir()))
            throw new IOException("Camera cache unavailable");
        if (!dir.getCanonicalFile().getParentFile().equals(root))
            throw new IOException("Invalid camera cache");
        File[] old = dir.listFiles();
        if (old != null) {
            // Files older than 24 hours are deleted. Then it refuses at 64 or more entries left.
            for (File item : old) {
                if (item.isFile() && item.lastModified()
                        < System.currentTimeMillis() - 24L * 60L * 60L * 1_000L) {
                    item.delete();
                }
            }
            if (dir.list().length >= 64) throw new IOException("Camera cache full");
        }
        file = new File(dir, "camera-" + UUID.randomUUID() + ".jpg");
        // createNewFile fails when the name already exists, so an existing file is never reused.
        if (!file.createNewFile()) throw new IOException("Camera file unavailable");
        uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".camera", file);
    }

    Intent intent(boolean front) {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also set as clip data so the grant flags apply to it when the intent is
        // launched.
        capture.setClipData(ClipData.newRawUri("拍照上传", uri));
        // Camera apps may ignore this extra.
        if (front) capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
        return capture;
    }

    void revoke(Context context) {
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    void discard(Context context) { revoke(context); file.delete(); }
}
