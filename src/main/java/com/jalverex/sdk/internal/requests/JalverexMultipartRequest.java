package com.jalverex.sdk.internal.requests;

import android.graphics.Bitmap;
import android.net.Uri;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.image.JalverexImageUtils;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class JalverexMultipartRequest extends JalverexRequest {

    // The Carriage return line feed sequence
    public static final String CRLF = "\r\n";

    // The two leading dashes to set before the boundary marker strings
    public static final String BOUNDARY_PREFIX = "--";

    // Indicates that the content is in binary form, meaning that it should not be modified
    public static final String BINARY = "binary";

    // The value of the Content-Type header for octet streams
    public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

    // The content-disposition header string
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    // The content-type header string
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    // The content-transfer-encoding header string
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    // The user-agent header string
    public static final String HEADER_USER_AGENT = "User-Agent";

    // The format string for the 8-bit content transfer encoding
    public static final String EIGHT_BIT = "8bit";

    // The format string for the filename attribute in the form-data disposition
    public static final String FILENAME = "filename=\"%s\"";

    // The format string for the form-data for the disposition
    public static final String FORM_DATA = "form-data; name=\"%s\"";

    // The string given to a multipart request when the Content-Type header is set
    public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data; charset=%s; boundary=%s";

    // The string given between headers
    public static final String SEMICOLON_SPACE = "; ";

    // The string given between the header type and the header value
    public static final String COLON_SPACE = ": ";

    // The length in bytes of the CRLF sequence
    public static final int CRLF_LENGTH = CRLF.getBytes().length;

    // The length in bytes of the HEADER_CONTENT_DISPOSITION string
    public static final int HEADER_CONTENT_DISPOSITION_LENGTH = HEADER_CONTENT_DISPOSITION.getBytes().length;

    // The length in bytes of the colon space sequence
    public static final int COLON_SPACE_LENGTH = COLON_SPACE.getBytes().length;

    // The length in bytes of the HEADER_CONTENT_TYPE string
    public static final int HEADER_CONTENT_TYPE_LENGTH = HEADER_CONTENT_TYPE.getBytes().length;

    // The length in bytes of the HEADER_CONTENT_TRANSFER_ENCODING string
    public static final int HEADER_CONTENT_TRANSFER_ENCODING_LENGTH = HEADER_CONTENT_TRANSFER_ENCODING.getBytes().length;

    // The length in bytes of the BINARY string
    public static final int BINARY_LENGTH = BINARY.getBytes().length;

    // The length in bytes of the BOUNDARY_PREFIX string
    public static final int BOUNDARY_PREFIX_LENGTH = BOUNDARY_PREFIX.getBytes().length;

    final public byte[] CRLF_BYTES = JalverexUtils.getAsciiBytes(CRLF);

    private Uri fileUri;
    private String mime;
    private String boundaryPrefixed;
    private String filepath;
    private String filename;
    private int boundary;

    private static int compressionQuality = 70;

    private int contentLength = 0;

    private boolean isFixedStreamingMode;

    public JalverexMultipartRequest(final String url,
                                   final JSONObject jsonRequest,
                                   final Response.Listener<JSONObject> listener,
                                   final Response.ErrorListener errorListener,
                                   final String filename,
                                   final String filepath,
                                   final Uri fileUri,
                                   final String mime
    ) {
        super(Method.POST, url, jsonRequest, listener, errorListener);

        if (fileUri != null) {
            this.fileUri = fileUri;
        } else {
            this.fileUri = new Uri.Builder().encodedPath(filepath).build();
        }
        this.filename = filename;
        this.mime = mime;
        if (mime == null)
            this.mime = CONTENT_TYPE_OCTET_STREAM;
        this.filepath = filepath;

        boundary = (int) (System.currentTimeMillis() / 1000);
        boundaryPrefixed = BOUNDARY_PREFIX + boundary;
    }


    public int getContentLength() {
        int boundaryLength = getBoundaryPrefixed().getBytes().length; // bytes of boundaryPrefixed
        int result = boundaryLength
                + CRLF_LENGTH
                + HEADER_CONTENT_DISPOSITION_LENGTH
                + COLON_SPACE_LENGTH
                + String.format(FORM_DATA + SEMICOLON_SPACE + FILENAME, "file", filename).getBytes().length
                + CRLF_LENGTH
                + HEADER_CONTENT_TYPE_LENGTH
                + COLON_SPACE_LENGTH
                + mime.length()
                + CRLF_LENGTH
                + HEADER_CONTENT_TRANSFER_ENCODING_LENGTH
                + COLON_SPACE_LENGTH
                + BINARY_LENGTH
                + CRLF_LENGTH
                + CRLF_LENGTH
                + contentLength  // bytes of data
                + CRLF_LENGTH
                + // bytes of the closing boundary
                (boundaryLength
                        + BOUNDARY_PREFIX_LENGTH
                        + CRLF_LENGTH);


        return result;
    }

    /**
     * Set the Content-Type header value.
     */
    @Override
    public String getBodyContentType() {
        return String.format(CONTENT_TYPE_MULTIPART, getProtocolCharset(), getBoundary());
    }

    public boolean isFixedStreamingMode() {
        return isFixedStreamingMode;
    }

    public void setFixedStreamingMode(boolean isFixedStreamingMode) {
        this.isFixedStreamingMode = isFixedStreamingMode;
    }

    public int getBoundary() {
        return boundary;
    }

    public String getBoundaryPrefixed() {
        return boundaryPrefixed;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {

            buildParts(dos);
            return baos.toByteArray();

        } catch (IOException e) {

            e.printStackTrace();
        }
        return super.getBody();
    }

    /**
     * Builds the body data for the request
     */
    private void buildParts(DataOutputStream dos) throws IOException {

        if (fileUri != null) {

            InputStream is = JalverexImageUtils.getInputStream(fileUri);
            if (mime.startsWith("image")) {
                Bitmap image = JalverexImageUtils.decodeImage(is, fileUri);
                if (image != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, compressionQuality, baos);
                    image.recycle();
                    buildBytesPart(dos, "file", baos.toByteArray(), filename);
                    try {
                        baos.reset();
                        baos.close();
                    } catch (IOException e) {

                    }
                }
            } else {
                buildBytesPart(dos, "file", is, filename);
            }

            dos.writeBytes(getBoundaryPrefixed() + BOUNDARY_PREFIX);
            dos.writeBytes(CRLF);
        }
    }


    /**
     * Encode a binary file part and append it to a multipart form POST data stream
     *
     * @param dataOutputStream The {@link java.io.DataOutputStream}
     *                         to append the binary part to
     * @param fieldName        The name of the input tag.
     * @param is               The {@link java.io.InputStream} of binary data
     *                         to encode for the multipart form POST data
     * @throws java.io.IOException
     */
    private void buildBytesPart(DataOutputStream dataOutputStream, String fieldName,
                                InputStream is, String filename) throws IOException {
        dataOutputStream.writeBytes(getBoundaryPrefixed());
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(String
                .format(HEADER_CONTENT_DISPOSITION + COLON_SPACE + FORM_DATA + SEMICOLON_SPACE + FILENAME, fieldName, filename));
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(HEADER_CONTENT_TYPE + COLON_SPACE + mime);
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(HEADER_CONTENT_TRANSFER_ENCODING + COLON_SPACE + BINARY);
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(CRLF);
        try {

            contentLength = 0;
            byte[] buf = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = is.read(buf)) != -1) {
                dataOutputStream.write(buf, 0, bytesRead);
                contentLength += bytesRead;
            }
            dataOutputStream.flush();
        } finally {
            is.close();
        }
        dataOutputStream.writeBytes(CRLF);
    }

    /**
     * Encode a binary file part and append it to a multipart form POST data stream
     *
     * @param dataOutputStream The {@link java.io.DataOutputStream}
     *                         to append the binary part to
     * @param fieldName        The name of the input tag.
     * @param buf               byte[] of data
     * @throws java.io.IOException
     */
    private void buildBytesPart(DataOutputStream dataOutputStream, String fieldName,
                                byte[] buf, String filename) throws IOException {
        dataOutputStream.writeBytes(getBoundaryPrefixed());
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(String
                .format(HEADER_CONTENT_DISPOSITION + COLON_SPACE + FORM_DATA + SEMICOLON_SPACE + FILENAME, fieldName, filename));
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(HEADER_CONTENT_TYPE + COLON_SPACE + mime);
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(HEADER_CONTENT_TRANSFER_ENCODING + COLON_SPACE + BINARY);
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.writeBytes(CRLF);
        dataOutputStream.write(buf);
        contentLength = buf.length;
        dataOutputStream.writeBytes(CRLF);
    }

    /**
     * @return The protocol charset
     */
    public String getProtocolCharset() {
        return PROTOCOL_CHARSET;
    }

    /**
     * The Charset used for the the multipart post
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

}
