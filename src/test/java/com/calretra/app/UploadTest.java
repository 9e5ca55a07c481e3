/*
 * Checks how MainActivity answers Gecko file prompts: picking from the system picker, taking a
 * camera photo, and the rules of FileSelectionScope and SupportPhotoCapture beneath them. A prompt
 * is raised through the session's prompt delegate and the started intent is read from the
 * Robolectric shadow. A result is then fed back with receiveResult, and the GeckoResult is awaited
 * for the URIs the page gets. Picked content is copied into the app's storage and named by its
 * bytes, not by its source name. A null URI array means the prompt was dismissed.
 */
package com.calretra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * PNG and JPEG file signatures followed by zero padding, so the copy can tell the types apart
     * by content.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0};
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 0};

    /** Each test has its own data folder, but FileProvider keeps the roots it saw per process. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches path roots in a private static map; clearing it before each test
        // makes the new data folder's roots be read again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Gecko asks for a file; returns the intent the app started for it. */
    private static Intent ask(MainActivity activity, GeckoResult<?>[] result, int type, int capture) {
        GeckoSession session = activity.session;
        result[0] = session.getPromptDelegate().onFilePrompt(session,
                new FilePrompt(type, new String[] {"image/*"}, capture) { });
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Uri[] answer(GeckoResult<?> result) throws InterruptedException {
        PromptResponse[] response = new PromptResponse[1];
        ((GeckoResult<PromptResponse>) result).accept(value -> response[0] = value);
        Host.await(() -> response[0] != null);
        return response[0].uris;
    }

    private static Uri file(Context context, String name, byte[] bytes) throws IOException {
        return Uri.fromFile(Files.write(new File(context.getFilesDir(), name).toPath(), bytes).toFile());
    }

    @Test
    public void pickedFilesAreCopiedAndConfirmedAnEmptyOneIsRefused() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(9);
        MainActivity activity = controller.get();
        GeckoResult<?>[] result = new GeckoResult<?>[1];
        // A multiple pick without capture opens the content picker with the prompt's MIME filter.
        Intent pick = ask(activity, result, FilePrompt.Type.MULTIPLE, FilePrompt.Capture.NONE);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[] {"image/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The names a and b carry no extension, so the .png and .jpg endings checked below come
        // from the content.
        ClipData clip = ClipData.newRawUri("", file(activity, "a", PNG));
        clip.addItem(new ClipData.Item(file(activity, "b", JPEG)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        Uri[] cached = answer(result[0]);
        assertTrue(cached[0].getPath().endsWith("/selected.png"));
        assertTrue(cached[1].getPath().endsWith("/selected.jpg"));
        assertTrue(new File(cached[1].getPath()).isFile());

        pick = ask(activity, result, FilePrompt.Type.SINGLE, FilePrompt.Capture.NONE);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(file(activity, "empty", new byte[0])));
        // An empty file dismisses the prompt with a toast.
        assertNull(answer(result[0]));
        assertEquals("图片为空，请重新选择", ShadowToast.getTextOfLatestToast());
        pick = ask(activity, result, FilePrompt.Type.SINGLE, FilePrompt.Capture.NONE);
        // Cancelling also dismisses the prompt with null.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(answer(result[0]));
        // Destroying the activity removes the cached copies.
        controller.pause().stop().destroy();
        assertFalse(new File(cached[0].getPath()).exists());
    }

    @Test
    public void cameraPhotoIsConfirmedOrDiscarded() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(9);
        MainActivity activity = controller.get();
        GeckoResult<?>[] result = new GeckoResult<?>[1];
        // User capture asks for the front camera (facing 1) and hands the camera an output URI
        // from the app's camera authority.
        Intent camera = ask(activity, result, FilePrompt.Type.SINGLE, FilePrompt.Capture.USER);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calretra.app.camera", output.getAuthority());
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows the same activity instance handles rotation and can receive the pending
        // camera result.
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        // The camera writes to EXTRA_OUTPUT, so RESULT_OK with no data is enough.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(new File(answer(result[0])[0].getPath()).isFile());
        File cache = new File(activity.getCacheDir(), "support-camera");

        // A raw capture value of 1 gets no facing extra; cancelling returns null and keeps the
        // earlier photo, leaving one file.
        camera = ask(activity, result, FilePrompt.Type.SINGLE, 1);
        assertFalse(camera.hasExtra("android.intent.extras.CAMERA_FACING"));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(answer(result[0]));
        assertEquals(1, cache.list().length);

        // checkActivities makes Robolectric throw when no activity resolves an intent; the prompt
        // with no MIME types then ends with null and leaves no new file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GeckoSession session = activity.session;
        assertNull(answer(session.getPromptDelegate().onFilePrompt(session,
                new FilePrompt(FilePrompt.Type.SINGLE, null, FilePrompt.Capture.USER) { })));
        assertEquals(1, cache.list().length);
    }

    private static void refused(FileSelectionScope scope, FileSelectionScope.Ticket ticket,
                                InputStream input, String[] accepted, String message) {
        try {
            // The declared type is null in every refusal checked here.
            scope.copy(ticket, input, null, accepted);
            fail(message);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
        }
    }

    @Test
    public void selectionScopeRules() throws Exception {
        FileSelectionScope scope = new FileSelectionScope(RuntimeEnvironment.getApplication().getCacheDir());
        FileSelectionScope.Ticket ticket = scope.begin();
        // Only one ticket may be open at a time.
        try {
            scope.begin();
            fail();
        } catch (IllegalStateException expected) { }
        // The sniffed PNG type overrides the declared text/plain.
        assertEquals("image/png", scope.copy(ticket, new ByteArrayInputStream(PNG), "text/plain", null).mime);
        // The declared type is lower-cased and its parameters are dropped when no signature
        // matches.
        assertEquals("text/plain", scope.copy(ticket, new ByteArrayInputStream(new byte[] {'h'}),
                "Text/Plain; charset=utf-8", new String[] {"*/*"}).mime);
        // '%' matches no image type, so it is refused under an image pattern written with spaces
        // and upper case.
        refused(scope, ticket, new ByteArrayInputStream(new byte[] {'%'}), new String[] {" IMAGE/* "}, "所选文件格式不支持");
        // PNG signature plus IMAGE_LIMIT more bytes; the bulk read reports counts without writing,
        // so the total passes the limit by the signature's length.
        InputStream large = new SequenceInputStream(new ByteArrayInputStream(PNG), new InputStream() {
            private long left = FileSelectionScope.IMAGE_LIMIT;
            @Override public int read() { return -1; }
            @Override public int read(byte[] buffer, int offset, int length) {
                if (left <= 0) return -1;
                int count = (int) Math.min(length, left);
                left -= count;
                return count;
            }
        });
        refused(scope, ticket, large, null, "单张图片最多20MB");
        // The first bulk read cancels the ticket, so the copy stops with the cancel message.
        refused(scope, ticket, new ByteArrayInputStream(new byte[100_000]) {
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                scope.cancel(ticket);
                return super.read(buffer, offset, length);
            }
        }, null, "已取消选择图片");
        // After cancel, a new ticket can begin.
        FileSelectionScope.Ticket next = scope.begin();
        // Starting at 2 counts the two files kept from the first ticket, so the cache reaches
        // CACHE_FILES and one more copy is refused.
        for (int index = 2; index < FileSelectionScope.CACHE_FILES; index++) {
            scope.copy(next, new ByteArrayInputStream(JPEG), null, null);
        }
        refused(scope, next, new ByteArrayInputStream(JPEG), null, "已选择的文件过多");
        // Completion can be claimed once per ticket.
        assertTrue(scope.claimCompletion(next));
        assertFalse(scope.claimCompletion(next));
    }

    @Test
    public void cameraCacheRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The camera cache folder is the parent of a capture's file.
        File old = new File(new SupportPhotoCapture(context).file.getParentFile(), "old.jpg");
        // A file 25 hours old is removed when the next capture is constructed.
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 25L * 3_600_000L));
        new SupportPhotoCapture(context);
        assertFalse(old.exists());
        // 62 more files fill the folder, so the next construction fails with the full message.
        for (int index = 2; index < 64; index++) new File(old.getParentFile(), "f" + index).createNewFile();
        try {
            new SupportPhotoCapture(context);
            fail();
        } catch (IOException expected) {
            assertEquals("Camera cache full", expected.getMessage());
        }
        // Dating every file to the epoch lets the next construction succeed again.
        for (File item : old.getParentFile().listFiles()) item.setLastModified(0);
        new SupportPhotoCapture(context);
    }
}
