/*
 * Downloads one file from a server by HTTP POST and reports the outcome as an int code, sending
 * the file name and hashed credentials as query parameters. downloadFile sends the request and
 * then checks the response content type. A text reply is treated as a status message:
 * parseResponse splits it into values, and the first value becomes the code. Any other reply is
 * streamed into the target file by writeStream, which sends the listener a percentage after every
 * chunk. Exceptions are logged and leave the code at -1.
 */
package com.elvalio.itelmobiledialer.ims.transfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class FileDownloader {

    private int downloadCount = 0;

    public FileDownloader() {
        downloadCount = 0;
    }

    public final int downloadFile(String uri, String user, String password,
                                  String nonce, String goodURI, File targetFile,
                                  ProfileStorage.IncomingMessageListener listener, String transferKey) {

        Log.e("FileDownloadBI", "*******Inside download file*******");
        // The password is not sent as given; NetworkUtil.hashCredentials combines it with the
        // nonce and user, and the result travels in the password parameter.
        String digest = NetworkUtil.hashCredentials(nonce, user, password);
        downloadCount++;
        int code = -1;

            try {
                HttpClient client = new DefaultHttpClient();

                String postDigest = digest;
                if(nonce != null)
                    postDigest = NetworkUtil.hashCredentials(nonce, user, password);

                // Only the file name is URL-encoded; the other values are appended as they are,
                // and a null nonce is written as the text null.
                String downUrl = uri
                        +"?fileName=" + URLEncoder.encode(goodURI, "UTF-8")
                        +"&user=" + user
                        +"&password=" + postDigest
                        +"&nonce=" + nonce;

                Log.e("FileDownloadBI", "download file HttpURLConnection: serverUri:" + uri);

                HttpPost post = new HttpPost(downUrl);
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();

                // The header is tested in its string form, so "text" anywhere in it, as in
                // text/plain or text/xml, selects the status branch.
                String responseType = httpEntity.getContentType().toString();

                Log.d("FileDownloadBI", "Response type: " + responseType);

                if(responseType.contains("text")) {
                    byte [] serverResponse = EntityUtils.toByteArray(httpEntity);
                    String resResponse = new String(serverResponse);
                    Log.d("FileDownloadBI","Response before parsing "+resResponse.trim());

                    // A reply such as <r>code=404,msg=missing</r> yields {"404", "missing"}, so
                    // the code becomes 404; an unparseable reply gives null and the code stays -1.
                    String resStatus[] = parseResponse(resResponse.trim());
                    if(null != resStatus) {
                        // A first value that is not a number throws NumberFormatException, which
                        // the last catch logs, so -1 is returned.
                        code = Integer.parseInt(resStatus[0]);
                        Log.d("FileDownloadBI", "status code: " + code);
                    }
                }
                else {
                    if (httpEntity != null) {
                        long length = httpEntity.getContentLength();
                        Log.d("FileDownloadBI", "Image Data Length: " + length);
                        InputStream is = httpEntity.getContent();
                        writeStream(is, targetFile, length, transferKey, listener);

                        // 0 marks a saved file; the listener has already had progress for every
                        // chunk.
                        code = 0;
                    } else {
                        Log.i("FileDownloadBI", "Image Download Failed");
                        code = -1;
                    }
                }

            }
            catch(ParseException e) {
                e.printStackTrace();
            }
            catch (MalformedURLException malformedUrlException) {
                Log.e("FileDownloadBI", "MalformedURLException in fileDownloadRequestHttpPost - "
                        + malformedUrlException.getMessage());

                malformedUrlException.printStackTrace();

            } catch (SocketTimeoutException socketTimeOutException) {
                Log.e("FileDownloadBI", "SocketTimeoutException in fileDownloadRequestHttpPost - "
                        + socketTimeOutException.getMessage());
                socketTimeOutException.printStackTrace();

            } catch (IOException ioException) {
                Log.e("FileDownloadBI", "IOException in fileDownloadRequestHttpPost - " + ioException.getMessage());
                ioException.printStackTrace();

            } catch (Exception ex) {
                Log.e("FileDownloadBI", "Exception in fileDownloadRequestHttpPost - " + ex.getMessage());
                ex.printStackTrace();
            }


            // Returns 0 for a saved file, the server's status number for a parsed text reply, and
            // -1 for an unparseable text reply or any exception.
            return code;
        }


    //###############################File write & response parsing ##############################

    private static void writeStream( InputStream inputStream, File targetFile, long length, String transferKey, ProfileStorage.IncomingMessageListener listener)
            throws IOException {
        Log.e("FileDownloadBI", "Write image data");
        FileOutputStream fileOutputStream = new FileOutputStream( targetFile );
        // Each read fills at most 65535 bytes. For a 200000-byte body of known length, full reads
        // report 32%, 65%, 98% and then 100%, though read may return fewer bytes per call.
        byte[] buffer = new byte[65535];
        long dataSize = 0;

        int bufferLength = 0;

        while ((bufferLength = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, bufferLength);
            dataSize += bufferLength;
            // An unknown length (-1, chunked) or 0 reports 0%.
            long progress = length > 0 ? (dataSize * 100) / length : 0;
            if(progress >100)
                progress =100;

            // The listener has no null check here, so downloadFile needs a non-null listener
            // whenever the reply is not text.
            listener.onDownloadProgress(transferKey, progress+"%");

        }
        fileOutputStream.close();
    }

    /**
     * Removes every markup tag, splits the rest on commas and keeps the right-hand side of each
     * key=value item, in order, so position 0 holds the first item's value.
     */
    private static String[] parseResponse(String response) {

        Log.e("FileDownloadBI", "Trying to parse server response");

        String untagged = response.replaceAll("\\<[^>]*>","");    //removing the markup tags
        String[] responseArray = untagged.split( "," );

        for(int i = 0; i < responseArray.length; i++)
        {
            Log.e("FileDownloadBI", responseArray[i]);
        }

        String resArray[] = new String[responseArray.length];

        for(int i = 0; i < responseArray.length; i++)
        {
            String pair[] = responseArray[i].split( "=" );

            for(int j = 0; j < pair.length; j++)
            {
                Log.i("FileDownloadBI", pair[j]);
            }

            // An item with no equals sign, with two of them, or with an empty value (split drops
            // the trailing empty string) nulls the whole result, discarding values already
            // collected.
            if(pair.length != 2)
            {
                resArray = null;
                break;
            }
            Log.i("FileDownloadBI", responseArray[i].trim());
            // Values keep any spaces around them; only the whole response was trimmed, so "code=
            // 404" would fail the later parseInt.
            resArray[i] = pair[1];
            Log.i("FileDownloadBI", resArray[i] + " " + pair[1]);
        }

        return resArray;
    }

}
