/*
 * Each public transfer method starts its own thread, does the blocking HTTP work there through
 * post or FileDownloader, and hands the outcome to a listener through mainHandler, so an instance
 * holds no state beyond that handler. Uploads build a ProgressMultipartEntity whose first parts
 * are the credentials from addCredentials; profile fetch and update put the same credentials in
 * the query string instead. Replies are parsed into a name-to-value map, and success is judged by
 * its status value, never by the HTTP status line. Nothing is retried: a failed request ends with
 * the listener told false, or not told at all for profile pictures.
 */
package com.elvalio.itelmobiledialer.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.ims.transfer.FileDownloader;
import com.elvalio.itelmobiledialer.ims.transfer.ProgressMultipartEntity;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's HTTP transfers with the operator's web server: chat files up and down
 * (fileTransferUrl), the user's profile picture and profile fields (profilePictureUrl), and the
 * folders where those files are kept on the device. Every request proves the user with the
 * password digest of a fresh nonce (NetworkUtil.hashCredentials). Transfers run on their own
 * thread; progress is reported from that thread, everything else on the main thread.
 *
 * Text replies read "&lt;r&gt;name=value,...&lt;/r&gt;" with URL-encoded values, "status" first,
 * as FileDownloader expects them.
 */
public final class ProfileStorage {

    /** Base URLs of the server's handlers, set by DialerService.setServerUrl. */
    public static String profilePictureUrl;
    public static String attachmentDownloadUrl;
    public static String fileTransferUrl;
    public static String signupCountryUrl;
    public static String countryUrl;

    /** The reply status of a request the server carried out. */
    private static final int STATUS_OK = 200;

    /**
     * Bound to the main looper of the Context given to the constructor; every listener call goes
     * through it except updateProfile's when onMainThread is false.
     */
    private final Handler mainHandler;

    /** Told how far a file upload has got, e.g. "25%"; key is the message's call id. */
    public interface TransferProgressListener {
        void onUploadProgress(String callerId, String percentage);
    }

    /** Told how far the download of an incoming file has got, e.g. "25%". */
    public interface IncomingMessageListener {
        void onDownloadProgress(String callerId, String percentage);
    }

    /** Told when a file download ends: done is true once the file is written. */
    public interface TransferFinishListener {
        void onDownloadFinished(String callerId, Boolean done, boolean isGroup);
    }

    /**
     * Told when a file upload ends, with the name the server keeps the file under; the file
     * message can then be sent. The other values are the ones given to uploadFile.
     */
    public interface SendStatusListener {
        void onUploadFinished(String userNumber, String groupId, String fileName, String encryptedFlag, String caption,
                              String callerId, boolean isUploadSuccessful);
    }

    /** Told once a profile picture has been downloaded and written. */
    public interface DownloadListener {
        void onDownloaded();
    }

    /** Told once the user's new profile picture is on the server and kept on the device. */
    public interface UploadListener {
        void onUploaded();
    }

    /** Told the server's answer to a profile fetch or update. */
    public interface ProfileCallback {
        void onProfileResult(ProfileResult result);
    }

    /**
     * A profile as the server answered it. status is the server's code (200 when it carried the
     * request out), or -1 when there was no answer; the fields are null when the answer had none, and the
     * server may send the text "null" for an unset one.
     */
    public static final class ProfileResult {
        public int status = -1;
        public String nickname;
        public String email;
        public String photoUrl;
    }

    public ProfileStorage(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** The folder for chat files, sent and received; made if missing. */
    public static File getStorageDir() {
        // Shared storage, not the app's private folder, so other apps with storage access can see
        // chat files.
        File dir = new File(Environment.getExternalStorageDirectory(), "Dialer");
        // mkdirs returns false both on failure and when the folder already exists, so the folder
        // is returned either way; callers that write into it meet any failure then.
        dir.mkdirs();
        return dir;
    }

    /**
     * The file that holds number's profile picture; a null number means the user's own. The
     * folder is made if missing.
     */
    public static File getProfileFile(Context context, String number) {
        File dir = new File(context.getFilesDir(), "profile_pictures");
        dir.mkdirs();
        // For example, number "555" gives profile_pictures/555.jpg; null gives the same name built
        // from the logged-in user's number.
        return new File(dir, (number == null ? UserSession.getUserNumber() : number) + ".jpg");
    }

    /** True when number's profile picture has been downloaded. */
    public static boolean hasProfilePhoto(Context context, String number) {
        return getProfileFile(context, number).exists();
    }

    /**
     * Uploads the file at filePath to url as a multipart form (user, password digest, nonce,
     * file), reporting progress against the file's size under callerId. The end goes to
     * statusListener with the server's name for the file, or the local name if it failed.
     */
    public void uploadFile(final String url, final String user, final String password, final String userNumber,
                           final String groupId, final String filePath, final String caption, final String callerId,
                           final String encryptedFlag, final TransferProgressListener progressListener,
                           final SendStatusListener statusListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                // The file's length is passed so the entity can turn bytes written into the
                // percentage the listener receives.
                ProgressMultipartEntity entity = new ProgressMultipartEntity(progressListener, callerId, file.length());
                // Credential parts go in before the file, so they precede it in the multipart
                // body.
                addCredentials(entity, user, password);
                entity.addPart("file", new FileBody(file));
                // post returns an empty map on a network failure, so serverName is then null and
                // the upload counts as failed.
                Map<String, String> reply = post(url, entity);
                final String serverName = reply.get("fileName");
                // Both are needed: a reply of "status=200" without a fileName still counts as
                // failed, because the file message must name the stored file.
                final boolean ok = parseStatus(reply) == STATUS_OK && serverName != null;
                // On failure the local name is passed on, so the listener can still identify the
                // file.
                final String fileName = ok ? serverName : file.getName();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusListener.onUploadFinished(userNumber, groupId, fileName, encryptedFlag, caption, callerId, ok);
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads the file the server keeps as fileName into destination (FileDownloader), with
     * progress under callerId; then tells finishListener whether it was written.
     */
    public void downloadFile(final String url, final String user, final String password, final String fileName,
                             final File destination, final String callerId, final boolean isGroup,
                             final IncomingMessageListener progressListener,
                             final TransferFinishListener finishListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh nonce per download; FileDownloader returns 0 only when the file has been
                // written to destination.
                int code = new FileDownloader().downloadFile(url, user, password, newNonce(), fileName, destination,
                        progressListener, callerId);
                final boolean done = code == 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishListener.onDownloadFinished(callerId, done, isGroup);
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads number's profile picture from url into target; once written it is shown in view
     * (if not null) and listener is told. Nothing is told when there is no picture.
     */
    public void downloadProfilePicture(final File target, final ImageView view, final String url, final String user,
                                       final String password, final String number, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The picture is asked for under the user's number, and the number also stands in
                // as the call id.
                int code = new FileDownloader().downloadFile(url, user, password, newNonce(), number, target,
                        new IncomingMessageListener() {
                            @Override
                            public void onDownloadProgress(String callerId, String percentage) {
                                // a picture shows no progress
                            }
                        }, number);
                // Any failure ends the thread here: neither view nor listener is touched, so
                // callers cannot tell a missing picture from a network error.
                if (code != 0) {
                    Log.w("ProfileStorage", "No profile picture for " + number + ": " + code);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPicture(view, target);
                        listener.onDownloaded();
                    }
                });
            }
        }).start();
    }

    /**
     * Uploads the picture behind uri to url as the user's profile picture; once the server keeps
     * it, it replaces the user's own picture file, is shown in view and listener is told.
     */
    public void uploadPicture(final String url, final ImageView view, final String user, final String password,
                              final Context context, final Uri uri, final UploadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // readAll closes the stream; a content URI that cannot be opened throws
                    // FileNotFoundException, an IOException, caught below.
                    byte[] picture = readAll(context.getContentResolver().openInputStream(uri));
                    ProgressMultipartEntity entity = new ProgressMultipartEntity();
                    addCredentials(entity, user, password);
                    // Sent from memory under the name user + ".jpg", whatever format the chosen
                    // picture has; the bytes are kept for the local copy below.
                    entity.addPart("file", new ByteArrayBody(picture, ContentType.create("image/jpeg"), user + ".jpg"));
                    // The local file is overwritten only after the server accepted the picture, so
                    // a failed upload leaves the old picture in place.
                    if (parseStatus(post(url, entity)) != STATUS_OK) {
                        return;
                    }
                    // null selects the logged-in user's own picture file.
                    final File file = getProfileFile(context, null);
                    FileOutputStream out = new FileOutputStream(file);
                    // Closed in finally so a failed write does not leak the descriptor; a write
                    // failure still reaches the catch below.
                    try {
                        out.write(picture);
                    } finally {
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPicture(view, file);
                            listener.onUploaded();
                        }
                    });
                } catch (IOException e) {
                    // Read, upload and write failures all end here without telling the listener.
                    Log.e("ProfileStorage", "Profile picture upload failed", e);
                }
            }
        }).start();
    }

    /** Asks url for the user's profile; callback always gets an answer, on the main thread. */
    public void fetchProfile(final String url, final String user, final String password, final ProfileCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No body: the credentials go in the query string and a null entity makes post
                // send an empty POST.
                final ProfileResult result = toResult(post(url + credentialQuery(user, password), null));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProfileResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the user's nickname and email to url; callback always gets the answer, on the main
     * thread if onMainThread, else on the transfer's thread.
     */
    public void updateProfile(final String url, final String user, final String password, final String nickname,
                              final String email, final ProfileCallback callback, final boolean onMainThread) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nickname and email are URL-encoded like the user name, so characters such as '&'
                // cannot split the query.
                final ProfileResult result = toResult(post(url + credentialQuery(user, password)
                        + "&nickname=" + NetworkUtil.encode(nickname) + "&email=" + NetworkUtil.encode(email), null));
                Runnable answer = new Runnable() {
                    @Override
                    public void run() {
                        callback.onProfileResult(result);
                    }
                };
                // With onMainThread false the callback runs on this transfer thread and must not
                // touch views.
                if (onMainThread) {
                    mainHandler.post(answer);
                } else {
                    answer.run();
                }
            }
        }).start();
    }

    private static String newNonce() {
        // Milliseconds since the epoch, so two requests in the same millisecond carry the same
        // nonce.
        return Long.toString(System.currentTimeMillis());
    }

    private static void addCredentials(ProgressMultipartEntity entity, String user, String password) {
        // One nonce serves both the digest and the nonce part, so the server receives the exact
        // value the digest was computed from.
        String nonce = newNonce();
        entity.addPart("user", new StringBody(user, ContentType.TEXT_PLAIN));
        entity.addPart("password", new StringBody(NetworkUtil.hashCredentials(nonce, user, password), ContentType.TEXT_PLAIN));
        entity.addPart("nonce", new StringBody(nonce, ContentType.TEXT_PLAIN));
    }

    /** "?user=..&password=<digest>&nonce=..", as FileDownloader sends them. */
    private static String credentialQuery(String user, String password) {
        // The same nonce goes into the digest and the query; only the user name is URL-encoded,
        // the digest and the digits are sent as they are.
        String nonce = newNonce();
        return "?user=" + NetworkUtil.encode(user) + "&password=" + NetworkUtil.hashCredentials(nonce, user, password)
                + "&nonce=" + nonce;
    }

    /** POSTs body (may be null) and returns the reply's values; empty when the request failed. */
    private static Map<String, String> post(String url, HttpEntity body) {
        try {
            HttpPost post = new HttpPost(url);
            // A null entity is accepted and sends a POST with no body.
            post.setEntity(body);
            // A new client per request; the reply body is read whatever the HTTP status, and the
            // outcome is decided by its status value.
            HttpResponse response = new DefaultHttpClient().execute(post);
            return parseReply(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (IOException e) {
            Log.e("ProfileStorage", "Request to " + url + " failed", e);
            return new HashMap<>();
        }
    }

    /** The values of "&lt;r&gt;a=1,b=x%2Cy&lt;/r&gt;" by name: a=1, b=x,y. */
    private static Map<String, String> parseReply(String reply) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        // Tags are removed, then items are split on commas; commas inside values arrive as %2C, so
        // they survive. For example "<r>status=200,fileName=a%2Cb.jpg</r>" gives status=200 and
        // fileName=a,b.jpg.
        for (String item : reply.replaceAll("<[^>]*>", "").trim().split(",")) {
            int eq = item.indexOf('=');
            // eq > 0 skips items with no '=' or no name, such as the single empty item of an empty
            // reply.
            if (eq > 0) {
                // Names are trimmed but values are not, and only values are URL-decoded.
                values.put(item.substring(0, eq).trim(), URLDecoder.decode(item.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static int parseStatus(Map<String, String> reply) {
        try {
            // A missing status makes parseInt(null) throw NumberFormatException, so missing and
            // malformed values both give -1.
            return Integer.parseInt(reply.get("status"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ProfileResult toResult(Map<String, String> reply) {
        // Missing names give null fields, and a failed request gives status -1 with every field
        // null.
        ProfileResult result = new ProfileResult();
        result.status = parseStatus(reply);
        result.nickname = reply.get("nickname");
        result.email = reply.get("email");
        result.photoUrl = reply.get("photoUrl");
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 8 KB at a time into memory, so the whole picture is held twice, in out and in
            // the returned array.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed even when reading fails, so callers need not close the stream themselves.
            in.close();
        }
    }

    private static void showPicture(ImageView view, File file) {
        // A null view means the caller only wanted the file written and the listener told.
        if (view == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile returns null for data it cannot decode; the view then keeps its current
        // image.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
