/*
 * Receives the account documents list when a request completes.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.user.LSAccountDocument;

public interface LSAccountDocumentRequestCallback extends LSErrorRequestCallback {

    void onComplete(List<LSAccountDocument> aDocuments);

}
