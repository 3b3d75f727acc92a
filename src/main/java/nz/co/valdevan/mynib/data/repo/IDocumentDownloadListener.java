/*
 * Callbacks for a document download: byte progress, the finished file, or a failure message, each
 * with an untyped tag argument.
 */
package nz.co.valdevan.mynib.data.repo;

import java.io.File;

import nz.co.valdevan.mynib.data.model.BaseDocument;

public interface IDocumentDownloadListener {

    void onDownloadProgress(long totalBytes, long bytesRead, Object tag);

    void onDownloadComplete(File file, BaseDocument document, Object tag);

    void onDownloadFailed(String message, BaseDocument document, Object tag);
}
