package nz.co.valdevan.mynib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Names and locates the downloaded documents (in a directory the app's FileProvider shares)
 */
public class DocumentFiles {

    /**
     * @return a stable file name for the document at the URL, with the extension of its content type;
     * null for a null URL
     */
    public static String getFileName(String contentUrl, String contentType) {
        if (contentUrl == null) {
            return null;
        }
        // The name depends only on the URL's hashCode, so the same URL always maps to the same
        // file, which is how exists() finds an earlier download. URLs with equal hashes share a
        // name. A negative hash gives eight hex digits, e.g. -1 becomes "ffffffff".
        return "document_" + Integer.toHexString(contentUrl.hashCode()) + getExtension(contentType);
    }

    /**
     * @return the (not yet created) file of that name in the documents directory;
     * null for a null name or when no storage is available
     */
    public static File getFile(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }
        // App-specific external Downloads comes first. Internal storage is used when external
        // storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * @return true if the document of that name was downloaded
     */
    public static boolean exists(Context context, String fileName) {
        File file = getFile(context, fileName);
        return file != null && file.exists();
    }

    private static String getExtension(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Parameters after ';' are dropped and case is ignored, so "Application/PDF; charset=x"
        // gives ".pdf". Unknown types get no extension.
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (type.equals("application/pdf")) {
            return ".pdf";
        } else if (type.equals("text/html")) {
            return ".html";
        } else if (type.equals("image/jpeg")) {
            return ".jpg";
        } else if (type.equals("image/png")) {
            return ".png";
        }
        return "";
    }

    /**
     * @return the content type of a file from its extension
     */
    static String getMimeType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "*/*";
    }
}
