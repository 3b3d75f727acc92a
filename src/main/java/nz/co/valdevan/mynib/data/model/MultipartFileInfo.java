/*
 * Names one file in a multipart upload by pairing its file name with a client reference, which
 * Gson writes under file_name and client_reference. No equals is defined, so instances compare by
 * identity.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MultipartFileInfo implements Serializable {

    @SerializedName("client_reference")
    private String clientReference;

    @SerializedName("file_name")
    private String filename;

    /**
     * Takes filename first and then clientReference, the reverse of the order in which the fields
     * are declared.
     */
    public MultipartFileInfo(String filename, String clientReference) {
        this.filename = filename;
        this.clientReference = clientReference;
    }

    public String getClientReference() {
        return clientReference;
    }

    public void setClientReference(String clientReference) {
        this.clientReference = clientReference;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
