/*
 * Provides two Robolectric shadows that let report printing produce a readable PDF file in tests.
 * Spooler replaces PrintManager.print and drives the PrintDocumentAdapter itself: onStart, an A4
 * layout, then a write of all pages into the Downloads file named after the document, then
 * onFinish. Renderer replaces PdfDocument: each page the adapter draws lands on a bitmap, and each
 * drawText call is also recorded as PDF text operators. writeTo then assembles these into a small
 * PDF whose page count and strings tests can search as plain text. saved gives the path tests read
 * back.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test helper standing in for the device's print system, which Robolectric lacks (no print
 * service, and a PdfDocument that draws nothing). Spooler plays "Save as PDF": it lays the job out
 * on A4 and writes all its pages to Download/<document name>. Renderer draws each page into a
 * bitmap and writes it as the page's image, with the texts drawn on it as an invisible text layer.
 */
public class PrintStandIn {

    /**
     * Spooler and the tests both call this, so they agree on where a document ends up; the name is
     * used as the file name unchanged.
     */
    public static File saved(String documentName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), documentName);
    }

    @Implements(PrintManager.class)
    public static class Spooler {
        @Implementation
        protected PrintJob print(String jobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // The only layout offered is A4 at 300 by 300 dpi with no margins; the adapter sizes
            // its pages from these attributes.
            PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            // The adapter is called in the framework's order: start, layout, write from inside the
            // layout callback, then finish.
            adapter.onStart();
            // A null old-attributes argument presents this to the adapter as a first layout.
            adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    File pdf = saved(info.getName());
                    // The Downloads folder may not exist yet in the test file system, so it is
                    // created before the file is opened.
                    pdf.getParentFile().mkdirs();
                    // Create plus truncate means a file left by an earlier run is replaced, not
                    // partly overwritten.
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                        // All pages are requested, and the write callback only handles failure.
                        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                                new PrintDocumentAdapter.WriteResultCallback() {
                                    @Override
                                    public void onWriteFailed(CharSequence error) {
                                        // A failed write is rethrown, so the test that clicked
                                        // print fails at once instead of finding no file.
                                        throw new IllegalStateException(String.valueOf(error));
                                    }
                                });
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    // A layout failure is rethrown the same way as a write failure.
                    throw new IllegalStateException(String.valueOf(error));
                }
            }, null);
            adapter.onFinish();
            // No PrintJob is returned; any caller that uses the result gets null.
            return null;
        }
    }

    @Implements(PdfDocument.class)
    public static class Renderer {
        /**
         * pages and texts stay index-aligned: startPage adds one entry to each, and writeTo pairs
         * them by index.
         */
        private final List<Bitmap> pages = new ArrayList<>();
        private final List<StringBuilder> texts = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The page size in PageInfo is used directly as bitmap pixels, and writeTo uses the
            // same numbers as the PDF MediaBox.
            final Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            // Starts white instead of transparent, because the page is later stored as a JPEG,
            // which has no alpha.
            bitmap.eraseColor(Color.WHITE);
            final StringBuilder text = new StringBuilder();
            pages.add(bitmap);
            texts.add(text);
            Canvas canvas = new Canvas(bitmap) {
                @Override
                public void drawText(String s, float x, float y, Paint paint) {
                    super.drawText(s, x, y, paint);
                    // Each string becomes a text object in render mode 3, which is invisible,
                    // placed at the drawn point. y is flipped because PDF measures up from the
                    // bottom: text drawn at y=100 on an 842-high page goes to 742. Backslashes and
                    // parentheses are escaped as PDF string syntax needs.
                    text.append(String.format(Locale.ROOT, "BT 3 Tr /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n", paint.getTextSize(),
                            x, bitmap.getHeight() - y, s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")));
                }
            };
            // The Page constructor is not public, so it is called by reflection with the recording
            // canvas and the page info.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
                    ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * Nothing to do per page: the bitmap and its text already hold everything writeTo needs.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The whole file is built in memory first, so each object's byte offset is known when
            // the cross-reference table is written.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                // Object numbers are fixed: 1 is the catalog, 2 the page tree, 3 the font, then
                // three per page: the page, its content stream and its image. Page i is object
                // 4+3i, its content 5+3i and its image 6+3i, so two pages give kids "4 0 R 7 0 R".
                kids.append(4 + 3 * i).append(" 0 R ");
            }
            pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
            // These calls must run in the numbering order above, because object takes each number
            // from how many objects have already been written.
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", null);
            for (int i = 0; i < pages.size(); i++) {
                Bitmap page = pages.get(i);
                int w = page.getWidth(), h = page.getHeight();
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /Font << /F1 3 0 R >> /XObject << /Im "
                        + (6 + 3 * i) + " 0 R >> >> /Contents " + (5 + 3 * i) + " 0 R >>", null);
                // The content stream draws the image scaled to fill the page, then the recorded
                // invisible text over it.
                object(pdf, offsets, "", ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q\n" + texts.get(i)).getBytes(StandardCharsets.ISO_8859_1));
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The JPEG bytes are stored unchanged under the DCTDecode filter, which PDF
                // readers decode as JPEG.
                page.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                object(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode ", jpeg.toByteArray());
            }
            // The table starts with the free entry for object 0, then one line per object with its
            // 10-digit offset; Size counts that entry too, so three objects give Size 4.
            StringBuilder xref = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
            }
            // startxref is the buffer size before the xref section is written, which is exactly
            // where that section begins.
            xref.append("trailer << /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(pdf.size()).append("\n%%EOF\n");
            pdf.write(xref.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(pdf.toByteArray());
        }

        /** Writes the next object: a dictionary, or a stream whose dictionary holds the given entries. */
        private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
            offsets.add(pdf.size());
            String head = (offsets.size()) + " 0 obj\n" + (stream == null ? dictionary
                    : "<< " + dictionary + "/Length " + stream.length + " >>\nstream\n");
            pdf.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (stream != null) {
                pdf.write(stream);
                pdf.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
            }
            pdf.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
