package webview.api;

import java.io.InputStream;
import java.util.Map;

// Represents a stream of data to be used as a response to a resource request.
public class StreamResponse {

    private int statusCode;
    private String reasonPhrase;
    private String encoding;
    private String mimeType;
    private InputStream data;
    private Map<String, String> headers;

    /**
     * Leaves every field unset: status code 0 and all references null.
     */
    public StreamResponse() { }

    /**
     * Status code, reason phrase and headers stay unset; no setters exist for them.
     */
    public StreamResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        // Goes through setData so an override of it also applies here.
        setData(data);
    }

    // Gets the status code of the response.
    public int getStatusCode() {
        return statusCode;
    }

    // Gets the encoding of the response.
    public String getEncoding() {
        return encoding;
    }

    // Gets the status reason phrase that describes the status code.
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    // Gets the data stream for the response.
    public InputStream getData() {
        return data;
    }

    // Gets the headers for the response.
    public Map<String, String> getHeaders() {
        return headers;
    }

    // Gets the MIME type of the response.
    public String getMimeType() {
        return mimeType;
    }

    // Sets the data stream for the response.
    public void setData(InputStream data) {
        this.data = data;
    }


}
