/*
 * Runs an embedded NanoHTTPD server that lets another device download files registered on this
 * device and upload files to it. Callers register a File, a content Uri or a ParcelFileDescriptor
 * through the add methods. Each gets a URL whose path is a random UUID plus a name, and that path
 * keys fileMap. serve() strips any query string and sends the two upload paths to serveFileUpload.
 * Upload requests need a valid token and a size within the limit, and the file is saved through
 * ShareFileManager. Any other path is served by serveFile with Range and ETag handling, but only
 * when shareToPc is set. start() reads its cache directory from ShareFileManager, so that service
 * must already be started. stop() closes every registered file, empties the map and deletes the
 * cache directory's contents.
 */
package com.taldevo.services.sharing;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.taldevo.locator.ServiceManager;
import com.taldevo.utils.FileNameResolver;
import com.taldevo.utils.NetworkUtils;

import com.google.common.io.ByteStreams;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HttpShareServer extends NanoHTTPD {
    public interface FileUploadListener {
        void onFileUploaded(File file);
    }

    private static final String TAG = "HttpShareServer";
    /**
     * Keyed by the decoded URL path, such as "/<uuid>/a.jpg", and compared with session.getUri()
     * in serve(). A concurrent map is used because the add methods and the request-serving threads
     * can touch it at the same time.
     */
    private Map<String, SharedFile> fileMap = new ConcurrentHashMap<String, SharedFile>();
    private final Handler handler;
    private File cacheDir;
    private final Context context;
    private FileUploadListener listener;
    /**
     * 1000 * 1024 * 1024 = 1,048,576,000 bytes, which fits in an int. It is checked against the
     * Content-Length header before any body is parsed.
     */
    private final long maxUploadSize = 1000 * 1024 * 1024; // 1000 MiB
    private final boolean shareToPc;
    private final ServiceManager services;

    /**
     * @param shareToPc : if true, shared files may be downloaded, else download requests are forbidden
     */
    public HttpShareServer(String hostname, int port, Context c, boolean shareToPc) {
        super(hostname, port);
        Log.d(TAG, "ctr: shareToPc=" + shareToPc);

        context = c;
        this.shareToPc = shareToPc;
        // A Handler built this way is bound to the Looper of the constructing thread, so upload
        // callbacks run on that thread.
        this.handler = new Handler();
        this.services = ServiceManager.getInstance();
    }

    @Override
    protected ServerRunnable createServerRunnable(int readTimeoutMillis) {
        return new ServerRunnable(readTimeoutMillis) {
        };
    }

    @Override
    public void start() throws IOException {
        Log.d(TAG, "start");
        // Uploads that are not saved as pictures land here. getSharedFilesDir() is null until
        // ShareFileManager.start() has run.
        cacheDir = services.getService(ShareFileManager.class).getSharedFilesDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Sets a 30000 ms socket read timeout for each connection.
        super.start(30000);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        super.stop();
        // Closes each registered file's stream and empties the map first, then deletes the
        // uploaded files in the cache directory.
        clearMap();
        clearCache();
    }

    private void clearCache() {
        Log.d(TAG, "clearCache");
        String[] children = cacheDir.list();

        // File.list() returns null when the path is not a readable directory, and in that case
        // nothing is deleted.
        if (children == null) {
            Log.w(TAG, "clearCache() list is null");
            return;
        }

        FileNameResolver.deleteDirectory(cacheDir, false);
    }

    private void clearMap() {
        Log.d(TAG, "clearMap");
        Iterator<String> iter = fileMap.keySet().iterator();

        while (iter.hasNext()) {
            String name = iter.next();
            try {
                // Each SharedFile is closed before its entry is removed through the iterator,
                // which also removes it from the map.
                fileMap.get(name).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            iter.remove();
        }
    }

    /**
     * Takes a full URL returned by an add method and looks it up by its path. It returns null for
     * a URL that was never registered or was cleared by stop().
     */
    public String getMimeType(Uri uri) {
        SharedFile file = fileMap.get(uri.getPath());
        if (file != null) {
            return file.getMimeType();
        } else {
            return null;
        }
    }

    public Uri addFile(File file) {
        final Uri uri = buildUriForName(Uri.fromFile(file));
        fileMap.put(uri.getPath(), new FileBackedSharedFile(file));
        Log.d(TAG, "add() File: " + file.getPath() + " as " + uri.getPath());
        return uri;
    }

    public Uri addContentUri(Uri content) {
        final Uri uri = buildUriForName(content);
        try {
            // The ContentUriFile constructor queries the size at once. If that query fails,
            // nothing is registered and null is returned.
            fileMap.put(uri.getPath(), new ContentUriFile(content, context));
        } catch (FileNotFoundException | CursorIndexOutOfBoundsException exception) {
            Log.e(TAG, "Failed adding to fileMap ex: " + exception);
            return null;
        }
        Log.d(TAG, "add() Content: " + content + " mapped to: " + uri);
        return uri;
    }

    public Uri addFileDescriptor(ParcelFileDescriptor fileDescriptor, String mimeType) {
        Uri uri = buildUriForDescriptor(fileDescriptor);
        fileMap.put(uri.getPath(), new DescriptorSharedFile(fileDescriptor, mimeType));
        Log.d(TAG, "add() Content: " + fileDescriptor + " mapped to: " + uri);
        return uri;
    }

    private Uri buildUriForDescriptor(ParcelFileDescriptor fileDescriptor) {
        // The suffix is "fd" plus the numeric descriptor, for example "fd42".
        return buildUri("fd" + fileDescriptor.getFd());
    }

    private Uri buildUriForName(Uri originalUri) {
        return buildUri(originalUri.getLastPathSegment());
    }

    private Uri buildUri(String suffix) {
        // A fresh UUID segment makes every URL distinct, even when the same file or name is added
        // twice.
        String id = UUID.randomUUID().toString();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.encodedAuthority(getHostname() + ":" + getListeningPort());
        builder.appendPath(id).appendPath(suffix);
        return builder.build();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> headers = session.getHeaders();

        Log.d(TAG, "serve() uri: " + session.getUri());
        for (String key : session.getHeaders().keySet()) {
            Log.d(TAG, "serve() headers: " + key + ": " + session.getHeaders().get(key));
        }

        // Removes a query string, so "/<uuid>/a.jpg?x=1" becomes the map key "/<uuid>/a.jpg".
        uri = uri.trim().replace(File.separatorChar, '/');

        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        SharedFile file = fileMap.get(uri);
        Response res;

        // The upload paths are checked before shareToPc, so uploads are accepted whether or not
        // downloads are allowed.
        if ("/uploadfiles".equalsIgnoreCase(uri)) {
            res = this.serveFileUpload(session, false);
        } else if ("/uploadfilesunicode".equalsIgnoreCase(uri)) {
            res = this.serveFileUpload(session, true);
        } else if (shareToPc) { // allow all requests
            if (file != null) {
                res = serveFile(uri, headers, file);
            } else {
                // A path that is not registered falls through to NanoHTTPD's default serve().
                res = super.serve(session);
            }
        } else { // downloads are not allowed
            res = forbiddenResponse("Forbidden");
        }

        Log.d(TAG, "serve() res: " + res.getStatus() + " " + res.getMimeType());
        return res;
    }

    private Response serveFileUpload(IHTTPSession session, boolean unicodeNames) {
        Map<String, String> headers = session.getHeaders();
        Map<String, List<String>> params = session.getParameters();
        Map<String, String> files = new HashMap<String, String>();
        Method method = session.getMethod();

        String uploadToken = headers.get("x-upload-token");
        // The token comes from the x-upload-token header and is checked by ShareUriHandler. A
        // missing or rejected token gets a 403 response before anything else is read.
        if (null == uploadToken || !services.getService(ShareUriHandler.class).isValidUploadToken(uploadToken)) {
            String msg = "serveFileUpload() invalid token";
            Log.e(TAG, msg);
            return forbiddenResponse("Invalid token");
        }

        String savePictureHeader = headers.get("save-picture");
        // Only a header value of "true", in any letter case, enables this. A missing or other
        // value means false.
        boolean savePicture = (savePictureHeader != null && savePictureHeader.toLowerCase().equals("true"));
        Log.d(TAG, "serveFileUpload(): savePictureHeader = " + savePictureHeader + ", savePicture = " + savePicture);

        String mmsAttachmentHeader = headers.get("x-mms-attachment");
        boolean isMmsAttachment = (mmsAttachmentHeader != null && mmsAttachmentHeader.toLowerCase().equals("true"));
        Log.d(TAG, "serveFileUpload(): mmsAttachmentHeader = " + mmsAttachmentHeader + ", isMmsAttachment = " + isMmsAttachment);

        String contentLength = headers.get("content-length");

        try {
            // A missing header makes Long.parseLong(null) throw NumberFormatException, so the
            // request gets a 500 response.
            if (Long.parseLong(contentLength) > maxUploadSize) {
                return forbiddenResponse("File too big");
            }
        } catch (NumberFormatException nfe) {
            return internalErrorResponse("Error content length");
        }

        if (null != method && Method.POST.equals(method)) {
            try {
                // parseBody fills files with each uploaded form field name mapped to a temporary
                // file path. For any method other than POST, files stays empty, and the check
                // below fails.
                session.parseBody(files);
            } catch (IOException e) {
                Log.e(TAG, "serveFileUpload(): parseBody io exception=" + e.getMessage());
                return internalErrorResponse("Error IO");
            } catch (ResponseException re) {
                Log.e(TAG, "serveFileUpload(): parseBody response exception=" + re.getMessage());
                return newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
            }
        }

        Log.d(TAG, "serveFileUpload: uploadfiles, paramsSize=" + params.entrySet().size());
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            Log.d(TAG, "serve: param, name=" + e.getKey());
            // Only a parameter named "filename", in any letter case, is acted on. The method
            // returns on the first one it finds.
            if (!e.getKey().equalsIgnoreCase("filename")) {
                continue;
            }

            // Needs exactly one filename value and exactly one uploaded part, stored under the key
            // "filename". Anything else gets a 500 response.
            if (e.getValue().size() != 1 || !files.containsKey("filename") || files.size() != 1) {
                return internalErrorResponse("Uploading failed");
            }

            String filename = e.getValue().get(0);

            if (unicodeNames) {
                try {
                    // The unicode endpoint sends the name as Base64-encoded UTF-8. If decoding
                    // fails, the raw value is kept.
                    filename = new String(Base64.decode(filename, Base64.DEFAULT), "UTF-8");
                } catch (Exception exception) {
                    Log.e(TAG, "serveFileUpload(): unable to decode filename: " + filename);
                }
            }

            ShareDirectoryProvider shareDirProvider = services.getService(ShareFileManager.class).getShareDirProvider();
            if (shareDirProvider == null) {
                Log.e(TAG, "directory provider is null");
                return internalErrorResponse("Uploading failed");
            }


            File dstDirPath;
            // Files go to the cache directory unless savePicture is set and the upload is not an
            // MMS attachment. In that case they go to the shared root. Either way they land in the
            // type subfolder, for example Images for photo.jpg.
            if (!savePicture || isMmsAttachment)
                dstDirPath = cacheDir;
            else
                dstDirPath = shareDirProvider.getRootDir();

            File dstDir = new File(dstDirPath, shareDirProvider.getSaveSubDirName(filename));
            // The temporary file written by parseBody is the copy source.
            File srcFile = new File(files.get("filename"));

            // savePicture is passed as triggerRefresh, so a media scan runs only for picture
            // saves.
            final File saved = services.getService(ShareFileManager.class).saveFile(srcFile, dstDir, filename, savePicture);
            if (saved == null) {
                Log.e(TAG, "serverFileUpload: failed to save file " + filename);
                return internalErrorResponse("Uploading failed");
            }
            Log.d(TAG, "serveFileUpload: uploaded to " + saved.getAbsolutePath() + ", savePicture=" + savePicture);

            // The listener is called only for plain uploads. It is posted to the handler's thread,
            // and the listener field is read when the Runnable runs.
            if (!isMmsAttachment && !savePicture)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFileUploaded(saved);
                        }
                    }
                });

            return buildOkResponse("File uploaded successfully");
        }
        // Reached when no "filename" parameter is present.
        return internalErrorResponse("Uploading failed");
    }

    private boolean validateP2pSession(IHTTPSession session) {
        String ip = session.getHeaders().get("http-client-ip");
        if (ip == null) {
            Log.e(TAG, "validateP2pSession() failed to get client ip");
            return false;
        }

        boolean p2pClient = NetworkUtils.isP2pAddress(ip);
        Log.d(TAG, "validateP2pSession() client ip: " + ip + " is p2p: " + p2pClient);
        return p2pClient;
    }

    /**
     * Gives the two serving paths in serveFile one view of any registered source: length, MIME
     * type, stream, ETag and cleanup.
     */
    private static interface SharedFile {
        long getLength();

        String getMimeType();

        InputStream openStream() throws FileNotFoundException;

        String getEtag();

        void close() throws IOException;
    }

    /**
     * The size and MIME type are read once, at construction. The ETag is a random UUID per
     * registration, so the same content added twice gets two different ETags.
     */
    private class ContentUriFile implements SharedFile {
        private final Uri uri;
        private final Context context;
        private final String etag = UUID.randomUUID().toString();
        private BufferedInputStream stream;
        private final long size;
        private final String mimeType;

        public ContentUriFile(Uri uri, Context context) throws FileNotFoundException {
            this.uri = uri;
            this.context = context;
            ContentResolver resolver = context.getContentResolver();
            try (Cursor returnCursor = resolver.query(uri, null, null, null, null)) {
                returnCursor.moveToFirst();
                // Reads the size from the provider's OpenableColumns.SIZE column in the first row.
                size = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
                Log.v(TAG, "ContentSharedFile() Filename " + returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " mSize " + size);
            }
            mimeType = resolver.getType(uri);
        }

        @Override
        public long getLength() {
            return size;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public InputStream openStream() throws FileNotFoundException {
            // Each call replaces the stream field, so close() closes only the most recently opened
            // stream.
            stream = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            return stream;
        }

        @Override
        public String getEtag() {
            return etag;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }

    private class FileBackedSharedFile implements SharedFile {
        private File file;
        private FileInputStream stream;

        public FileBackedSharedFile(File file) {
            this.file = file;
        }

        @Override
        public long getLength() {
            // The length is read from the file on every call, so it reflects the file's size at
            // request time.
            return file.length();
        }

        @Override
        public String getMimeType() {
            // The MIME type comes from the lowercased extension. It is null when there is no
            // extension or the extension is unknown.
            String ext = FileNameResolver.getExtension(file.toURI().toString());
            if (ext != null)
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

            return null;
        }

        @Override
        public InputStream openStream() throws FileNotFoundException {
            stream = new FileInputStream(file);
            return stream;
        }

        @Override
        public String getEtag() {
            // The ETag changes when the file's path, modification time or length changes.
            return Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }

    /**
     * All openStream() calls wrap the one stream opened here. Each rewinds it to the start, and
     * closing a response's wrapper leaves it open for the next request.
     */
    private class DescriptorSharedFile implements SharedFile {
        private ParcelFileDescriptor descriptor;
        private FileDescriptor fileDescriptor;
        private FileInputStream stream;
        private final long size;
        private final String mimeType;

        public DescriptorSharedFile(ParcelFileDescriptor descriptor, String mimeType) {
            this.descriptor = descriptor;
            fileDescriptor = descriptor.getFileDescriptor();
            stream = new FileInputStream(fileDescriptor);
            if (mimeType != null && !mimeType.isEmpty()) {
                this.mimeType = mimeType;
            } else {
                this.mimeType = "application/octet-stream";
            }
            // getStatSize() returns -1 when the descriptor is not a regular file. The channel size
            // is then tried, and if that fails too, the size stays -1, which serveFile treats as
            // unknown.
            long size = descriptor.getStatSize();
            if (size == -1) {
                try {
                    size = stream.getChannel().size();
                } catch (IOException e) {
                    size = -1;
                }
            }
            this.size = size;
        }

        @Override
        public long getLength() {
            return size;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public InputStream openStream() {
            try {
                // Moving the channel position also moves the shared FileInputStream back to byte
                // 0.
                stream.getChannel().position(0);
            } catch (IOException e) {
                Log.e(TAG, "openStream: can't rewind, error: " + e);
            }
            // Closing the BufferedInputStream reaches the no-op close below, so the shared stream
            // stays open.
            return new BufferedInputStream(new FilterInputStream(stream) {
                @Override
                public void close() {
                }
            });
        }

        @Override
        public String getEtag() {
            // The ETag is based on the descriptor object, so it is stable for as long as the file
            // stays registered.
            return Integer.toHexString(descriptor.hashCode());
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
            }
        }
    }

    public void setListener(FileUploadListener callback) {
        listener = callback;
    }

    private boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    private Response buildOkResponse(String message) {
        return newTextResponse(Response.Status.OK, "text/plain", message);
    }

    /**
     * "bytes=100-199" gives start 100, end 199, length 100. "bytes=100-" fails to parse end, so
     * end stays -1 and becomes the last byte, as does an end past the last byte. "bytes=-500" has
     * '-' at index 0, so it is not parsed: start 0, end -1, and the whole file is sent as a 206.
     */
    private Response serveFile(String uri, Map<String, String> header, SharedFile file) {
        Response res = null;
        try {
            long start = 0;
            long end = -1;

            String etag = file.getEtag();

            String range = header.get("range");
            if (range != null && range.startsWith("bytes=")) {
                range = range.substring(6);
                int minus = range.indexOf('-');
                if (minus > 0) {
                    try {
                        start = Long.parseLong(range.substring(0, minus));
                        end = Long.parseLong(range.substring(minus + 1));
                    } catch (NumberFormatException ignored) {
                        /* ignore */
                    }
                }
            }

            InputStream fis = null;
            long fileLen = 0;
            long dataLen = file.getLength();

            // Unknown length: open the stream to learn how much can be read
            if (dataLen <= 0) {
                fis = file.openStream();
                // available() is only an estimate of what can be read without blocking, and it
                // becomes the length reported in the headers.
                dataLen = fis.available();
            }

            fileLen = dataLen;
            if (range != null && start >= 0) {
                if (start >= fileLen) {
                    // For example, with fileLen 1000 and start 1000, the response is 416 with
                    // "bytes 0-0/1000".
                    res = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                    if (fis != null) {
                        fis.close();
                    }
                } else {
                    // For example, fileLen 1000 with "bytes=900-5000" clamps end to 999, so newLen
                    // is 100.
                    if (end < 0 || end >= fileLen) {
                        end = fileLen - 1;
                    }
                    long newLen = end - start + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long newDataLen = newLen;
                    InputStream inputStream = (fis == null ? file.openStream() : fis);

                    // available() reports the range length, cast to int. skipFully then reads past
                    // the first start bytes of the underlying stream.
                    FilterInputStream rangeStream = new FilterInputStream(inputStream) {
                        @Override
                        public int available() {
                            return (int) newDataLen;
                        }
                    };

                    ByteStreams.skipFully(rangeStream, start);

                    // The fixed length of newLen limits how many bytes are sent after the skip.
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, file.getMimeType(), rangeStream, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // If-None-Match is checked only for requests without a Range header. A matching
                // ETag gets a 304 with an empty body.
                if (etag.equals(header.get("if-none-match"))) {
                    res = newTextResponse(Response.Status.NOT_MODIFIED, file.getMimeType(), "");
                    if (fis != null) {
                        fis.close();
                    }
                } else {
                    InputStream inputStream = (fis == null ? file.openStream() : fis);

                    // The body is sent chunked, with a Content-Length header also added.
                    res = newStreamResponse(Response.Status.OK, file.getMimeType(), inputStream);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }

        } catch (IOException ioe) {
            Log.e(TAG, "serveFile: Exception:", ioe);
            // Any IOException while opening, skipping or closing becomes a 403 response.
            res = forbiddenResponse("Reading file failed.");
        }

        return res;
    }

    protected Response forbiddenResponse(String s) {
        return newTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }


    protected Response internalErrorResponse(String s) {
        return newTextResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERRROR: " + s);
    }

    protected Response notFoundResponse() {
        return newTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * Every response built by this helper and the one below advertises byte-range support.
     */
    private Response newStreamResponse(Response.Status status, String mimeType, InputStream data) {
        Response res = newChunkedResponse(status, mimeType, data);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response newTextResponse(Response.Status status, String mimeType, String data) {
        Response res = newFixedLengthResponse(status, mimeType, data);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }
}
