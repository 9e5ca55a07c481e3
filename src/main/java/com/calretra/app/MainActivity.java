/*
 * The app's start: shows LoadingScreen over a GeckoView and joins the startup, navigation, upload,
 * update, member-session and recovery helpers to one GeckoSession at a time. Each startup attempt
 * opens its own session, and that session's delegates carry the attempt id, so callbacks of an
 * older attempt change nothing.
 */
package com.calretra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebResponse;

public final class MainActivity extends Activity implements WebExtension.MessageDelegate {
    /**
     * The two entry origins. start loads whichever one entry holds, and failover switches to the
     * other; EntryDocument rejects any other value, as NavigationTest shows.
     */
    static final String PUBLIC_ENTRY = "https://www.portal.example/";
    static final String STANDARD_ENTRY = "https://portal.example/";
    /**
     * Must match the app's FileProvider authority; otherwise getUriForFile throws, and download
     * falls back to the download page.
     */
    static final String UPDATE_AUTHORITY = "com.calretra.app.update";
    static final String EXTENSION_URI = "resource://android/assets/member-session/";
    static final String EXTENSION_ID = "member-session@calretra.app";
    /**
     * bindVault registers this activity under this name, so the extension's messages to it reach
     * onMessage.
     */
    static final String NATIVE_APP = "memberSession";
    private static final String LOADING = "正在加载，请稍候…";
    private static final int PICK_FILE = 1;
    private static final int TAKE_PHOTO = 2;

    /**
     * startup hands out attempt ids and tracks progress, connections picks the entry, and recovery
     * and presentation follow crashes and painting. The last two are generic, so RecoveryTest
     * drives them with strings.
     */
    final StartupState startup = new StartupState();
    final StartupConnections connections = new StartupConnections(PUBLIC_ENTRY, STANDARD_ENTRY);
    final RendererRecovery<GeckoSession> recovery = new RendererRecovery<>();
    final PagePresentation<GeckoSession> presentation = new PagePresentation<>();
    /**
     * One worker thread runs manifest fetches, file copies and downloads off the main thread, one
     * at a time and in the order they are submitted; they report back through runOnUiThread.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    LoadingScreen loading;
    GeckoView view;
    /**
     * Replaced by every start(); callbacks compare against it to ignore sessions that have been
     * replaced.
     */
    GeckoSession session;
    private WebExtension extension;
    private DeviceSessionVault vault;
    /**
     * ticket, prompt and promptResult hold the one open file prompt from pick or capture until
     * onActivityResult; photo holds the pending camera capture.
     */
    private FileSelectionScope files;
    private FileSelectionScope.Ticket ticket;
    private SupportPhotoCapture photo;
    private FilePrompt prompt;
    private GeckoResult<PromptResponse> promptResult;
    /**
     * Holds two epoch-millisecond stamps: checkedAt, the last manifest check, and laterAt, the
     * last "later" choice.
     */
    private SharedPreferences updates;
    /**
     * failover changes it and retry does not, so a retry starts on the entry tried last.
     */
    private String entry = PUBLIC_ENTRY;
    private String location;
    /**
     * attempt is the newest startup id. startedAt is in elapsedRealtime, so wall-clock changes do
     * not move the failover window.
     */
    private long attempt;
    private long startedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new GeckoView(this);
        loading = new LoadingScreen(this, this::retry);
        FrameLayout root = new FrameLayout(this);
        root.addView(view);
        root.addView(loading);
        setContentView(root);
        vault = new DeviceSessionVault(this);
        files = new FileSelectionScope(getCacheDir());
        updates = getSharedPreferences("app-update", MODE_PRIVATE);
        start();
        checkForUpdate();
    }

    /** Begins a startup attempt: a new session on the current entry, under the overlay. */
    private void start() {
        // Pages built for older attempts keep their old id, so startup ignores their progress,
        // stops and failures.
        attempt = startup.begin();
        startedAt = SystemClock.elapsedRealtime();
        loading.show(LOADING, "", 0);
        GeckoRuntime runtime;
        try {
            runtime = BundledBrowserRuntime.get(this);
        } catch (IOException failed) {
            startup.error(attempt);
            fail("浏览器组件无法启动");
            return;
        }
        if (session != null) session.close();
        session = new GeckoSession();
        Page page = new Page(attempt);
        session.setProgressDelegate(page);
        session.setNavigationDelegate(page);
        session.setContentDelegate(page);
        session.setPromptDelegate(page);
        session.open(runtime);
        view.setSession(session);
        presentation.attach(session, true);
        // Installation completes later; bindVault then binds whichever session is current at that
        // moment.
        runtime.getWebExtensionController().ensureBuiltIn(EXTENSION_URI, EXTENSION_ID)
                .accept(installed -> {
                    extension = installed;
                    bindVault();
                });
        load();
    }

    private void load() {
        connections.started(entry);
        session.loadUri(EntryDocument.url(entry, PUBLIC_ENTRY, STANDARD_ENTRY));
    }

    /** Loads the other entry while the retry window allows, else fails the attempt. */
    private void failover() {
        // next gets the time spent on this attempt so far; null means no other entry should be
        // tried, which ends the attempt.
        String next = connections.next(entry, SystemClock.elapsedRealtime() - startedAt);
        if (next != null) {
            entry = next;
            load();
            return;
        }
        startup.error(attempt);
        fail("请检查网络后重新连接");
        NativeNetworkProbe.run(BundledBrowserRuntime.proxyPort());
    }

    private void fail(String detail) {
        loading.fail(detail);
        loading.offerRetry();
    }

    private void retry() {
        loading.resetRetry();
        // Clearing the failover history, together with the new startedAt that start sets, gives
        // the new attempt a full failover window.
        connections.reset();
        BundledBrowserRuntime.refreshStartupDns();
        start();
    }

    private void bindVault() {
        // The extension arrives asynchronously, and session is null when the runtime failed. The
        // delegate is set on each session's own controller, so every new session needs this call
        // again.
        if (extension != null && session != null) {
            session.getWebExtensionController().setMessageDelegate(extension, this, NATIVE_APP);
        }
    }

    /** Answers the member-session extension, for trusted pages only. */
    @Override
    public GeckoResult<Object> onMessage(String nativeApp, Object message,
                                         WebExtension.MessageSender sender) {
        // Returning null gives no reply, both to senders that DeviceSessionVault.trusted rejects
        // and to messages that are not JSON objects.
        if (!DeviceSessionVault.trusted(sender.url) || !(message instanceof JSONObject)) return null;
        JSONObject request = (JSONObject) message;
        // Only a type of "write" stores the payload; any other or missing type reads the vault.
        return GeckoResult.fromValue("write".equals(request.optString("type"))
                ? vault.write(request.optJSONObject("payload")) : vault.read());
    }

    @Override
    public void onBackPressed() {
        if (session == null || EntryDocument.initial(location, entry, PUBLIC_ENTRY, STANDARD_ENTRY)) {
            super.onBackPressed();
        } else {
            session.goBack();
        }
    }

    private void recover(GeckoSession crashed) {
        // request accepts only the current session, and no second request while one is pending, so
        // crashes of replaced sessions restart nothing.
        if (recovery.request(crashed, session)) takeRecovery();
    }

    private void takeRecovery() {
        // start() runs to its end, so no start is in flight here, even while the page loads.
        switch (recovery.take(session, false, view.isAttachedToWindow(),
                SystemClock.elapsedRealtime())) {
            // In RecoveryTest, restarts at 0 ms and 2 ms are granted, a third at 3 ms gives LIMIT,
            // and one at 60 003 ms is granted again.
            case START:
                start();
                break;
            case LIMIT:
                // No session is started; recovery now waits for the user's retry.
                startup.error();
                fail("页面多次异常退出，请重新连接");
                break;
            default:
                // NONE, or DEFER: the request stays pending until onResume finds a surface.
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs first, so a recovery deferred while the view had no window starts now.
        takeRecovery();
        // ready holds once the current session has stopped loading successfully and has painted,
        // as RecoveryTest's shown helper arranges.
        if (!presentation.ready(session)) return;
        // Captured now because the pixels arrive later; after a new session or a reset, current is
        // false and the callback does nothing.
        GeckoSession painted = session;
        long generation = presentation.generation();
        view.capturePixels().accept(bitmap -> {
            if (!presentation.current(painted, generation)) return;
            // An 8 x 8 grid of samples across the whole capture.
            int[] pixels = new int[64];
            // Scaling by (size - 1) / 7 puts the first and last samples on the edges: at width
            // 1080, column 3 samples x = 3 * 1079 / 7 = 462.
            for (int index = 0; index < pixels.length; index++) {
                pixels[index] = bitmap.getPixel((index % 8) * (bitmap.getWidth() - 1) / 7,
                        (index / 8) * (bitmap.getHeight() - 1) / 7);
            }
            if (!SurfaceHealth.blank(pixels)) return;
            presentation.reset(painted);
            // repair refuses while the view is hidden and limits how often it passes: in
            // RecoveryTest, 0 ms and 10 000 ms pass, 30 000 ms is refused and 61 000 ms passes.
            if (presentation.repair(painted, presentation.generation(), view.isShown(),
                    view.isAttachedToWindow(), SystemClock.elapsedRealtime())) {
                // Releasing the session and setting it again attaches the same session to the view
                // anew.
                view.releaseSession();
                view.setSession(painted);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The scope is closed before its session directory is deleted.
        files.close();
        try {
            files.deleteClosedSession();
        } catch (IOException ignored) {
            // Left for a later scope's cleanup.
        }
        // Queued tasks still run after shutdown; a running download stops through its isDestroyed
        // check.
        background.shutdown();
        if (session != null) session.close();
        super.onDestroy();
    }

    private GeckoResult<PromptResponse> pick(FilePrompt filePrompt) {
        try {
            // If begin throws IllegalStateException, the prompt is dismissed at once and the open
            // prompt's fields stay untouched.
            ticket = files.begin();
        } catch (IllegalStateException busy) {
            return GeckoResult.fromValue(filePrompt.dismiss());
        }
        prompt = filePrompt;
        promptResult = new GeckoResult<>();
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, filePrompt.mimeTypes)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, filePrompt.type == FilePrompt.Type.MULTIPLE),
                PICK_FILE);
        return promptResult;
    }

    /** Copies the picked files off the main thread, then confirms or dismisses the prompt. */
    private void picked(int resultCode, Intent data) {
        // Local copies, so the background task completes this prompt even if a later prompt
        // replaces the fields.
        FileSelectionScope.Ticket picking = ticket;
        FilePrompt filePrompt = prompt;
        GeckoResult<PromptResponse> response = promptResult;
        if (resultCode != RESULT_OK || data == null) {
            files.cancel(picking);
            response.complete(filePrompt.dismiss());
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multi-selection arrives as ClipData; a single file arrives only as the intent's data
        // URI.
        ClipData clip = data.getClipData();
        if (clip == null) uris.add(data.getData());
        else for (int index = 0; index < clip.getItemCount(); index++) uris.add(clip.getItemAt(index).getUri());
        background.execute(() -> {
            List<FileSelectionScope.Selection> copied = new ArrayList<>();
            try {
                for (Uri uri : uris) {
                    copied.add(files.copy(picking, getContentResolver().openInputStream(uri),
                            getContentResolver().getType(uri), filePrompt.mimeTypes));
                }
                // SelectionException is an IOException, so a refused completion takes the same
                // cleanup path as a failed copy, and its message is the one toasted.
                if (!files.claimCompletion(picking)) {
                    throw new FileSelectionScope.SelectionException("已取消选择图片");
                }
                Uri[] cached = new Uri[copied.size()];
                for (int index = 0; index < cached.length; index++) {
                    // The page receives file URIs of the cached copies, not the provider's URIs.
                    cached[index] = Uri.fromFile(copied.get(index).file);
                }
                runOnUiThread(() -> response.complete(filePrompt.confirm(this, cached)));
            } catch (IOException failed) {
                // The ticket is cancelled and every copy made so far is removed; I/O failures
                // other than SelectionException dismiss the prompt without a toast.
                files.cancel(picking);
                for (FileSelectionScope.Selection selection : copied) {
                    try {
                        files.discard(selection);
                    } catch (IOException ignored) {
                        // The session directory is removed on destroy.
                    }
                }
                runOnUiThread(() -> {
                    if (failed instanceof FileSelectionScope.SelectionException) {
                        Toast.makeText(this, failed.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    response.complete(filePrompt.dismiss());
                });
            }
        });
    }

    private GeckoResult<PromptResponse> capture(FilePrompt filePrompt) {
        SupportPhotoCapture capture = null;
        try {
            capture = new SupportPhotoCapture(this);
            // The flag says whether the page asked for the user-facing camera.
            startActivityForResult(capture.intent(filePrompt.capture == FilePrompt.Capture.USER),
                    TAKE_PHOTO);
        } catch (IOException | ActivityNotFoundException failed) {
            // Partial capture state is discarded and the prompt is dismissed without waiting.
            if (capture != null) capture.discard(this);
            return GeckoResult.fromValue(filePrompt.dismiss());
        }
        photo = capture;
        prompt = filePrompt;
        return promptResult = new GeckoResult<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every PICK_FILE result goes to picked, cancelled or not; any other request code falls
        // through both TAKE_PHOTO branches and is ignored.
        if (requestCode == PICK_FILE) {
            picked(resultCode, data);
        } else if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            photo.revoke(this);
            promptResult.complete(prompt.confirm(this, Uri.fromFile(photo.file)));
        } else if (requestCode == TAKE_PHOTO) {
            photo.discard(this);
            promptResult.complete(prompt.dismiss());
        }
    }

    /** Fetches the first manifest that parses, when a check is due, and offers a newer release. */
    private void checkForUpdate() {
        long now = System.currentTimeMillis();
        // No check is made without a proxy port, because open connects only through the local
        // proxy.
        if (!AppUpdatePolicy.due(now, updates.getLong("checkedAt", 0L),
                AppUpdatePolicy.CHECK_INTERVAL_MS) || BundledBrowserRuntime.proxyPort() == 0) {
            return;
        }
        // Stamped before fetching, so a failed check still waits a full interval.
        updates.edit().putLong("checkedAt", now).apply();
        background.execute(() -> {
            for (String url : AppUpdatePolicy.MANIFEST_URLS) {
                byte[] manifest = new byte[AppUpdatePolicy.MAX_MANIFEST_BYTES];
                int size = 0;
                try (InputStream input = open(url)) {
                    // Reads until end of stream or a full buffer; a longer manifest is cut at
                    // MAX_MANIFEST_BYTES before parsing.
                    for (int read; size < manifest.length
                            && (read = input.read(manifest, size, manifest.length - size)) != -1; ) {
                        size += read;
                    }
                    AppUpdatePolicy.Release release =
                            AppUpdateManifest.parse(Arrays.copyOf(manifest, size));
                    if (AppUpdatePolicy.newer(release, BuildConfig.VERSION_CODE, 0,
                            Build.VERSION.SDK_INT)) {
                        runOnUiThread(() -> offer(release));
                    }
                    // The first manifest that parses ends the search, whether its release is newer
                    // or not; a failing one logs only its exception class, and the next URL is
                    // tried.
                    return;
                } catch (Exception skipped) {
                    Log.w("AppUpdate", "Manifest skipped: " + skipped.getClass().getSimpleName());
                }
            }
        });
    }

    private void offer(AppUpdatePolicy.Release release) {
        // Offers are held back until REMIND_INTERVAL_MS has passed since the last "later" choice,
        // which the negative button stamps.
        if (!AppUpdatePolicy.due(System.currentTimeMillis(), updates.getLong("laterAt", 0L),
                AppUpdatePolicy.REMIND_INTERVAL_MS)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + release.version)
                .setMessage(release.notes)
                .setPositiveButton("立即更新", (dialog, which) ->
                        background.execute(() -> download(release)))
                .setNegativeButton("稍后", (dialog, which) -> updates.edit()
                        .putLong("laterAt", System.currentTimeMillis()).apply())
                .show();
    }

    /** Downloads, checks and installs the release; any failure opens the download page. */
    private void download(AppUpdatePolicy.Release release) {
        // Saved under updates in the cache directory, with the release's file name.
        File apk = new File(new File(getCacheDir(), "updates"), release.fileName());
        try {
            boolean downloaded = false;
            apk.getParentFile().mkdirs();
            // Mirrors are tried in order until one copies and verifies; each try's
            // FileOutputStream truncates whatever a failed try left.
            for (int index = 0; !downloaded && index < release.urls.length; index++) {
                try (InputStream input = open(release.urls[index]);
                     OutputStream output = new FileOutputStream(apk)) {
                    // Throwing here aborts the copy once the activity is destroyed.
                    AppUpdatePolicy.copyAndVerify(input, output, release, bytes -> {
                        if (isDestroyed()) throw new IOException("Update cancelled");
                    });
                    downloaded = true;
                } catch (IOException next) {
                    Log.w("AppUpdate", "Download skipped: " + next.getClass().getSimpleName());
                }
            }
            if (!downloaded) throw new IOException("Update unavailable");
            // The signer that verifiedSigner reads from the APK is checked against the installed
            // app's signers before the installer starts.
            AppUpdateIntegrity.requireInstalledSigner(
                    AppUpdateIntegrity.verifiedSigner(apk, Build.VERSION.SDK_INT), installedSigners());
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this, UPDATE_AUTHORITY, apk),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception failed) {
            // Any exception, including one from the signer check, removes the file and loads the
            // download page in the current session.
            apk.delete();
            runOnUiThread(() -> {
                Toast.makeText(this, "更新失败，请前往下载页面", Toast.LENGTH_LONG).show();
                session.loadUri(AppUpdatePolicy.DOWNLOAD_PAGE);
            });
        }
    }

    @SuppressWarnings("deprecation")
    private byte[][] installedSigners() throws PackageManager.NameNotFoundException {
        Signature[] signatures = getPackageManager()
                .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        byte[][] encoded = new byte[signatures.length][];
        for (int index = 0; index < encoded.length; index++) encoded[index] = signatures[index].toByteArray();
        return encoded;
    }

    /** Opens an HTTPS download through the app's tunnel, which serves as an HTTP proxy. */
    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(
                Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1",
                BundledBrowserRuntime.proxyPort())));
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply fails like any other non-200 status.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Update HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /** The delegates of one session, keyed by the startup attempt that opened it. */
    private final class Page implements GeckoSession.ProgressDelegate,
            GeckoSession.NavigationDelegate, GeckoSession.ContentDelegate,
            GeckoSession.PromptDelegate {
        private final long id;

        Page(long id) {
            this.id = id;
        }

        @Override
        public void onProgressChange(GeckoSession page, int progress) {
            // startup decides whether this attempt's progress counts; the overlay shows the
            // overall value that startup keeps.
            if (startup.progress(id, progress)) loading.show(LOADING, "", startup.progress());
        }

        @Override
        public void onPageStop(GeckoSession page, boolean success) {
            if (success) {
                presentation.content(page);
                // The overlay hides only when startup counts this attempt as ready.
                if (startup.ready(id)) loading.setVisibility(View.GONE);
            } else if (startup.waiting(id)) {
                failover();
            }
        }

        @Override
        public void onLocationChange(GeckoSession page, String url,
                List<GeckoSession.PermissionDelegate.ContentPermission> perms,
                Boolean hasUserGesture) {
            if (page == session) location = url;
        }

        @Override
        public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession page, LoadRequest request) {
            // In NavigationTest, https pages and blob URLs of https origins pass; http, user info,
            // a private IP and a non-default port on the portal host are denied.
            return GeckoResult.fromValue(NavigationPolicy.allowed(request.uri)
                    ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
        }

        /** A new window opens in the same session. */
        @Override
        public GeckoResult<GeckoSession> onNewSession(GeckoSession page, String uri) {
            // Returning null declines a new session, and an allowed popup loads in this one
            // instead. popup accepts null, so isEmpty is what keeps null out.
            if (NavigationPolicy.popup(uri) && !TextUtils.isEmpty(uri)) page.loadUri(uri);
            return null;
        }

        @Override
        public void onExternalResponse(GeckoSession page, WebResponse response) {
            // In NavigationTest, an https APK link opens an ACTION_VIEW intent and an http one
            // opens nothing.
            if (NavigationPolicy.download(response.uri)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.uri)));
            }
        }

        @Override
        public void onFirstComposite(GeckoSession page) {
            presentation.paint(page);
        }

        @Override
        public void onCrash(GeckoSession page) {
            // Crash and kill share one path; recover ignores them for sessions that have been
            // replaced.
            recover(page);
        }

        @Override
        public void onKill(GeckoSession page) {
            recover(page);
        }

        @Override
        public GeckoResult<PromptResponse> onFilePrompt(GeckoSession page, FilePrompt filePrompt) {
            // Prompts without a capture request go to the picker; any other goes to the camera.
            return filePrompt.capture == FilePrompt.Capture.NONE ? pick(filePrompt) : capture(filePrompt);
        }
    }
}
