// Stand-in, for the tests and the Robolectric run, for the device's documents provider behind the
// picked folder. It serves a real directory: a document id is the file's path.
package documents;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends DocumentsProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(parentDocumentId, displayName);
        try { if (file.createNewFile()) return file.getPath(); } catch (IOException e) { }
        throw new FileNotFoundException("cannot create " + file);
    }
    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public boolean isChildDocument(String parentDocumentId, String documentId) { return documentId.startsWith(parentDocumentId + File.separator); }
    // The app never lists documents.
    @Override public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }
    @Override public Cursor queryDocument(String documentId, String[] projection) { throw new UnsupportedOperationException(); }
    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) { throw new UnsupportedOperationException(); }
}
