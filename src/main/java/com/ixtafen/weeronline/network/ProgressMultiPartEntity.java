/*
 * Multipart HTTP body that reports upload progress while it is written. writeTo wraps the
 * destination stream in a fresh CountingOutputStream, which forwards each write, adds its size to
 * a running total and calls the listener with that total and the entity's content length. Before
 * each write the counter checks the static APIHelper.sCancel flag; while it is set, writes are
 * neither forwarded nor counted nor reported.
 */
package com.ixtafen.weeronline.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Extension of MultipartEntity that reports progress to a ProgressListener.
 */
public class ProgressMultiPartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public ProgressMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public ProgressMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public ProgressMultiPartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter per call means the byte total restarts at zero each time the entity is
        // written.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        /**
         * num is the cumulative byte count so far, not the size of the latest chunk.
         */
        void transferred(long num, long contentLength);
    }

    private class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Overriding the bulk write forwards whole chunks to the wrapped stream, so for example a
         * 4096-byte chunk produces one listener call reporting the total grown by 4096.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            if(!APIHelper.sCancel){
                out.write(b, off, len);
                this.transferred += len;

                // The listener must be non-null; it is called on the writing thread after every
                // forwarded write.
                this.listener.transferred(this.transferred, ProgressMultiPartEntity.this.getContentLength());
            }
        }

        public void write(int b) throws IOException {
            if(!APIHelper.sCancel){
                out.write(b);
                this.transferred++;

                this.listener.transferred(this.transferred, ProgressMultiPartEntity.this.getContentLength());
            }
        }
    }
}
