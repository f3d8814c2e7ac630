/*
 * Stand-in for the QR380A printer SDK (a Bluetooth CPCL printer, a device that can't be had here).
 * Only the members this app calls. Each draw call adds one CPCL line to the page, and print ends
 * the page and logs it whole under the tag PrintPP_CPCL, so a run shows what would print.
 */
package printpp.printpp_yt;

import android.graphics.Bitmap;
import android.util.Log;

public class PrintPP_CPCL {
    public static final String TAG = "PrintPP_CPCL";

    private volatile boolean connected;
    private final StringBuilder page = new StringBuilder();

    public boolean connect(String name, String address) {
        connected = name != null && !name.isEmpty() && address != null && !address.isEmpty();
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public String printerStatus() {
        return connected ? "OK" : "Printer is disconnect";
    }

    public void pageSetup(int pageWidth, int pageHeight) {
        page.setLength(0);
        line("! 0 200 200 " + pageHeight + " 1");
        line("PAGE-WIDTH " + pageWidth);
    }

    public void drawBox(int lineWidth, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY) {
        line("BOX " + topLeftX + " " + topLeftY + " " + bottomRightX + " " + bottomRightY + " " + lineWidth);
    }

    public void drawLine(int lineWidth, int startX, int startY, int endX, int endY, boolean fullLine) {
        line("LINE " + startX + " " + startY + " " + endX + " " + endY + " " + lineWidth);
    }

    public void drawText(int textX, int textY, String text, int fontSize, int rotate, int bold, boolean reverse, boolean underline) {
        line("TEXT " + fontSize + " 0 " + textX + " " + textY + " " + text);
    }

    public void drawText(int textX, int textY, int width, int height, String text, int fontSize, int rotate, int bold, boolean reverse, boolean underline) {
        line("TEXT " + fontSize + " 0 " + textX + " " + textY + " " + text + " (" + width + "x" + height + ")");
    }

    public void drawQrCode(int startX, int startY, String text, int rotate, int ver, int lel) {
        line("B QR " + startX + " " + startY + " M " + ver + " U " + lel + " MA," + text + " ENDQR");
    }

    public void drawBarCode(int startX, int startY, String text, int type, int rotate, int lineWidth, int height) {
        line("BARCODE 128 " + lineWidth + " " + type + " " + height + " " + startX + " " + startY + " " + text);
    }

    public void drawGraphic(int startX, int startY, int width, int height, Bitmap bmp) {
        line("EG " + (width + 7) / 8 + " " + height + " " + startX + " " + startY);
    }

    public void print(int horizontal, int skip) {
        line("PRINT");
        Log.i(TAG, page.toString());
        page.setLength(0);
    }

    private void line(String command) {
        page.append(command).append('\n');
    }
}
