/*
 * Static helpers for Android screens, media and intents. A static initializer caches display
 * density, screen size and status bar height once, from the application context held in
 * LibApp.APP_CONTEXT, so that context must be set before any member of this class is first
 * touched. The conversion helpers read the cached Density, while resource lookups, asset access
 * and the soft keyboard go through the same application context. The media helpers resolve content
 * or file URIs to paths and decode bitmaps upright using EXIF data. Other methods launch intents,
 * dump logcat to a cache file, or adjust views and action bars.
 */
package com.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.widget.http.HttpUrl;
import com.widget.util.FileIO;
import com.widget.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class ViewHelper {
    /**
     * Density times 10, rounded once at class load; at density 2.75 this is (int)(27.5 + 0.5) =
     * 28.
     */
    public static final int PX_DIP10;
    public static int SYS_SOFT_KEY_BACK_BAR_HEIGHT = 0;
    /**
     * Density, Width, Height and StatusBarHeight are set once by the static block, and nothing
     * here refreshes them after a rotation or configuration change.
     */
    public static float Density;
    public static int Width;
    public static int Height;
    public static int StatusBarHeight;
    public static void goIntentPickImg(Activity me, int requestCode) {
        // The chosen image returns through the activity's onActivityResult under the given
        // requestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        me.startActivityForResult(intent, requestCode);
    }

    public static boolean installApk(Activity me, String path) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            File file = new File(path);
            // A missing file returns false before any intent is sent, and any launch failure is
            // caught and also reported as false.
            if (!file.exists()) {
                return false;
            }
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            me.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getRealFilePath(final Context context, final Uri uri) {
        // A URI with no scheme is read as a plain path, like a file URI; any other scheme besides
        // content yields null.
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme))
            data = uri.getPath();
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the DATA column is requested; the result stays null when the provider returns
            // no cursor, no rows, or no such column.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    public static void startBrowser(Activity aty, String link) {
        // Links that Helper.isValidUrl rejects are dropped silently, with no intent sent.
        if (!Helper.isValidUrl(link))
            return;
        Intent localIntent = new Intent();
        localIntent.setAction("android.intent.action.VIEW");
        localIntent.setData(Uri.parse(link));
        aty.startActivity(localIntent);
    }

    public static boolean initTypeface(Paint paint, String typeface) {
        try {
            Typeface face = Typeface.createFromFile(typeface);
            paint.setTypeface(face);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On a load failure the font file is deleted, so a later call with the same path
            // cannot load that broken file again.
            File f = new File(typeface);
            f.delete();
            return false;
        }
    }

    public static File getSysException() {
        File ff = new File(LibApp.CACHE_DIR, "sending.log");
        // At most max lines are copied, which caps the size of sys.log.
        int count = 0, max = 10000;
        File logFile = new File(LibApp.CACHE_DIR, "sys.log");
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "AndroidRuntime:E BDtN:V *:S"});
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(
                            process.getInputStream()));
            FileWriter writer = new FileWriter(logFile, false);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (count == max) {
                    break;
                }
                writer.write(line);
                writer.write("\r\n");
                count++;
            }
            bufferedReader.close();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when reading logcat failed, so the caller always gets back the
        // sending.log File, whatever sys.log holds.
        FileIO.copyNew(logFile, ff, 1024 * 100);
        return ff;
    }

    public static View searchParent(int resId, View view) {
        // The walk climbs from the view's parent, never testing the view itself, and returns null
        // on reaching the activity content root before a match.
        while (true) {
            view = (View) view.getParent();
            int id = view.getId();
            if (id == resId)
                return view;
            if (id == android.R.id.content)
                return null;
        }
    }

    public static void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null)
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        // With an unspecified parent spec, a fixed layout width becomes an EXACTLY spec and
        // MATCH_PARENT or WRAP_CONTENT leaves the width unconstrained.
        int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int height = p.height;
        // Only a positive height is exact; 0, MATCH_PARENT and WRAP_CONTENT all measure
        // unconstrained, so the view reports its natural height.
        if (height > 0)
            height = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        else
            height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
    }

    public static int getThemeColor(Context context, int color) {
        Resources.Theme theme = context.getTheme();
        TypedArray arr = theme.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        // Reads the theme's colorBackground, and 0xFF00FF is returned only when the attribute does
        // not resolve to a color.
        int c = arr.getColor(0, 0xFF00FF);
        arr.recycle();
        return c;
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncation rounds to nearest; at density 3, 10.2dp gives 30.6 + 0.5 =
        // 31.1, so 31 px.
        return (int) (dpValue * Density + 0.5F);
    }

    public static Drawable getDrawable(int id) {
        // These lookups use the application context, not an activity, so themed attributes resolve
        // against the application theme.
        return LibApp.APP_CONTEXT.getResources().getDrawable(id);
    }

    public static int getColor(int id) {
        return LibApp.APP_CONTEXT.getResources().getColor(id);
    }

    public static String getString(int resId) {
        return LibApp.APP_CONTEXT.getResources().getString(resId);
    }

    public static int getDimension(int resId) {
        // Returns the dimension in pixels, rounded to a whole pixel.
        return LibApp.APP_CONTEXT.getResources().getDimensionPixelSize(resId);
    }

    public static Context getContext() {
        return LibApp.APP_CONTEXT;
    }

    public static int px2dip(float pxValue) {
        // Same rounding as dip2px in reverse; at density 3, 45 px gives 15.0 + 0.5, so 15 dp.
        return (int) (pxValue / Density + 0.5F);
    }

    public static void setClickListener(View v, int[] childs, View.OnClickListener listener) {
        // Every id must exist under v, since findViewById returns null for a missing id and the
        // call would then fail.
        for (int it : childs) {
            v.findViewById(it).setOnClickListener(listener);
        }
    }

    public static String formatPlayUrl(String url) {
        // Only network URLs not on localhost are changed; local files and localhost URLs come back
        // as given.
        if (!Helper.isNetFile(url) || url.startsWith("http://localhost"))
            return url;
        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf("?") == -1)
            sb.append('?');
        sb.append("&client=").append(HttpUrl.encode(LibApp.CLIENT_IDENTIFIER));
        // The token parameter is added only while a session is logged in.
        if (Session.logined())
            sb.append("&token=").append(Session.getToken());
        return sb.toString();
    }

    public static void disableABCShowHideAnimation(ActionBar bar) {
        try {
            // First tries a setShowHideAnimationEnabled method declared on the bar's own runtime
            // class.
            bar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class).invoke(bar, false);
        } catch (Exception e) {
            try {
                // Fallback when that method is absent: reach the wrapped bar through the
                // superclass field mActionBar, turn off its show/hide flag and clear any current
                // show animation; a failure here is only printed.
                Field mActionBarField = bar.getClass().getSuperclass().getDeclaredField("mActionBar");
                mActionBarField.setAccessible(true);
                Object icsActionBar = mActionBarField.get(bar);
                Field mShowHideAnimationEnabledField = icsActionBar.getClass().getDeclaredField("mShowHideAnimationEnabled");
                mShowHideAnimationEnabledField.setAccessible(true);
                mShowHideAnimationEnabledField.set(icsActionBar, false);
                Field mCurrentShowAnimField = icsActionBar.getClass().getDeclaredField("mCurrentShowAnim");
                mCurrentShowAnimField.setAccessible(true);
                mCurrentShowAnimField.set(icsActionBar, null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public static void hideSoftInput(IBinder token) {
        InputMethodManager imm = (InputMethodManager) LibApp.APP_CONTEXT.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user had opened it explicitly.
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showSoftInput(Activity aty, View view) {
        InputMethodManager imm = (InputMethodManager) aty.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static String readRawTextFile(int id) {
        InputStream inputStream = getContext().getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(in);
        StringBuilder text = new StringBuilder();
        try {
            // Each line gets '\n' appended, the last one included, so CRLF endings in the resource
            // come out as LF.
            for (String line; (line = buffreader.readLine()) != null; ) {
                text.append(line);
                text.append('\n');
            }
            inputStream.close();
        } catch (IOException e) {
            Logger.e(e);
            // A read error returns null rather than partial text.
            return null;
        }
        return text.toString();
    }

    public static String readRawFile(int id) {
        InputStream inputStream = getContext().getResources().openRawResource(id);
        byte[] data = FileIO.readInputStream(inputStream);
        if (data != null) {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(data);
        } else
            return null;
    }

    public static void startOsPlay(String path, Activity aty) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.parse("file://" + path), "video/mp4");
        aty.startActivity(it);
    }

    public static Bitmap getVideoThumb(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);
            // A negative time lets the retriever pick a representative frame; any failure returns
            // null, and release runs in both cases.
            return media.getFrameAtTime(-1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                media.release();
            } catch (Exception ex) {
            }
        }
    }

    public static boolean setMediaRetriverAssetSource(MediaMetadataRetriever media, String path) {
        try {
            AssetFileDescriptor afd = LibApp.APP_CONTEXT.getAssets().openFd(path);
            // A negative declared length means the length is unknown, so the whole descriptor is
            // used; otherwise only the asset's slice is passed, since the descriptor can point
            // into a larger file.
            if (afd.getDeclaredLength() < 0) {
                media.setDataSource(afd.getFileDescriptor());
            } else {
                media.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getDeclaredLength());
            }
            // Closed after setDataSource has been given the descriptor; an asset stored compressed
            // cannot be opened this way, which throws and returns false.
            afd.close();
            return true;
        } catch (Exception e) {
            Logger.e(e);
        }
        return false;
    }

    public static boolean setMediaExtractorAssetSource(MediaExtractor media, String path) {
        try {
            AssetFileDescriptor afd = LibApp.APP_CONTEXT.getAssets().openFd(path);
            // Same descriptor handling as setMediaRetriverAssetSource, for a MediaExtractor.
            if (afd.getDeclaredLength() < 0) {
                media.setDataSource(afd.getFileDescriptor());
            } else {
                media.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getDeclaredLength());
            }
            afd.close();
            return true;
        } catch (Exception e) {
            Logger.e(e);
        }
        return false;
    }

    public static String checkAssetCopyed(String path) {
        File newFile = new File(LibApp.get().getDir("asset", Context.MODE_PRIVATE), path);
        // The asset is copied into the private "asset" directory only the first time; an existing
        // file is reused without checking its contents.
        if (!newFile.exists()) {
            InputStream in;
            try {
                in = LibApp.APP_CONTEXT.getAssets().open(path);
                FileIO.writeFile(in, newFile, false);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path comes back even when the copy failed, so the file there may be missing.
        return newFile.getAbsolutePath();
    }

    public static Bitmap getOrientationNormalBmp(Uri uri, ContentResolver resolver) {
        Bitmap bmp = null;
        // This runs outside the try, so a URI without a scheme throws to the caller.
        String path = getMediaPath(uri, resolver);
        try {
            if (path == null) {
                // Without a file path the stream is decoded at full size, with no sampling and no
                // EXIF rotation.
                bmp = BitmapFactory.decodeStream(resolver.openInputStream(uri));
            } else {
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                int scale = 1;
                // Sampling is chosen from the bounds pass: 3000x2000 gives scale 4 and decodes to
                // 750x500, 1200x800 gives scale 2, and smaller images decode at full size.
                if (opts.outHeight >= 2400 || opts.outWidth >= 2400) {
                    scale = 4;
                } else if (opts.outHeight >= 1000 || opts.outWidth >= 1000) {
                    scale = 2;
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = scale;
                bmp = BitmapFactory.decodeFile(path, opts);
                int rotate = 0;
                // Only the three pure rotations are applied; other orientation values, flips
                // included, leave the bitmap as decoded.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                if (rotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotate);
                    Bitmap nBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                    // The unrotated source is recycled right after the copy to free its memory
                    // early.
                    bmp.recycle();
                    bmp = nBmp;
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError t) {
            t.printStackTrace();
            System.gc();
        }
        return null;
    }

    public static String getMediaPath(Uri selectedImageUri, ContentResolver resolver) {
        String filePath = null;
        String scheme = selectedImageUri.getScheme();
        if (scheme.equals("content")) {
            // A null projection fetches all columns, and the DATA index is checked before it is
            // read.
            Cursor cursor = resolver.query(selectedImageUri, null, null, null,
                    null);
            if (cursor != null) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (dataIndex >= 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(dataIndex);
                }
                cursor.close();
            }
        } else if (scheme.equals("file")) {
            filePath = selectedImageUri.getPath();
        }
        return filePath;
    }

    private boolean supportsOpenGLES2(final Context context) {
        ActivityManager ai = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion packs the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        return ai.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    static {
        Resources r = LibApp.APP_CONTEXT.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        Density = dm.density;
        PX_DIP10 = (int) (Density * 10 + 0.5f);
        Width = dm.widthPixels;
        Height = dm.heightPixels;
        final int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int dat = r.getDimensionPixelSize(resourceId);
            // StatusBarHeight starts at 0, so only a size from 1 to 249 pixels is kept; anything
            // else leaves it at 0.
            if (dat > StatusBarHeight && dat < 250) {
                StatusBarHeight = dat;
            }
        }
    }
}
