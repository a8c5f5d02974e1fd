// Stand-in for the system's print spooler: Robolectric has no print service. Like the system, it
// lays the document out and writes it through the app's adapter, then finishes the job; the last
// document written is kept so that a run can read it.
package net.fenroza.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static File written;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes)
            throws IOException {
        File out = File.createTempFile("print", ".pdf");
        adapter.onStart();
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                            ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
                        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    written = out;
                                }
                            });
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }, null);
        adapter.onFinish();
        return null;
    }
}
