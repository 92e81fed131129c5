// Stand-in for Crosswalk's XWalkView (Crosswalk is not served by any registry). It runs no JavaScript:
// when an asset page that uses the "ObjectFile" interface is loaded, it does that page's part itself on
// the main thread: it draws the .obj text from ObjectFile.getObjectFile() (vertices projected onto x/y,
// faces filled with their vertex colours), hands the picture as a PNG data URL to
// NativeInterface.imageString and reports "SIZE:<w>x<h>" to the UI client as a console message.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class XWalkView extends FrameLayout {
    private static final String ASSET_URL = "file:///android_asset/";

    private final XWalkSettings settings = new XWalkSettings();
    private final Map<String, Object> interfaces = new HashMap<>();
    private XWalkUIClient uiClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    /** Loads the page at url, or the given content when it is not null. */
    public void load(String url, String content) {
        final String page = content != null ? content : readAsset(url);
        // Settings are never read here, so the page's part still runs after
        // setJavaScriptEnabled(false), whereas Crosswalk runs no page script while JavaScript is
        // disabled; any page that fails this check is not shown at all.
        if (page == null || !page.contains("ObjectFile") || !interfaces.containsKey("ObjectFile")) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String obj = (String) call("ObjectFile", "getObjectFile");
                int w = getWidth() > 0 ? getWidth() : 900;
                int h = getHeight() > 0 ? getHeight() : 1000;
                Bitmap bitmap = draw(obj == null ? "" : obj, w, h);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                if (page.contains("NativeInterface") && interfaces.containsKey("NativeInterface")) {
                    call("NativeInterface", "imageString",
                            "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                }
                if (uiClient != null) {
                    uiClient.onConsoleMessage(XWalkView.this, "SIZE:" + w + "x" + h, 0, url,
                            XWalkUIClient.ConsoleMessageType.LOG);
                }
            }
        });
    }

    private String readAsset(String url) {
        if (url == null || !url.startsWith(ASSET_URL)) {
            return null;
        }
        try (InputStream in = getContext().getAssets().open(url.substring(ASSET_URL.length()))) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            Log.e("XWalkView", "Cannot load " + url, e);
            return null;
        }
    }

    /** Calls a method the page may use (one marked @JavascriptInterface) on an added interface. */
    private Object call(String name, String methodName, Object... args) {
        Object target = interfaces.get(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(name + "." + methodName + " failed", e);
                }
            }
        }
        return null;
    }

    /** Faces drawn back to front (by mean z), each filled with the mean colour of its vertices. */
    private static Bitmap draw(String obj, int w, int h) {
        final List<float[]> v = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();
        for (String line : obj.split("\n")) {
            String[] p = line.trim().split("\\s+");
            if (p[0].equals("v") && p.length >= 4) {
                float[] vertex = {0, 0, 0, 0.6f, 0.6f, 0.6f};
                for (int i = 1; i < p.length && i <= 6; i++) {
                    vertex[i - 1] = Float.parseFloat(p[i]);
                }
                v.add(vertex);
            } else if (p[0].equals("f") && p.length >= 4) {
                int[] face = new int[p.length - 1];
                for (int i = 1; i < p.length; i++) {
                    int index = Integer.parseInt(p[i].split("/")[0]);
                    face[i - 1] = index < 0 ? v.size() + index : index - 1;
                }
                faces.add(face);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (v.isEmpty()) {
            return bitmap;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] a : v) {
            minX = Math.min(minX, a[0]);
            maxX = Math.max(maxX, a[0]);
            minY = Math.min(minY, a[1]);
            maxY = Math.max(maxY, a[1]);
        }
        float scale = 0.9f * Math.min(w / Math.max(maxX - minX, 1e-6f), h / Math.max(maxY - minY, 1e-6f));
        float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        Collections.sort(faces, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Float.compare(meanZ(v, a), meanZ(v, b));
            }
        });
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        for (int[] f : faces) {
            Path path = new Path();
            float r = 0, g = 0, b = 0;
            for (int n = 0; n < f.length; n++) {
                float[] a = v.get(f[n]);
                float x = w / 2f + (a[0] - cx) * scale, y = h / 2f - (a[1] - cy) * scale;
                if (n == 0) path.moveTo(x, y); else path.lineTo(x, y);
                r += a[3];
                g += a[4];
                b += a[5];
            }
            path.close();
            paint.setColor(Color.rgb(channel(r / f.length), channel(g / f.length), channel(b / f.length)));
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    private static float meanZ(List<float[]> v, int[] face) {
        float z = 0;
        for (int i : face) {
            z += v.get(i)[2];
        }
        return z / face.length;
    }

    private static int channel(float c) {
        return Math.round(255 * Math.max(0f, Math.min(1f, c)));
    }
}
