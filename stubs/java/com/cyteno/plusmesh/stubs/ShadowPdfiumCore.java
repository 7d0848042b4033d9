/*
 * Stand-in for PDFium's native renderer, which can't load on a desktop JVM: a Robolectric shadow of
 * PdfiumCore that opens the real file behind the descriptor with Apache PDFBox and reports its true
 * page count and page sizes. Pages are not rendered: their pixels stay blank.
 */
package com.cyteno.plusmesh.stubs;

import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    /** Page sizes in points, kept under each open document's handle. */
    private static final Map<Long, List<PDRectangle>> documents = new ConcurrentHashMap<>();

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The stream is not closed: the descriptor stays the caller's, who closes it.
        byte[] bytes = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        List<PDRectangle> pages = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(bytes, password == null ? "" : password)) {
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                pages.add(document.getPage(i).getMediaBox());
            }
        }
        long handle = nextHandle.getAndIncrement();
        documents.put(handle, pages);
        try {
            Constructor<PdfDocument> constructor = PdfDocument.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            PdfDocument pdfDocument = constructor.newInstance();
            set(pdfDocument, "mNativeDocPtr", handle);
            set(pdfDocument, "parcelFileDescriptor", fd);
            return pdfDocument;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected int nativeGetPageCount(long docPtr) {
        return documents.get(docPtr).size();
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long docPtr, int pageIndex, int dpi) {
        PDRectangle page = documents.get(docPtr).get(pageIndex);
        return new Size((int) (page.getWidth() * dpi / 72), (int) (page.getHeight() * dpi / 72));
    }

    private static void set(PdfDocument pdfDocument, String name, Object value) throws ReflectiveOperationException {
        Field field = PdfDocument.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(pdfDocument, value);
    }
}
