/*
 * Builds a QR picture from text with ZXing, writes it to a temporary PNG, and feeds it to the
 * scanner by clicking its choose-image button and answering the picker intent with the file's Uri.
 * Each test then checks what the scanner starts: the web view for a URL, the result screen for
 * other text, or nothing and a toast for a picture without a code. The last test sends camera
 * permission answers straight to the home and Q&A screens.
 */
package com.miui.miuibbs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.CommonWebViewActivity;
import com.miui.miuibbs.activity.ScanResultActivity;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.business.qanda.qandalist.QAndAActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.qrcode.ScanQrcodeActivity;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The QR scanner: the camera is a device, so a test hands the code's picture in as the picker would. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private Application app;

    @Before
    public void start() {
        // Runs before every test, so each one starts with the StandIns server and the local
        // private-protection setting; the returned server is not kept because nothing here reads
        // its log.
        app = RuntimeEnvironment.getApplication();
        StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
    }

    @Test
    public void mySpaceScanIconReadsAPickedCodeAndOpensItsUrl() throws Exception {
        // Granted up front so the scan icon can start the scanner at once; answers to a permission
        // request are tested separately below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BbsActivity home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        home.findViewById(android.R.id.home).performClick();
        MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        space.findViewById(R.id.image_action_view).performClick();
        ScanQrcodeActivity scanner = Screens.open(space, ScanQrcodeActivity.class);

        pick(scanner, qr("http://forum.example/forum.php?tid=1002"));
        Intent web = Screens.started(scanner, CommonWebViewActivity.class);
        assertEquals(Uri.parse("http://forum.example/forum.php?tid=1002"), web.getData());
        // A URL result is handed on to the web view and the scanner finishes rather than staying
        // open.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void textShowsInTheResultScreenAndAPictureWithoutCodeIsRefused() throws Exception {
        ScanQrcodeActivity scanner = Robolectric.buildActivity(ScanQrcodeActivity.class).setup().get();
        // Text that is not a web address goes to ScanResultActivity, which shows it verbatim in
        // R.id.content.
        pick(scanner, qr("WIFI:S:home;T:WPA;P:secret;;"));
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, Screens.started(scanner, ScanResultActivity.class)).setup().get();
        assertEquals("WIFI:S:home;T:WPA;P:secret;;", ((TextView) result.findViewById(R.id.content)).getText().toString());
        // The result screen's button copies the text; the first item of the primary clip must
        // equal it exactly.
        result.findViewById(R.id.button).performClick();
        assertEquals("WIFI:S:home;T:WPA;P:secret;;",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        ScanQrcodeActivity again = Robolectric.buildActivity(ScanQrcodeActivity.class).setup().get();
        // A fresh image with no pixels set carries no code, so decoding it must fail.
        pick(again, png(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)));
        // Waited for rather than asserted at once, because the refusal toast comes only after the
        // picked file is decoded.
        StandIns.waitFor("the refusal", () -> app.getString(R.string.qrcode_decode_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cameraPermissionResultsOpenTheScannerOrSayItWasDenied() {
        BbsActivity home = Robolectric.buildActivity(BbsActivity.class).setup().get();
        QAndAActivity qanda = Robolectric.buildActivity(QAndAActivity.class).setup().get();
        for (Activity screen : new Activity[] {home, qanda}) {
            // Both screens get the same request code 1 with a single CAMERA entry, first granted,
            // then denied.
            screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
            Screens.started(screen, ScanQrcodeActivity.class);
            screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
            // A denial shows permission_denied formatted with the camera's display name.
            assertEquals(app.getString(R.string.permission_denied, app.getString(R.string.permission_display_camera)),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
        }
    }

    /** The picker's answer to the scanner's "choose image" button: the picture's Uri. */
    private static void pick(ScanQrcodeActivity scanner, File picture) {
        scanner.findViewById(R.id.button).performClick();
        Intent picker = shadowOf(scanner).getNextStartedActivity();
        // The button must start an ACTION_PICK intent; that same intent is answered below, so the
        // result matches the request the scanner made.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // RESULT_OK with the file Uri as data is the picker answer the scanner reads the picture
        // from.
        shadowOf(scanner).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static File qr(String text) throws Exception {
        // The matrix is asked for at 240 by 240, the image's own size, so each pixel maps to one
        // matrix cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Set cells become black (0) and the rest white (0xffffff), giving a dark-on-light
                // code.
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        return png(image);
    }

    private static File png(BufferedImage image) throws Exception {
        File file = File.createTempFile("scan", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
