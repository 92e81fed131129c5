/*
 * Lists, by full path, the PDF files found directly in /sdcard/. onCreate starts PdfListLoadTask,
 * which reads the folder on a background thread into the shared filelist field. onPostExecute then
 * runs on the main thread and either fills the ListView or shows a toast when nothing was found.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ReportList extends AppCompatActivity {
    ListView pdfList;
    PdfListLoadTask listTask;
    ArrayAdapter<String> adapter;
    File[] filelist;
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private ParcelFileDescriptor mFileDescriptor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_list);
        pdfList = (ListView) findViewById(R.id.pdf_list);
        listTask = new PdfListLoadTask();
        listTask.execute();

    }



    /**
     * An inner class, so it can write filelist and the adapter of the enclosing activity.
     */
    private class PdfListLoadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            // Only the top level of this folder is searched; subfolders are not entered.
            File file = new File("/sdcard/");

            // collect the PDF files in the folder
            filelist = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The match is case-sensitive, so "a.pdf" is listed but "A.PDF" is not.
                    return name.endsWith(".pdf");
                }
            });
            return null;
        }
        @Override
        protected void onPostExecute(Void res)
        {
            // listFiles returns null when the folder cannot be read, and that is treated the same
            // as an empty result.
            if (filelist != null && filelist.length >= 1)
            {
                ArrayList<String> pdfNames = new ArrayList<String>();
                for (File file : filelist) {
                    // Full paths are shown, for example "/sdcard/report.pdf", not just the file
                    // name.
                    pdfNames.add(file.getPath());
                }

                adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item, pdfNames);
                pdfList.setAdapter(adapter);
            }
            else
                Toast.makeText(getApplicationContext(), "No pdf file found, Please create new Pdf file",Toast.LENGTH_LONG).show();
        }
    }


}
