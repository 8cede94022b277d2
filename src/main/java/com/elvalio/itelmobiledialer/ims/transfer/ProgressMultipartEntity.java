/*
 * Wraps a multipart HTTP body so that sending it reports upload progress. writeTo routes the
 * entity's bytes through a CountingOutputStream, which passes each write on to the real stream.
 * After each write it sends the listener the running percentage of totalSize under the transfer
 * key.
 */
package com.elvalio.itelmobiledialer.ims.transfer;

import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

import com.elvalio.itelmobiledialer.profile.ProfileStorage;

public final class ProgressMultipartEntity extends MultipartEntity{
    private CountingOutputStream countingStream;
    private ProfileStorage.TransferProgressListener listener=null;
    String transferKey,partName, partValue;
    long totalSize;

    /**
     * With this form the listener stays null and totalSize is 0, so bytes are counted but nothing
     * is reported.
     */
    public ProgressMultipartEntity(){}

    public ProgressMultipartEntity(ProfileStorage.TransferProgressListener listener,
                                   String transferKey, long totalSize) {
        this.listener = listener;
        this.transferKey = transferKey;
        this.totalSize = totalSize;
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        // A new counting stream is made on every call, so a second writeTo starts its count at
        // zero again rather than adding to the first.
        countingStream = new CountingOutputStream(outstream, listener, transferKey,partName,
                partValue, totalSize);
        super.writeTo(countingStream);
    }

    //#################INNER CLASS##########################

    public static final class CountingOutputStream extends FilterOutputStream {
        private ProfileStorage.TransferProgressListener listener;
        String transferKey,partName, partValue;
        long totalSize;
        private long bytesWritten ;

        public CountingOutputStream(final OutputStream out,
                                    ProfileStorage.TransferProgressListener listener,
                                    String transferKey,String partName,String partValue, long totalSize) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
            this.transferKey = transferKey;
            this.partName = partName;
            this.partValue = partValue;
            this.totalSize = totalSize;
        }

        /**
         * FilterOutputStream's write(byte[]) delegates to this method, so whole-array writes are
         * counted too; len is added before the percentage is worked out.
         */
        public final void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            bytesWritten += len;
            Log.e("transfer amount"," "+bytesWritten);
            if(listener !=null) {
                String progress = formatPercent(bytesWritten, totalSize);
                listener.onUploadProgress(transferKey, progress);
            }
        }

        public final void write(int b) throws IOException {
            out.write(b);
            bytesWritten += 1;
            Log.e("transfer amounts"," "+bytesWritten);
            if(listener !=null) {
                String progress = formatPercent(bytesWritten, totalSize);
                listener.onUploadProgress(transferKey, progress);
            }
        }

        /**
         * Returns a bare "0" without a percent sign when the total is 0, and otherwise the integer
         * percentage capped at 100; for example, 3000 of 12000 gives "25%".
         */
        private static String formatPercent(final long current, final long total) {
            String percentage = "";
            if (total == 0) {
                percentage = "0";
            } else {
                long percent = (current * 100) / total;
                if (percent > 100)
                    percent = 100;
                percentage = percent + "%";
            }
            return percentage;
        }

    }
}
