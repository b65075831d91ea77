/*
 * Sharing checks that run after a PC connects. Before each test, connect builds a PcLink,
 * registers a fresh StorageService and starts MainService. It then connects and reads the HTTP
 * upload port and token from the setUploadInfo call recorded on the ShareServer; end destroys the
 * service. The tests drive ShareActivity, FileSaveActivity and ShareChooseActivity and talk to the
 * local HTTP share server over real sockets. They check the ShareServer's recorded calls (often
 * just the last few, through tail), saved files, toasts and started activities. Scanner replaces
 * the media scanner so a scan completes at once, with a fixed uri or, for paths containing
 * "broken", none.
 */
package com.taldevo.bluephone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.taldevo.locator.ServiceManager;
import com.taldevo.services.sharing.HttpShareServer;
import com.taldevo.services.sharing.ShareFileManager;
import com.taldevo.services.sharing.ShareUriHandler;
import com.taldevo.services.storage.StorageService;
import com.taldevo.swig.media_model.MediaType;
import com.taldevo.swig.services.ShareServer;
import com.taldevo.utils.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sharing after a PC connects: share to the PC, save a shared file, the HTTP share server, beaming state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingTest.Scanner.class)
public class SharingTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * One instance per test, registered in connect so tests can read what the app stored.
     */
    private final StorageService storage = new StorageService();
    private Application app;
    private ServiceController<MainService> service;
    private ShareUriHandler handler;
    private ShareServer pc;
    /**
     * port and token are parsed from the recorded setUploadInfo call; every upload request must
     * send the token.
     */
    private int port;
    private String token;

    /** The system media scanner: reports each scanned file under a media uri, or none for a "broken" one. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * The listener is called at once on the calling thread, and only for the first path.
         */
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            l.onScanCompleted(paths[0], paths[0].contains("broken") ? null : Uri.parse("content://media/external/file/7"));
        }
    }

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps parsed roots in this static cache across tests; clearing it makes
        // them be built again for this test's app directories.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PcLink link = new PcLink(app, false);
        // Registered after the PcLink constructor empties the locator; registering earlier would
        // have been wiped.
        ServiceManager.getInstance().register(StorageService.class, storage);
        service = PcLink.waitFor(app, PcLink.ADDRESS);
        link.connect();
        PcLink.idleUntil(PcLink::connected);
        handler = ServiceManager.getInstance().get(ShareUriHandler.class);
        pc = ReflectionHelpers.getField(handler, "shareServer");
        // For a call list such as [setUploadInfo(8080, abc)], this gives port 8080 and token
        // "abc"; \w+ limits the token to word characters.
        Matcher m = Pattern.compile("setUploadInfo\\((\\d+), (\\w+)\\)").matcher(pc.getCalls().toString());
        assertTrue(m.find());
        port = Integer.parseInt(m.group(1));
        token = m.group(2);
    }

    @After
    public void end() {
        service.destroy();
    }

    /**
     * Returns a view of the last n recorded calls; it throws if fewer than n have been recorded.
     */
    private List<String> tail(int n) {
        List<String> calls = pc.getCalls();
        return calls.subList(calls.size() - n, calls.size());
    }

    private ShareActivity share(Intent intent) {
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static Intent send(String type, Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    private static File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        // Creates the directory if it is missing, writes the text as UTF-8 and returns the file.
        return Files.write(new File(dir, name).toPath(), text.getBytes(UTF_8)).toFile();
    }

    private static HttpURLConnection get(String url, String header, String value) throws IOException {
        // Opening does not send anything; the request is made on the first read of a status,
        // header or body.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (header != null) {
            c.setRequestProperty(header, value);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // getInputStream throws for error statuses, so body is used only on responses expected to
        // succeed.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private HttpURLConnection upload(String path, String name, String... header) throws IOException {
        HttpURLConnection c = get("http://127.0.0.1:" + port + path, "x-upload-token", token);
        // Extra headers come as name/value pairs, so ("save-picture", "true") adds one header.
        for (int i = 0; i < header.length; i += 2) {
            c.setRequestProperty(header[i], header[i + 1]);
        }
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        c.setDoOutput(true);
        // The multipart body has a single part, with the given file name and the text "hi phone",
        // ending at the closing boundary XX. It is sent when the caller reads the response.
        c.getOutputStream().write(("--XX\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhi phone\r\n--XX--\r\n").getBytes(UTF_8));
        return c;
    }

    private String status(String head) throws IOException {
        // A raw socket allows a missing or oversized Content-Length, which HttpURLConnection would
        // otherwise fill in from the body.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("POST /uploadfiles HTTP/1.1\r\n" + head + "Connection: close\r\n\r\n").getBytes(UTF_8));
            // Connection: close lets readAllBytes end at the reply's end. Characters 9 to 11 are
            // the status code, as in "HTTP/1.1 403 Forbidden", which gives "403".
            return new String(s.getInputStream().readAllBytes(), UTF_8).substring(9, 12);
        }
    }

    /**
     * A URL inside shared text is sent to the PC as openUri with a type taken from its extension
     * and an empty name. The second case shows the surrounding "(" and ")." being left out of the
     * URL.
     */
    @Test
    public void sharedTextUrlIsOpenedOnPc() {
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://example.com/a.pdf")).isFinishing());
        assertEquals(List.of("openUri(https://example.com/a.pdf, application/pdf, )"), tail(1));
        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Our new page (https://shop.example.io/spring.html)."));
        assertEquals(List.of("openUri(https://shop.example.io/spring.html, text/html, )"), tail(1));
    }

    @Test
    public void sharedStreamIsServedToPc() throws Exception {
        shadowOf(app).grantPermissions(READ);
        // The stream is a FileProvider uri for a file in the cache's shared_files directory, which
        // the app can open once READ is granted.
        share(send("application/pdf", android.support.v4.content.FileProvider.getUriForFile(app,
                "com.taldevo.alienware.mobileconnect.fileprovider", file(new File(app.getCacheDir(), "shared_files"), "notes.pdf", "pdf body"))));
        // The PC is given an https address on loopback at the share port with the file's name. The
        // test captures everything after the scheme and fetches it again over http.
        Matcher m = Pattern.compile("openUri\\(https(://127\\.0\\.0\\.1:" + port + "/\\S+), application/pdf, notes\\.pdf\\)").matcher(tail(1).get(0));
        assertTrue(m.matches());
        assertEquals("pdf body", body(get("http" + m.group(1), null, null)));
    }

    @Test
    public void sharedFileIsSavedScannedAndStored() throws Exception {
        shadowOf(app).grantPermissions(READ);
        Uri src = Uri.fromFile(file(app.getFilesDir(), "report.pdf", "report"));
        // The "save" extra sends the file to storage rather than to the PC, and the activity
        // finishes right away.
        assertTrue(Robolectric.buildActivity(FileSaveActivity.class, send("application/pdf", src).putExtra("save", true))
                .setup().get().isFinishing());
        // A PDF lands in the Other folder under external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "BluePhone/Other/report.pdf");
        assertEquals("report", Files.readString(saved.toPath()));
        StorageService.Media media = storage.getMedia().get(0);
        // The scanner's uri is recorded with type DOCUMENT for the PDF.
        assertEquals("content://media/external/file/7 DOCUMENT", media.uri + " " + media.type);
        Robolectric.buildActivity(FileSaveActivity.class, send("application/pdf", Uri.fromFile(file(app.getFilesDir(), "broken.pdf", "b")))
                .putExtra("save", true)).setup();
        // A file the scanner reports without a uri is still saved but not added to storage, so the
        // media count stays at 1.
        assertTrue(new File(saved.getParentFile(), "broken.pdf").exists());
        assertEquals(1, storage.getMedia().size());
    }

    @Test
    public void uploadIsOfferedInChooser() throws Exception {
        // Without save headers, the upload is kept in the cache and offered to the user.
        HttpURLConnection c = upload("/uploadfiles", "hi.txt");
        assertEquals(200, c.getResponseCode());
        // The chooser activity starts after the upload is handled, so the test waits for it on the
        // main looper.
        PcLink.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent offer = shadowOf(app).getNextStartedActivity();
        String uri = "content://com.taldevo.alienware.mobileconnect.fileprovider/shared_files/Other/hi.txt";
        assertEquals(uri, offer.getStringExtra("ShareChooseActivity.EXTRA_URI"));
        assertEquals("hi phone", Files.readString(new File(app.getCacheDir(), "shared_files/Other/hi.txt").toPath()));
        ShareChooseActivity chooser = Robolectric.buildActivity(ShareChooseActivity.class, offer).create().get();
        // The chooser wraps a view intent for the offered uri; its type is text/plain here.
        Intent view = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri + " text/plain", view.getData() + " " + view.getType());
    }

    @Test
    public void beamingStateReachesPc() throws Exception {
        // With pointer_speed 3, a connected sink also starts the pointer adjustment dialog; with
        // 0, below, it does not.
        Settings.System.putInt(app.getContentResolver(), "pointer_speed", 3);
        beam("SINK_CONNECTED");
        assertEquals(List.of("setBeamingActive(true)", "setPictureBeaming(true)"), tail(2));
        assertEquals(BeamingAdjustMousePointerDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        beam("SINK_DISCONNECTED");
        beam("SOURCE_DISCONNECTED");
        // Sink and source disconnects each send the same pair of false calls.
        assertEquals(List.of("setBeamingActive(false)", "setPictureBeaming(false)",
                "setBeamingActive(false)", "setPictureBeaming(false)"), tail(4));
        Settings.System.putInt(app.getContentResolver(), "pointer_speed", 0);
        beam("SINK_CONNECTED");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void beam(String action) {
        // Sent with the app's broadcast permission, so only receivers that hold it get it; idling
        // then delivers it.
        app.sendBroadcast(new Intent("com.taldevo.bluephone.action.BEAMING_" + action), PermissionUtils.getBroadcastPermission(app));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadRangeEtagAndSendingOff() throws Exception {
        String url = "http" + handler.resolve(Uri.fromFile(file(app.getFilesDir(), "d.txt", "0123456789"))).uri.toString().substring(5);
        HttpURLConnection full = get(url, null, null);
        assertEquals("0123456789", body(full));
        assertEquals("10", full.getHeaderField("Content-Length"));
        // Sending back the ETag from the full response gives 304 Not Modified.
        assertEquals(304, get(url, "If-None-Match", full.getHeaderField("ETag")).getResponseCode());
        // Range 2-4 is inclusive, so bytes at index 2, 3 and 4 of "0123456789" give "234" out of a
        // total of 10.
        HttpURLConnection part = get(url, "Range", "bytes=2-4");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-4/10", part.getHeaderField("Content-Range"));
        assertEquals("234", body(part));
        // The last byte has index 9, so a range starting at 10 is unsatisfiable and gets 416.
        assertEquals(416, get(url, "Range", "bytes=10-").getResponseCode());
        HttpShareServer server = ReflectionHelpers.getField(handler, "httpServer");
        String fd = "http://127.0.0.1:" + port + server.addFileDescriptor(ParcelFileDescriptor.open(
                file(app.getFilesDir(), "f.txt", "fd body"), ParcelFileDescriptor.MODE_READ_ONLY), "text/plain").getPath();
        assertEquals("fd body", body(get(fd, null, null)));
        // A second request still returns the whole body, so serving a descriptor does not use it
        // up.
        assertEquals("fd body", body(get(fd, null, null)));

        // A second server on loopback and port 0 (any free port), built with false as its last
        // argument, answers 403 to a GET for a file it holds. It is stopped in finally so its port
        // is freed even if the assertion fails.
        HttpShareServer off = new HttpShareServer("127.0.0.1", 0, app, false);
        off.start();
        try {
            Uri u = off.addFile(file(app.getFilesDir(), "e.txt", "e"));
            assertEquals(403, get("http://127.0.0.1:" + off.getListeningPort() + u.getPath(), null, null).getResponseCode());
        } finally {
            off.stop();
        }
    }

    @Test
    public void uploadsLandByKindAndStopEmptiesTheCache() throws Exception {
        // With save-picture, the upload goes to external storage; adding x-mms-attachment keeps it
        // in the cache instead. Neither starts an activity.
        assertEquals(200, upload("/uploadfiles", "pic.txt", "save-picture", "true").getResponseCode());
        assertEquals(200, upload("/uploadfiles", "m.txt", "save-picture", "true", "x-mms-attachment", "true").getResponseCode());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "BluePhone/Other/pic.txt").exists());
        // The unicode endpoint takes the file name as Base64 of its UTF-8 bytes and stores it
        // under the decoded "héllo.txt".
        String name = java.util.Base64.getEncoder().encodeToString("h\u00e9llo.txt".getBytes(UTF_8));
        assertEquals(200, upload("/uploadfilesunicode", name).getResponseCode());
        File cache = new File(app.getCacheDir(), "shared_files");
        assertTrue(new File(cache, "Other/m.txt").exists() && new File(cache, "Other/h\u00e9llo.txt").exists());
        MainService.getLocalBinder().requestDisconnect();
        PcLink.idleUntil(() -> !PcLink.connected());
        // Disconnecting leaves the cache's shared_files directory empty.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void uploadTokenSizeAndNameRules() throws Exception {
        // A request is refused with 403 without a token or with a wrong token. It is also refused
        // with a declared length of 1048576001 bytes, even when the token is valid.
        assertEquals("403", status("Content-Length: 0\r\n"));
        assertEquals("403", status("x-upload-token: bad\r\nContent-Length: 0\r\n"));
        assertEquals("403", status("x-upload-token: " + token + "\r\nContent-Length: 1048576001\r\n"));
        // A valid token with no length and no body gives 500.
        assertEquals("500", status("x-upload-token: " + token + "\r\n"));
        ShareFileManager files = ServiceManager.getInstance().get(ShareFileManager.class);
        // A name with "../" is refused with null, and nothing is written outside the target
        // directory.
        assertNull(files.saveFile(file(app.getFilesDir(), "x", "x"), new File(app.getCacheDir(), "box"), "../x", false));
        assertFalse(new File(app.getCacheDir(), "x").exists());
    }

    @Test
    public void shareFailuresEndInToasts() {
        // Each case finishes the activity with a toast. An unopenable content uri and an ftp uri
        // give "Unable to share"; text without a link gives "Unsupported type".
        assertTrue(share(new Intent(Intent.ACTION_VIEW, Uri.parse("content://gone"))).isFinishing());
        assertEquals("Unable to share", ShadowToast.getTextOfLatestToast());
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no link")).isFinishing());
        assertEquals("Unsupported type", ShadowToast.getTextOfLatestToast());
        assertTrue(share(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://host/a.txt"))).isFinishing());
        assertEquals("Unable to share", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionFlow() throws Exception {
        Uri f = Uri.fromFile(file(app.getFilesDir(), "p.png", "png"));
        String[] perms = {READ};
        int n = pc.getCalls().size();
        // Without READ, sharing a file uri asks for the permission first and sends nothing to the
        // PC.
        ShareActivity a = share(send("image/png", f));
        assertEquals(READ, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        // A denial while a rationale is due shows a dialog. Pressing its positive button still
        // sends nothing, as the call count shows.
        a.onRequestPermissionsResult(1001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(n, pc.getCalls().size());
        ShareActivity b = share(send("image/png", f));
        b.onRequestPermissionsResult(1001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        // Cancelling the rationale dialog finishes the second activity once the looper runs.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        shadowOf(app).grantPermissions(READ);
        // Once granted, the waiting first activity sends the file, named p.png with type
        // image/png.
        a.onRequestPermissionsResult(1001, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(tail(1).get(0).endsWith(", image/png, p.png)"));

        shadowOf(app).denyPermissions(READ);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        FileSaveActivity s = Robolectric.buildActivity(FileSaveActivity.class, send("image/png", f)).setup().get();
        // When no rationale is due, a denial finishes the save activity with a "Can't share"
        // toast.
        s.onRequestPermissionsResult(1001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(s.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't share"));
    }
}
