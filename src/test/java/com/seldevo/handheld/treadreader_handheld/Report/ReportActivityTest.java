/*
 * Runs ReportActivity against a record made by a live scan and checks what it shows, saves, prints
 * and sends. openReportAfterScan is the shared start: it writes a logo and stores its path, builds
 * RealLiveScanActivity for AB12CDE and saves its record, then opens the report with four tyres and
 * firmware versions in the intent. xml() reads the XML file named from the live scan's static
 * folder and dateTime. PDF tests run with the PrintStandIn shadows and read the saved file back as
 * ISO-8859-1 text; the label tests pair a printer and read what reaches its socket.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

import org.junit.Test;
import org.w3c.dom.Element;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    // J15: the report of a four-tyre scan shows each tyre's depths coloured against its season's
    // limits, its wear warning and season, and writes the scan's XML.
    @Test
    public void reportShowsTheFourTyresAndWritesTheScanXml() throws Exception {
        // Front right is the 1.2 mm tyre, so the four cells cover green, red and amber.
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);

        List<String> texts = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        ViewGroup grid = report.findViewById(R.id.scan_complete_grid);
        // Cells are read in grid order: front left, front right, rear left, rear right.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView depths = cell.findViewById(R.id.tread_depths_tv);
            texts.add(((TextView) cell.findViewById(R.id.tyre_no)).getText() + ": " + depths.getText());
            colours.add(depths.getCurrentTextColor());
            assertEquals(i == 0 || i == 2, ((ImageView) cell.findViewById(R.id.tyre_warning_imgView)).getBackground() != null);
            // Rear right is the only tyre built with 1 as its seventh argument, and only its cell
            // shows the winter icon.
            assertEquals(i == 3 ? R.drawable.winter_gray : R.drawable.summer_gray,
                    shadowOf(((ImageView) cell.findViewById(R.id.tyre_season)).getDrawable()).getCreatedFromResId());
        }
        // The tyres are given depths separated by eight spaces, and each cell shows them separated
        // by three.
        assertEquals(Arrays.asList("Front Left: 5.1   4.9   4.8   5.2", "Front Right: 1.2   1.4   1.5   1.3",
                "Rear Left: 2.2   2.4   2.5   2.1", "Rear Right: 3.9   4.1   4.0   4.2"), texts);
        // green, red and amber against summer 1.6 / 3.0; the winter tyre is amber against 3.0 / 4.5
        assertEquals(Arrays.asList(Color.parseColor("#21a806"), Color.parseColor("#f40e02"),
                Color.parseColor("#ff7f00"), Color.parseColor("#ff7f00")), colours);

        String xml = xml();
        // Front right's 1.2 mm is under the summer 1.6 limit and fails with the default red
        // comment; rear left's 2.1 mm lies between 1.6 and 3.0, so it is only an advisory.
        assertTrue(xml, xml.contains("<depths d1=\"1.2 1.4 1.5 1.3\" result=\"Fail\" defaultComment=\""
                + report.getString(R.string.default_red_comment) + "\""));
        assertTrue(xml, xml.contains("<depths d1=\"2.2 2.4 2.5 2.1\" result=\"Advisory\""));
        assertTrue(xml, xml.contains("make=\"Michelin\" size=\"205/55R16\""));
        assertTrue(xml, xml.contains("<result plate=\"AB12CDE\"/>"));
    }

    // J17: the vehicle details typed in and the car photo taken go into the scan's record and XML.
    @Test
    public void vehicleDetailsAndCarPhotoAreSavedInTheScanRecord() throws Exception {
        // Registered before the report opens, so the photo button finds a provider under
        // MediaStore's authority.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaScanner());
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);
        report.findViewById(R.id.additional_details_button).performClick();
        idle();

        type(report, R.id.edit_manufacturer_imgBtn, R.id.manufacturer_editText, "Ford");
        type(report, R.id.edit_year_imgBtn, R.id.year_editText, "2015");
        report.findViewById(R.id.photo_imgBtn).performClick();
        // The photo click must start an activity for result; the EXTRA_OUTPUT of that intent names
        // the file the test then writes.
        ShadowActivity.IntentForResult camera = shadowOf(report).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 40 by 30 JPEG is written where the camera would put it, so the later width check of 40
        // proves the report loaded this very file.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, so the report can only find the photo through the output
        // path it chose.
        shadowOf(report).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The saved record and XML are checked only after this click.
        report.findViewById(R.id.pdf_button).performClick();
        idle();

        // The record is looked up by plate and by the static dateTime the live scan set.
        VehicleScan saved = new SqlResults(report).getSpecificScan("AB12CDE", RealLiveScanActivity.dateTime);
        assertEquals("Ford", saved.manufacturer);
        assertEquals("2015", saved.year);
        assertEquals(output.getPath(), saved.carPhotoFilePath);
        assertEquals(40, ReportActivity.getCarPhoto().getWidth());
        assertTrue(xml(), xml().contains("<vehicle year=\"2015\" make=\"Ford\""));
    }

    // J18: the PDF button on the report prints it; saved as PDF it holds both pages, with the
    // stopping distance worked out from the lowest tread.
    @Test
    @Config(shadows = {PrintStandIn.Spooler.class, PrintStandIn.Renderer.class})
    public void pdfButtonSavesTheReportAsPdf() throws Exception {
        String pdf = printPdf(openReportAfterScan(FRONT_RIGHT));
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2 "));
        // The distance follows from the lowest tread of the four tyres, front right's 1.2 mm.
        assertTrue(pdf.contains("(Estimated stopping distance: 107m)"));
        assertTrue(pdf.contains("(" + RuntimeEnvironment.getApplication().getString(R.string.misalignment) + ")"));
        // Front left's comment is printed; the no-logo text is not, because a logo path was
        // stored.
        assertTrue(pdf.contains("(Nail in tread)") && !pdf.contains("(No logo)"));
    }

    /**
     * The shared front right tyre: minimum 1.2 under the summer 1.6 limit, so it is the failing
     * tyre in the tests that use it.
     */
    private static final Tyre FRONT_RIGHT = new Tyre(1, 1.2, "1.2        1.4        1.5        1.3", null, null, null, 0, 0, null);

    /**
     * The report as the scan opens it: its record saved, its tyres and firmware in the intent, and
     * the logo and voucher of J24 set.
     */
    private static ReportActivity openReportAfterScan(Tyre frontRight) throws Exception {
        // The logo and the voucher both point at one 64 by 28 PNG in the app's files folder.
        File logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(64, 28, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("detailsPreferences", 0).edit()
                .putString("scanPathKey", logo.getPath()).putString("voucherPathKey", logo.getPath()).commit();
        Intent scanIntent = new Intent().putExtra("RegNumExtras", "AB12CDE").putExtra("ContiExtras", "{}");
        Activity scan = Robolectric.buildActivity(RealLiveScanActivity.class, scanIntent).setup().get();
        // Saving the record here gives the report and History a scan for AB12CDE at this dateTime.
        RealLiveScanActivity.sqlClass.SaveVehicleScanSql();

        // Each tyre carries its minimum and its depths; only front left also has a make, a comment
        // and a size.
        Intent intent = new Intent(scan, ReportActivity.class)
                .putExtra("regNum", "AB12CDE")
                .putExtra("flTyre", new Tyre(0, 4.8, "5.1        4.9        4.8        5.2", "Michelin", "Nail in tread", "205/55R16", 0, 1, null))
                .putExtra("frTyre", frontRight)
                .putExtra("rlTyre", new Tyre(2, 2.1, "2.2        2.4        2.5        2.1", null, null, null, 0, 2, null))
                .putExtra("rrTyre", new Tyre(3, 3.9, "3.9        4.1        4.0        4.2", null, null, null, 1, 0, null))
                .putExtra("firmwareVersions", "{\"nxp\":\"1.0.75\"}");
        // setup runs create, start and resume; the idle after it lets the report's fragments land
        // before any view is read.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        idle();
        return report;
    }

    // J18 in inches: each tyre's render is titled with its own position and its depths in 32nds,
    // an unreadable tyre prints as N/A, and the stopping distance is given in feet.
    @Test
    @Config(shadows = {PrintStandIn.Spooler.class, PrintStandIn.Renderer.class})
    public void inchPdfTitlesEachTyreAndGivesFeet() throws Exception {
        // With mmKey false, depths are given in 32nds of an inch and the stopping distance in
        // feet.
        RuntimeEnvironment.getApplication().getSharedPreferences("generalPreferences", 0).edit().putBoolean("mmKey", false).commit();
        // A 0.0 minimum with "N/A" as its depths makes front right the unreadable tyre.
        String pdf = printPdf(openReportAfterScan(new Tyre(1, 0.0, "N/A", null, null, null, 0, 0, null)));
        // each render's title, then its unit and depths
        assertTrue(pdf, Pattern.compile("\\(Front Left\\)[^()]*\\(inch\\)[^()]*\\(6/32    6/32    6/32    7/32\\)").matcher(pdf).find());
        assertTrue(pdf, Pattern.compile("\\(Front Right\\)[^()]*\\(inch\\)[^()]*\\(N/A\\)").matcher(pdf).find());
        // With front right unreadable the distance is still printed, in feet with a ' mark.
        assertTrue(pdf, pdf.contains("(Estimated stopping distance: 837')"));
    }

    // J21 on the live scan: opened again from History, its report shows and leaves the live scan's
    // record and XML as they were.
    @Test
    public void historyReportLeavesTheLiveScansRecordAndXml() throws Exception {
        openReportAfterScan(FRONT_RIGHT);
        // Read once before History reopens the scan and again after; the two reads must be
        // identical.
        String xml = xml();

        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        ((RecyclerView) history.findViewById(R.id.mainmenu_recycler_view)).getChildAt(0).performClick();
        Robolectric.buildActivity(ReportActivity.class, shadowOf(history).getNextStartedActivity()).setup();
        idle();
        assertEquals(xml, xml());
    }

    // J15: a winter tyre between the summer and the winter fail limits fails in the scan's XML.
    @Test
    public void winterTyreBelowItsWinterLimitFailsInTheXml() throws Exception {
        // A 1 as seventh argument makes this a winter tyre: its 2.1 minimum is above the summer
        // 1.6 but under the winter 3.0, so the XML says Fail.
        openReportAfterScan(new Tyre(1, 2.1, "2.3        2.2        2.1        2.4", null, null, null, 1, 0, null));
        assertTrue(xml(), xml().contains("<depths d1=\"2.3 2.2 2.1 2.4\" result=\"Fail\""));
    }

    // J17: a make and an operator name with an ampersand leave the scan's XML well formed.
    @Test
    public void ampersandsInTheDetailsLeaveTheXmlWellFormed() throws Exception {
        // Stored before the report opens, so it reads this operator name with its ampersand.
        RuntimeEnvironment.getApplication().getSharedPreferences("detailsPreferences", 0).edit()
                .putString("operatorKey", "Smith & Sons").commit();
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);
        report.findViewById(R.id.additional_details_button).performClick();
        idle();
        type(report, R.id.edit_manufacturer_imgBtn, R.id.manufacturer_editText, "Rolls & Royce");
        report.findViewById(R.id.pdf_button).performClick();
        idle();

        // The XML parser rejects an unescaped ampersand, and getAttribute returns the unescaped
        // text, so both checks below depend on correct escaping.
        Element vehicle = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml().getBytes(StandardCharsets.UTF_8))).getElementsByTagName("vehicle").item(0);
        assertEquals("Rolls & Royce", vehicle.getAttribute("make"));
        assertEquals("Smith & Sons", vehicle.getAttribute("operator"));
    }

    // J17: details changed a second time reach the scan's XML as the first ones did.
    @Test
    public void detailsChangedAgainReachTheXml() throws Exception {
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);
        // Two rounds of editing and a PDF click; only the second year may remain in the XML.
        for (String year : new String[]{"2015", "2016"}) {
            report.findViewById(R.id.additional_details_button).performClick();
            idle();
            type(report, R.id.edit_year_imgBtn, R.id.year_editText, year);
            report.findViewById(R.id.pdf_button).performClick();
            idle();
        }
        assertTrue(xml(), xml().contains("<vehicle year=\"2016\""));
    }

    // J18: the print dialog writes the report again after one layout, as for its preview and then
    // the print.
    @Test
    @Config(shadows = {PrintStandIn.Renderer.class})
    public void reportIsWrittenAgainAfterOneLayout() throws Exception {
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);
        // The adapter is made directly, with no print dialog, so only Renderer is shadowed here.
        PrintDocumentAdapter adapter = report.new MyPrintDocumentAdapter(report);
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {}, null);
        // One layout followed by two writes: the second write must still yield both pages.
        for (int i = 0; i < 2; i++) {
            File pdf = File.createTempFile("report", ".pdf");
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {});
            }
            assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("/Count 2 "));
        }
    }

    // J21: a saved scan without its rear right tyre, opened after a full report, leaves that cell
    // empty instead of showing the earlier vehicle's depths.
    @Test
    public void reportWithoutATyreLeavesItsCellEmpty() throws Exception {
        // Copies the full report's intent, changes the plate, marks it as history and drops
        // rrTyre; a full report was opened just before, so any leftover value would show in the
        // fourth cell.
        Intent intent = new Intent(openReportAfterScan(FRONT_RIGHT).getIntent()).putExtra("regNum", "CD34EFG").putExtra("history", true);
        intent.removeExtra("rrTyre");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        idle();
        ViewGroup grid = report.findViewById(R.id.scan_complete_grid);
        assertEquals("", ((TextView) grid.getChildAt(3).findViewById(R.id.tread_depths_tv)).getText().toString());
    }

    // J19: a paired device without a name is passed over, and the printer beside it offered.
    @Test
    public void namelessPairedDeviceLeavesThePrinterOffered() throws Exception {
        // A device with no name is bonded ahead of the printer, so the report meets it first when
        // it looks through the paired devices.
        pairPrinter("00:11:22:DD:EE:FF");
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);
        assertEquals(View.VISIBLE, report.findViewById(R.id.print_label_btn).getVisibility());
    }

    // J19: after a report that used the printer has closed, the next report prints its label on
    // the printer picked there.
    @Test
    public void nextReportPrintsOnThePrinterPickedThere() throws Exception {
        BluetoothSocket socket = pairPrinter();
        Intent intent = openReportAfterScan(FRONT_RIGHT).getIntent();
        ActivityController<ReportActivity> first = Robolectric.buildActivity(ReportActivity.class, intent).setup();
        // The first report connects to the printer and is then fully torn down before the next
        // report is built from the same intent.
        first.get().findViewById(R.id.bluetooth_connect).performClick();
        idle();
        first.pause().stop().destroy();

        ActivityController<ReportActivity> next = Robolectric.buildActivity(ReportActivity.class, intent).setup();
        ReportActivity report = next.get();
        report.findViewById(R.id.bluetooth_connect).performClick();
        idle();
        // The first item of the device dialog is the printer picked for this report.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        report.findViewById(R.id.print_label_btn).performClick();

        // Bytes the report writes to the printer socket come out of this sink; the loop reads them
        // as characters until the registration line arrives, for at most 100 idle rounds.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < 100 && sent.indexOf("Vehicle Reg:            AB12CDE\n") < 0; i++) {
            idle();
            while (sink.available() > 0) {
                sent.append((char) sink.read());
            }
        }
        // Torn down before the assertion, so the report is closed whether or not the line arrived.
        next.pause().stop().destroy();
        assertTrue(sent.toString(), sent.indexOf("Vehicle Reg:            AB12CDE\n") >= 0);
    }

    /** Pairs the label printer after the given other devices, and returns its socket. */
    private static BluetoothSocket pairPrinter(String... otherAddresses) throws Exception {
        // Bluetooth is enabled and BLUETOOTH_CONNECT granted so the report can list bonded
        // devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A LinkedHashSet keeps the given devices ahead of the printer in the bonded list.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String address : otherAddresses) {
            paired.add(adapter.getRemoteDevice(address));
        }
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // Only the printer gets a name; the other devices keep none.
        shadowOf(printer).setName("XXZ 2213");
        paired.add(printer);
        shadowOf(adapter).setBondedDevices(paired);
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    // J15: a grid cell the framework recycles for another tyre (on scrolling) shows that tyre.
    @Test
    public void recycledGridCellShowsItsNewTyre() throws Exception {
        GridView grid = openReportAfterScan(FRONT_RIGHT).findViewById(R.id.scan_complete_grid);
        // Front left's cell is passed back as the convertView for position 1, as a GridView does
        // while scrolling, so the adapter must reset its text, colour and warning icon for front
        // right.
        View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        TextView depths = cell.findViewById(R.id.tread_depths_tv);
        assertEquals("Front Right: 1.2   1.4   1.5   1.3", ((TextView) cell.findViewById(R.id.tyre_no)).getText() + ": " + depths.getText());
        assertEquals(Color.parseColor("#f40e02"), depths.getCurrentTextColor());
        // Front left's cell had a warning background, and the reused cell must not keep it for
        // front right.
        assertNull(((ImageView) cell.findViewById(R.id.tyre_warning_imgView)).getBackground());
    }

    // J15's summary list: each tyre's row shows its own depths, and its done button saves the
    // report as PDF.
    @Test
    @Config(shadows = {PrintStandIn.Spooler.class, PrintStandIn.Renderer.class})
    public void summaryPairsEachTyreWithItsDepthsAndDonePrints() throws Exception {
        ReportActivity report = openReportAfterScan(FRONT_RIGHT);
        // Short marker values are put into the running report's intent so the summary fragment,
        // opened next, shows them instead of real depths.
        report.getIntent().putExtra("flDepths", "FL").putExtra("frDepths", "FR").putExtra("rlDepths", "RL").putExtra("rrDepths", "RR");
        report.openFragment(new ScanCompleteFragment(), "summary");
        idle();

        RecyclerView rows = report.findViewById(R.id.scan_list);
        // The rows are measured and laid out at 1000 by 4000 here, so all four exist before they
        // are read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.tyre_no)).getText() + "=" + ((TextView) row.findViewById(R.id.tread_depths_tv)).getText());
        }
        assertEquals(Arrays.asList("Front Left=FL", "Front Right=FR", "Rear Left=RL", "Rear Right=RR"), texts);

        // The file is named from the plate and today's date, as Spooler names it from the
        // document; a file from an earlier run is deleted first, so exists proves this click wrote
        // it.
        File saved = PrintStandIn.saved("AB12CDE" + Constants.getDateTime("yyyy-MM-dd") + ".pdf");
        saved.delete();
        report.findViewById(R.id.done_fab).performClick();
        assertTrue(saved.exists());
    }

    /** The report's PDF, with the scan's renders, as saved. */
    private static String printPdf(ReportActivity report) throws Exception {
        // All four renders share one 300 by 150 bitmap, so each page has an image to place.
        Bitmap render = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        Bitmaps.setFlScan(render);
        Bitmaps.setFrScan(render);
        Bitmaps.setRlScan(render);
        Bitmaps.setRrScan(render);

        report.findViewById(R.id.pdf_button).performClick();

        // Read straight after the click, with no idle in between.
        File saved = PrintStandIn.saved("AB12CDE" + Constants.getDateTime("yyyy-MM-dd") + ".pdf");
        return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The live scan's XML (shared with the scan's readings test). */
    public static String xml() throws Exception {
        // Built from the live scan's static working folder and dateTime, so it names the XML of
        // the scan opened last in this process.
        File xml = new File(RealLiveScanActivity.currentWorkingFolder, "AB12CDE_" + RealLiveScanActivity.dateTime + ".xml");
        return new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Clicks the field's edit button, then gives focus before setting the text and takes it away
     * after, as a user's edit would, so code that acts on a focus change sees the new value.
     */
    private static void type(Activity a, int editButton, int field, String text) {
        a.findViewById(editButton).performClick();
        EditText editText = a.findViewById(field);
        editText.requestFocus();
        editText.setText(text);
        editText.clearFocus();
    }

    /** Report fragments are committed from another thread: wait for them to land. */
    private static void idle() throws InterruptedException {
        // Five rounds of idling with a 50 ms sleep, about a quarter second in all; no condition is
        // checked, so slower work could still be pending afterwards.
        for (int i = 0; i < 5; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The device's media provider, which files the camera's output before the camera app starts. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return result;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded; the other methods return empty
            // results.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
