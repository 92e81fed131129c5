/*
 * Shows a single tyre-scan report and prints it through the Android print framework. onCreate
 * loads scan.png from external storage into the scan image. It wires the photo button to the
 * camera, whose thumbnail comes back through onActivityResult, and wires the report button to
 * printDocument. printDocument hands MyPrintDocumentAdapter to PrintManager; the framework calls
 * onLayout to fix the paper size and page count, then onWrite, which draws pages with drawPage
 * from the views' drawing caches and the comment text. onClickGeneratePDF is a separate path that
 * draws the views onto a fixed-size page and saves the result to a timestamped file.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SingleScanReport extends AppCompatActivity {


    /**
     * Sets the size of value_but, whose six slots are filled from six fixed layout ids in
     * onCreate.
     */
    private static final int maxResultValues = 6;

    private TextView[] value_but; //Result value views
    private String[] currentResultsValues;

    private String currentReceivecImgPath;


    private ImageView tyreScan;
    private CardView scanResults;
    private EditText tyreComments;
    private ImageButton tyrePhoto;

    private Button btnGeneratePDF;




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_scan_report);

        scanResults = (CardView) findViewById(R.id.report_scan_result);

        value_but = new TextView[maxResultValues];
        value_but[0] = (TextView) findViewById(R.id.livescan_scanresultss_result1);
        value_but[1] = (TextView) findViewById(R.id.livescan_scanresultss_result2);
        value_but[2] = (TextView) findViewById(R.id.livescan_scanresultss_result3);
        value_but[3] = (TextView) findViewById(R.id.livescan_scanresultss_result4);
        value_but[4] = (TextView) findViewById(R.id.livescan_scanresultss_result5);
        value_but[5] = (TextView) findViewById(R.id.livescan_scanresultss_result6);




        tyrePhoto = (ImageButton) findViewById(R.id.single_scan_photo);

        tyreComments = (EditText) findViewById(R.id.editText);

        btnGeneratePDF = (Button) findViewById(R.id.pdf_report);

        tyreScan = (ImageView) findViewById(R.id.imageView);

        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // image view empty instead of failing.
        String scanFilePath = Environment.getExternalStorageDirectory() + "/scan.png";
        Bitmap mutableBitmap = BitmapFactory.decodeFile(scanFilePath);
        tyreScan.setImageBitmap(mutableBitmap);

        tyrePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPhoto();
            }
        });


        // The report button prints through the framework; it does not call onClickGeneratePDF.
        btnGeneratePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printDocument();
            }
        });

    }


    public void onClickPhoto(){

        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Started for a result, so onActivityResult gets the photo.
        startActivityForResult(camIntent, 0);
    }




    /**
     * Builds a one-page PDF of 2000 by 2000 points from the current state of four views and writes
     * it to /sdcard under a timestamped name.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onClickGeneratePDF() {

        // create a new document
        PdfDocument document = new PdfDocument();

        // crate a page description
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(2000, 2000, 1).create();

        // start a page

        PdfDocument.Page page = document.startPage(pageInfo);

        // draw something on the page
        page.getCanvas();

        // The canvas is not translated between these calls, so each view draws in its own
        // coordinates from the page's top-left corner.
        tyrePhoto.draw(page.getCanvas());
        scanResults.draw(page.getCanvas());
        tyreScan.draw(page.getCanvas());
        tyreComments.draw(page.getCanvas());

        // finish the page
        document.finishPage(page);

        // The file name uses the time to the second; hh gives the hour on a 12-hour clock with no
        // AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyhhmmss");
        String date = sdf.format(Calendar.getInstance().getTime());

        String fileName = "tyrescan" + date + ".pdf";

        File myFile = new File("/sdcard/", fileName);

        try {
            // createNewFile returns false if the file already exists, and the stream opened below
            // then overwrites it.
            myFile.createNewFile();
            OutputStream out = new FileOutputStream(myFile);

            // The document must be written before it is closed, because a closed PdfDocument
            // cannot be written.
            document.writeTo(out);

            // close the document
            document.close();

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    // ******************* THIS PART IS FOR PRINTING ********************* //

    @TargetApi(19)
    public void printDocument() {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = this.getString(R.string.app_name) + " Document";

        // Null attributes let the print dialog start from its defaults; the adapter receives the
        // chosen attributes in onLayout.
        printManager.print(jobName, new MyPrintDocumentAdapter(this),
                null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With no output location given, the camera returns only a small thumbnail, in the "data"
        // extra. A cancelled camera returns no data.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only request 0 is started in this class, so requestCode is not checked; the thumbnail
        // replaces the photo button's image.
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        tyrePhoto.setImageBitmap(photo);

    }


    /**
     * Renders the report for the print framework. State passes from onLayout to onWrite through
     * attributes, pageWidth, pageHeight and myPdfDocument. totalpages stays 1, so only page 0 is
     * drawn.
     */
    @TargetApi(19)
    public class MyPrintDocumentAdapter extends PrintDocumentAdapter {
        Context context;
        private int pageHeight;
        private int pageWidth;
        public PdfDocument myPdfDocument;
        private PrintAttributes attributes;
        public int totalpages = 1;

        public MyPrintDocumentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // A new document is made on every layout pass, sized to the chosen paper; the previous
            // one is closed.
            if (myPdfDocument != null) {
                myPdfDocument.close();
            }
            attributes = newAttributes;
            myPdfDocument = new PrintedPdfDocument(context, newAttributes);
            // Mils are thousandths of an inch and PDF points are 1/72 inch. The integer division
            // truncates to whole inches first, so an A4 sheet of 8268 by 11693 mils gives 576 by
            // 792 points.
            pageHeight = newAttributes.getMediaSize().getHeightMils() / 1000 * 72;
            pageWidth = newAttributes.getMediaSize().getWidthMils() / 1000 * 72;

            // The new document already exists when cancellation is detected, so it stays open
            // until the next layout or write replaces or closes it.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            if (totalpages > 0) {

                // This timestamped name is passed to the print framework as the document's name.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyhhmmss");
                String date = sdf.format(Calendar.getInstance().getTime());

                String fileName = "tyrescan" + date + ".pdf";

                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder(fileName)
                        .setContentType(
                                PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalpages);

                PrintDocumentInfo info = builder.build();
                // Passing true reports the layout as changed, so the framework asks for a fresh
                // write after each layout pass.
                callback.onLayoutFinished(info, true);
            } else {
                // This branch runs only if totalpages has been set to zero or below.
                callback.onLayoutFailed("Page count is zero.");
            }

        }

        /**
         * Ranges are inclusive at both ends: a range from 0 to 0 matches only page 0, and an empty
         * array matches nothing.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }


        @Override
        public void onWrite(PageRange[] pageRanges,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {

            // A write after an earlier write (preview, then print) has no layout of its own, so
            // the document is made again from the last layout's attributes.
            if (myPdfDocument == null) {
                myPdfDocument = new PrintedPdfDocument(context, attributes);
            }

            // Iterate over each page of the document,
            // check if it's in the output range.
            for (int i = 0; i < totalpages; i++) {
                if (pageInRange(pageRanges, i)) {
                    // Only write if the page is in the range.
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                            pageHeight, i).create();

                    PdfDocument.Page page =
                            myPdfDocument.startPage(newPage);

                    // Cancellation is checked after startPage, so the open page is discarded
                    // together with the document when it is closed.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }
                    drawPage(page, i);
                    myPdfDocument.finishPage(page);
                }
            }

            // Write PDF document to file
            try {
                // The PDF is written straight to the file descriptor that the framework supplied.
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // This runs on both success and failure, so the next onWrite always starts from a
                // fresh document.
                myPdfDocument.close();
                myPdfDocument = null;
            }
            // Reports back exactly the ranges that were requested.
            callback.onWriteFinished(pageRanges);
        }

        /**
         * Draws the report at fixed offsets from a 72-point title baseline and a 52-point left
         * margin. Text is positioned by its baseline and bitmaps by their top-left corner.
         */
        private void drawPage(PdfDocument.Page page,
                              int pagenumber) {
            Canvas canvas = page.getCanvas();

            int titleBaseLine = 72;
            int leftMargin = 52;

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            // Text is 40 points high. The section headings sit 50, 300 and 550 points below the
            // title baseline.
            paint.setTextSize(40);
            canvas.drawText(
                    "Test Print Document Page ", leftMargin,
                    titleBaseLine, paint);

            canvas.drawText("Tyre Scan:", leftMargin, 50 + titleBaseLine, paint);

            // The drawing cache holds the view as last rendered on screen, so the printout matches
            // what the user sees.
            tyreScan.buildDrawingCache();
            Bitmap scanBitmap = tyreScan.getDrawingCache();
            // The scan is first scaled so its longer side reaches 2000 pixels, then reduced to a
            // tenth. For example, a 1000 by 500 bitmap gives ratios 2 and 4, takes 2, becomes 2000
            // by 1000, and is drawn at 200 by 100.
            float widthScale = 2000.0f / scanBitmap.getWidth();
            float heightScale = 2000.0f / scanBitmap.getHeight();
            float scaleRatio = Math.min(widthScale, heightScale);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleRatio, scaleRatio);
            Bitmap mutableBitmap = Bitmap.createBitmap(scanBitmap,0,0,scanBitmap.getWidth(),scanBitmap.getHeight(),matrix,true);
            // The image's top edge is at 117 points, 5 points above the heading's baseline at 122.
            canvas.drawBitmap(Bitmap.createScaledBitmap(mutableBitmap, mutableBitmap.getWidth()/10, mutableBitmap.getHeight()/10, false), leftMargin, 45 + titleBaseLine, paint);

            canvas.drawText("Tread Reading:", leftMargin, 300 + titleBaseLine, paint);

            scanResults.buildDrawingCache();
            Bitmap resultsBitmap = scanResults.getDrawingCache();
            // The results card is drawn at half its on-screen pixel size, with its top edge at 407
            // points.
            canvas.drawBitmap(Bitmap.createScaledBitmap(resultsBitmap, resultsBitmap.getWidth()/2, resultsBitmap.getHeight()/2, false), leftMargin, 335 + titleBaseLine, paint);

            canvas.drawText("Comments:", leftMargin, 550 + titleBaseLine, paint);

            // drawText does not wrap, so the whole comment is drawn as one line on a baseline at
            // 662 points.
            canvas.drawText(tyreComments.getText().toString(), leftMargin,  590 + titleBaseLine, paint);

        }
    }

}
