/*
 * Static helpers used across the app: logging wrappers, dialog builders, string and number
 * formatting, unit conversion, bitmap decoding and sizing, media store lookups, keyboard control,
 * device identifiers, app exit and SMS sending. Several shorter overloads fill in defaults, such
 * as the app name as title, the YES and NO labels or the warning log level, and then delegate to
 * the fullest form. Device identifiers are read by setUUIDNPhonNo into the shared static szUUID
 * and szPhoneNo. getUUID and getPhoneNo reload them only while szUUID is empty. IMAGE_MAX_SIZE is
 * the shared limit that decodeFile subsamples against.
 */
package com.lorvevan.gmateon.co;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.lorvevan.gmateon.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PHLib {

    private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
    private static final String TAG = "PHLib";

    /**
     * Static cache shared by setUUIDNPhonNo, getUUID and getPhoneNo; an empty szUUID marks the
     * cache as not yet loaded, so both getters trigger a fresh load while it stays empty.
     */
    public static String szPhoneNo = "";
    public static String szUUID = "";
    /**
     * Longest side, in pixels, above which decodeFile subsamples; it is not final, so a change
     * here affects every later decode.
     */
    static int IMAGE_MAX_SIZE = 1024;

    /**
     * The shorthands route to the three-argument LOG: LOGe uses the error level and LOG the
     * warning level, and the one-argument forms use the class TAG.
     */
    public static void LOGe(String logMessage) {
        LOG(TAG, logMessage, "e");
    }

    public static void LOG(String logMessage) {
        LOG(TAG, logMessage, "w");
    }

    public static void LOGe(String Tag, String message) {
        LOG(Tag, message, "e");
    }

    public static void LOG(String Tag, String message) {
        LOG(Tag, message, "w");
    }

    /**
     * Level is matched case-sensitively against v, d, i, w and e; any other value, including "W",
     * writes nothing, and a null Level throws NullPointerException from equals.
     */
    public static void LOG(String Tag, String logMessage, String Level) {
        if (Level.equals("v")) {
            Log.v(Tag, logMessage);
        } else if (Level.equals("d")) {
            Log.d(Tag, logMessage);
        } else if (Level.equals("i")) {
            Log.i(Tag, logMessage);
        } else if (Level.equals("w")) {
            Log.w(Tag, logMessage);
        } else if (Level.equals("e")) {
            Log.e(Tag, logMessage);
        }

    }

    public static AppData currentActivity(Context context) {
        // Takes the first entry of the running-task list, which is ordered most recent first, and
        // wraps its top activity's package and class name; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ActivityManager.RunningTaskInfo info = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);

        String pkgName = info.topActivity.getPackageName();
        String activityName = info.topActivity.getClassName();
        return new AppData(pkgName, activityName);
    }

    /**
     * An interrupt is printed and ends the sleep early; the thread's interrupt flag is set again, so
     * the caller can still tell.
     */
    public static void Sleep(int iSleepMiliSecond) {

        try {
            Thread.sleep(iSleepMiliSecond);
        } catch (InterruptedException e) {

            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    // Directory 생성
    public static void DirectoryCreate(Context context, String SubDownloadDir) throws IOException {
        // Fails before touching the file system when external storage is not in the MEDIA_MOUNTED
        // state, and puts the actual state in the message.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("SD Card is not mounted.  It is " + state + ".");
        }
        // make a directory if it does not exist yet
        File directory = new File(context.getExternalFilesDir(null), SubDownloadDir);
        // An existing directory is left as is; mkdirs also creates missing parents, and a false
        // result from it becomes an IOException.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                throw new IOException("Path to file could not be created.");
            }
        }
    }

    /**
     * Uses the app name as title and delegates to the three-argument form.
     */
    public static void showMessageDialog(String szMessage, Context context) {
        String szTitle = context.getString(R.string.app_name);
        PHLib.showMessageDialog(szMessage, szTitle, context);
    }

    public static void showMessageDialog(String szMessage, String szTitle,
                                         Context context) {
        // A null context shows nothing and raises no error; the OK button has no listener, so it
        // only closes the dialog.
        if (context != null) {

            new AlertDialog.Builder(context).setTitle(szTitle)
                    .setMessage(szMessage)
                    .setPositiveButton(context.getString(R.string.OK), null)
                    .show();
        }
    }

    /**
     * These overloads fill in the app name title and the YES and NO strings, then end in the
     * six-argument form that builds and shows the dialog.
     */
    public static AlertDialog showYesNoDialog(String szMessage,
                                              Context context, DialogInterface.OnClickListener listener) {
        String szTitle = context.getString(R.string.app_name);
        return PHLib.showYesNoDialog(szMessage, szTitle, context, listener);
    }

    public static AlertDialog showYesNoDialog(String szMessage, String szTitle,
                                              Context context, DialogInterface.OnClickListener listener) {
        return PHLib.showYesNoDialog(szMessage, szTitle, context.getResources()
                .getString(R.string.YES), context.getResources().getString(
                R.string.NO), context, listener);
    }

    public static AlertDialog showYesNoDialog(String szMessage, String szTitle,
                                              String szYes, String szNO, Context context,
                                              DialogInterface.OnClickListener listener) {
        // Only the positive button reports to listener; the negative button has a null listener
        // and just dismisses. The dialog is already showing when it is returned, so callers can
        // keep it to dismiss it later.
        return new AlertDialog.Builder(context).setTitle(szTitle)
                .setMessage(szMessage).setPositiveButton(szYes, listener)
                .setNegativeButton(szNO, null).show();
    }

    public static AlertDialog showConfirmDialog(String szMessage,
                                                Context context, DialogInterface.OnClickListener listener) {
        String szTitle = context.getString(R.string.app_name);
        return PHLib.showConfirmDialog(szMessage, szTitle, context, listener);
    }

    public static AlertDialog showConfirmDialog(String szMessage,
                                                String szTitle, Context context, DialogInterface.OnClickListener listener) {
        // Single-button variant: only the YES button exists, and it calls listener.
        return new AlertDialog.Builder(context).setTitle(szTitle)
                .setMessage(szMessage)
                .setPositiveButton(context.getResources().getString(R.string.YES), listener)
                .show();
    }

    public static void onPopSelect(String szTitle, String[] arList,
                                   Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title leaves the dialog without title text.
        if (szTitle != null && szTitle.length() > 0) {
            builder.setTitle(szTitle);
        }
        // Index -1 starts with no item checked; listener receives the position in arList of the
        // tapped item, while Cancel closes without a choice.
        builder.setSingleChoiceItems(arList, -1, listener);
        builder.setNegativeButton(context.getResources()
                .getString(R.string.CANCEL), null);
        builder.show();
    }

    /**
     * Maps null and the literal text "null" (exact case) to an empty string; everything else,
     * including whitespace, is returned unchanged.
     */
    public static String getNullCheck(String szMsg) {
        String returnValue;
        if (szMsg == null) {
            return "";
        }
        if (szMsg.equals("null")) {
            returnValue = "";
        } else {
            returnValue = szMsg;
        }
        return returnValue;
    }

    /**
     * Deletes the direct entries of a folder, and the folder itself when isDeleteFolder is true. A
     * path that is not a directory skips the loop, so a plain file passed with isDeleteFolder true
     * is removed itself.
     */
    public static void DeleteFolderFile(String path, Boolean isDeleteFolder) {
        File folder = new File(path);
        if (folder.isDirectory()) {
            String fileNames[] = folder.list();
            for (int i = 0; i < fileNames.length; i++) {
                File file = new File(folder.toString() + "/" + fileNames[i]);
                // Delete results are not checked; File.delete does not remove a subfolder that
                // still holds entries, and the later delete of the parent folder then leaves it in
                // place as well.
                file.delete();
            }
        }
        if (folder.exists()) {
            if (isDeleteFolder) {
                folder.delete();
            }
        }
    }

    /**
     * Code and display-name pair; both fields stay empty strings when it is built with the
     * no-argument constructor.
     */
    public static class OptionItem {
        public String Code = "";
        public String CodeName = "";

        public OptionItem() {
        }

        public OptionItem(String code, String codeName) {
            this.Code = code;
            this.CodeName = codeName;
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A case-sensitive prefix test keeps the brand from repeating: manufacturer Acme with
        // model Acme X1 gives Acme X1, and model X1 also gives Acme X1.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Accepts an amount with or without commas: null and "null" give "0"; "1,234,567" loses its
     * commas, passes isNumeric and is regrouped; "-500" or "12.5" fail isNumeric and come back as
     * passed in, minus any commas.
     */
    public static String AddCommaDeli(String szAmt) {
        String returnValue;
        if (szAmt == null) {
            return "0";
        }
        if (szAmt.equals("null")) {
            returnValue = "0";
        } else {
            szAmt = szAmt.replaceAll(",", "");
            if (isNumeric(szAmt)) {
                // All-digit strings above Long.MAX_VALUE make parseLong throw
                // NumberFormatException.
                long lngValue = Long.parseLong(szAmt);
                returnValue = PHLib.AddCommaDeli(lngValue);
            } else {
                returnValue = szAmt;
            }
        }
        return returnValue;
    }

    public static String AddCommaDeli(long lngValue) {
        // Groups by thousands with no decimals, using the default locale's grouping separator:
        // 1234567 becomes 1,234,567 and 0 stays 0.
        DecimalFormat nf = new DecimalFormat("###,###");
        return nf.format(lngValue);
    }

    public static String makeDateString(String szDate) {
        return makeDateString(szDate, "-");
    }

    /**
     * Only lengths 6 and 8 are reformatted: with the default delimiter "123456" becomes "1234-56"
     * and "12345678" becomes "1234-56-78". Any other length, and null, is returned unchanged.
     */
    public static String makeDateString(String szDate, String szDeli) {
        if (szDate == null) {
            return szDate;
        }

        if (szDate.length() == 6) {
            szDate = szDate.substring(0, 4) + szDeli + szDate.substring(4, 6);
        } else if (szDate.length() == 8) {
            szDate = szDate.substring(0, 4) + szDeli + szDate.substring(4, 6)
                    + szDeli + szDate.substring(6, 8);
        }

        return szDate;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over the 160 dpi baseline gives the scale: at 480 dpi the factor is 3, so 30
        // px becomes 10 dp; convertDpToPixel multiplies by the same factor.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;

    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;

    }

    public static int dpToPixel(int dp, Context context) {

        Resources r = context.getResources();
        // applyDimension uses the display density, and intValue truncates: 10 dp at density 2.625
        // gives 26.25 and returns 26.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());
        return Float.valueOf(px).intValue();
    }

    /**
     * Null, "null" and blank text give 0. Only the emptiness test trims, so the value is parsed
     * untrimmed, and text that is not an integer throws NumberFormatException; convertToDouble
     * follows the same rules with parseDouble.
     */
    public static int convertToInt(String szValue) {
        szValue = PHLib.getNullCheck(szValue);
        if (szValue.trim().length() == 0) {
            return 0;
        } else {
            return Integer.parseInt(szValue);
        }
    }

    public static double convertToDouble(String szValue) {
        szValue = PHLib.getNullCheck(szValue);
        if (szValue.trim().length() == 0) {
            return 0;
        } else {
            return Double.parseDouble(szValue);
        }
    }

    /**
     * True only for a non-empty string whose every character passes Character.isDigit, which
     * accepts non-ASCII digits too; signs, spaces and decimal points make it false.
     */
    public static boolean isNumeric(String str) {
        boolean returnValue = true;
        if (str == null || str.length() == 0)
            returnValue = false;
        else {
            char[] ch = str.toCharArray();
            for (char c : ch) {
                if (!Character.isDigit(c)) {
                    returnValue = false;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * Note the height-before-width parameter order. Each axis is scaled on its own, so the aspect
     * ratio follows the requested size: a 200x100 bitmap asked for height 50 and width 50 scales x
     * by 0.25 and y by 0.5.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight,
                                          int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);
        return resizedBitmap;
    }

    /**
     * Reads the file twice: the first pass reads only the bounds, the second decodes with a
     * power-of-two inSampleSize. Any IOException, such as a missing file, yields null.
     */
    public static Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        int scale = 1;
        try {
            // Decode image size
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, boundsOptions);
            fis.close();

            // With the limit of 1024, a 3000x2000 image gives dScale 0.341, and
            // log(0.341)/log(0.5) is about 1.55, which rounds to 2, so scale is 4 and the decoded
            // bitmap is 750x500. Images within the limit keep scale 1.
            if (boundsOptions.outHeight > IMAGE_MAX_SIZE || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
                double dScale = IMAGE_MAX_SIZE
                        / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth);
                scale = (int) Math.pow(
                        2,
                        (int) Math.round(Math.log(dScale)
                                / Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
            fis.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    public static String getMACAddress(Context context) {
        // Reads the address from the current Wi-Fi connection info and logs it at error level
        // before returning it.
        String szReturnValue = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        PHLib.LOGe(TAG, "getMACAddress:" + szReturnValue);
        return szReturnValue;
    }

    // Phone No. 가져오기
    public static void setUUIDNPhonNo(Context context) {

        // 기기 아이디를 가져오자.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The telephony device id is preferred, and the Android ID is used when the device id is
        // empty.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = getNullCheck(telephonyManager.getDeviceId());
        String pphoneNo = getNullCheck(telephonyManager.getLine1Number());

        // Every "+82" occurrence in the number is replaced by "0".
        if (!pphoneNo.matches("")) {
            pphoneNo = pphoneNo.replace("+82", "0");
        }
        szPhoneNo = pphoneNo;
        // When the Android ID equals this fixed value, the device id is taken even if it is empty;
        // otherwise the device id wins unless it is empty.
        if (PHLib.getNullCheck(android_id).matches("9774d56d682e549c")) {
            szUUID = deviceId;
        } else {
            if (getNullCheck(deviceId).matches("")) {
                szUUID = android_id;
            } else {
                szUUID = deviceId;
            }
        }
        // As a final fallback, an empty result after the branches takes the Android ID.
        if (szUUID.equals("")) {
            szUUID = android_id;
        }

    }

    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the device id directly on each call and bypasses the szUUID cache; null becomes an
        // empty string.
        return getNullCheck(telephonyManager.getDeviceId());
    }

    public static String getUUID(Context context) {
        // Identifiers load only while szUUID is empty, so later calls return the cached value
        // without querying the system again.
        if (szUUID.equals("")) {
            setUUIDNPhonNo(context);
        }
        return szUUID;
    }

    public static String getPhoneNo(Context context) {
        if (szUUID.equals("")) {
            setUUIDNPhonNo(context);
        }
        // An empty number is stored back as "0", so later calls also see "0".
        if (szPhoneNo.length() == 0) {
            szPhoneNo = "0";
        }
        return szPhoneNo;
    }

    public static void HideKeyboardInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // Acts only when a view holds focus; with no focused view the keyboard is left as is.
        if (view != null) {
            PHLib.HideKeyboardInput(view, activity);
        }
    }

    //키보드 숨김
    public static void HideKeyboardInput(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED, so it does not
        // close a keyboard opened by ShowKeyboardInput.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //키보드 표시
    public static void ShowKeyboardInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly; nothing happens
            // when no view has focus.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }

    }

    public static Rect getViewRect(View view) {
        // Returns only the view's size anchored at 0,0, not its position; a null view, or one not
        // yet laid out, gives an empty rect.
        Rect r = new Rect(0, 0, 0, 0);
        if (view != null) {
            r.right = view.getWidth();
            r.bottom = view.getHeight();
        }
        return r;
    }

    public static String EUCKRToUTF8(String str_euc) {
        // The characters are encoded as EUC-KR bytes and those bytes are decoded as UTF-8; an
        // empty string returns early, and an unsupported charset leaves the result null.
        if (str_euc.equals("")) {
            return "";
        }
        String str_utf8 = null;

        try {
            byte[] eucKrBytes = str_euc.getBytes("euc-kr");
            str_utf8 = new String(eucKrBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {

        }
        return str_utf8;
    }

    public static int getApplicationVersionCode(Context context) {
        // Any failure in the package lookup returns 0.
        int nReturn = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            nReturn = pi.versionCode;
        } catch (Exception e) {
        }
        return nReturn;
    }

    public static String getApplicationVersionName(Context context) {
        // Falls back to an empty string if the lookup throws.
        String szVersion = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            szVersion = pi.versionName;
        } catch (Exception e) {
        }
        return szVersion;
    }

    public static ArrayList<String> getGalleryImagesPathAll(Activity activity) {
        Uri uri;
        Cursor cursor;
        int column_index_data;
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        String absolutePathOfImage = null;
        // Collects the DATA path of every row in the external image store, in the provider's
        // default order since no sort is given; getColumnIndexOrThrow throws
        // IllegalArgumentException if either requested column is absent.
        uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Assumes query returns a cursor.
        cursor = activity.getContentResolver().query(uri, projection, null,
                null, null);

        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            absolutePathOfImage = cursor.getString(column_index_data);

            listOfAllImages.add(absolutePathOfImage);
        }
        cursor.close();
        return listOfAllImages;
    }

    // 갤러리 썸네일 가져오기
    public static Bitmap getGalleryThumbnail(ContentResolver cr, String mImageFullPath) {
        // Finds the media id of the row whose DATA equals the full path, then asks for its
        // MINI_KIND thumbnail. No matching row, or a null cursor, gives null, and the cursor is
        // closed on both paths.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{mImageFullPath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    // Gallery의 Bitmap Path 가져오기
    public static String getGalleryBitmapPath(Uri i_uri, Context context) {
        String sPath;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Reads the DATA column of the first row for the given content URI and closes the cursor
        // before returning the path.
        Cursor cursor = context.getContentResolver().query(i_uri,
                filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        sPath = cursor.getString(columnIndex);
        cursor.close();
        return sPath;
    }

    public static Rect getResizeDimen(Uri selectedImage, int iScreenWidth,
                                      Boolean isGallery, Context con) {
        // Computes a display size whose longer side fits iScreenWidth while keeping the aspect
        // ratio; gallery URIs are resolved to a file path through the media store, other URIs use
        // their path directly.
        Rect rect = new Rect(0, 0, 640, 480);
        String sPath = "";
        if (isGallery) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = con.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            sPath = cursor.getString(columnIndex);
            cursor.close();
        } else {
            sPath = selectedImage.getPath();
        }
        Bitmap myBitmap = BitmapFactory.decodeFile(sPath);

        // dValue stays 1 for images already within the width, so their size is returned unchanged;
        // the 640x480 starting values of the rect are overwritten below.
        double dValue = 1;
        if (myBitmap.getWidth() > myBitmap.getHeight()) {
            if (myBitmap.getWidth() > iScreenWidth) {
                // A 1500 px image on a 1000 px screen gives a factor of 1.5.
                dValue = (double) myBitmap.getWidth() / iScreenWidth;
            }
        } else {
            if (myBitmap.getHeight() > iScreenWidth) {
                dValue = (double) myBitmap.getHeight() / iScreenWidth;
            }
        }
        // Both sides are divided by the same factor, so the ratio holds: 1500x900 with factor 1.5
        // becomes 1000x600, and the casts truncate fractions.
        rect.right = (int) (myBitmap.getWidth() / dValue);
        rect.bottom = (int) (myBitmap.getHeight() / dValue);
        return rect;
    }

    public static int getStatusBarHeight(Context con) {
        int result = 0;
        // getIdentifier returns 0 when the system dimen is absent, so the height stays 0.
        int resourceId = con.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = con.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        // Rotates about the origin; createBitmap sizes the result to the rotated bounds, so 90
        // degrees swaps width and height, and filter true smooths the edges.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Logs every permission group label at error level under the tag perm, then each permission in
     * that group indented; a group whose query throws is printed, and the loop goes on.
     */
    public static void printAndroidPermission(Context context) {

        PackageManager pm = context.getPackageManager();
        for (PermissionGroupInfo pgi : pm.getAllPermissionGroups(0)) {
            CharSequence seq = pgi.loadLabel(pm);
            Log.e("perm", pgi.name + ": " + seq.toString());
            try {
                for (PermissionInfo pi : pm.queryPermissionsByGroup(pgi.name,
                        0)) {
                    CharSequence pseq = pi.loadLabel(pm);
                    Log.e("perm", "   " + pi.name + ": "
                            + pseq.toString()
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    // Char Array의 앞쪽 length 글자로 문자열 생성
    public static String buildString(char[] name, int length) {
        // Copies name[0] through name[length-1]; a length above the array size throws
        // ArrayIndexOutOfBoundsException, and 0 gives an empty string.
        final StringBuffer builder = new StringBuffer();

        for (int index = 0; index < length; index++) {
            builder.append(name[index]);
        }

        return builder.toString();
    }

    // 리플렉션으로 ViewConfiguration의 sHasPermanentMenuKey 값을 false로 설정
    public static void hackHardwareMenuButton(Activity activity) {
        // Any reflection failure, such as the field not existing on this platform version, is
        // swallowed, which leaves the menu key setting unchanged.
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field sHasPermanentMenuKey = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (sHasPermanentMenuKey != null) {
                sHasPermanentMenuKey.setAccessible(true);
                sHasPermanentMenuKey.setBoolean(config, false);
            }
        } catch (Exception e) {

        }
    }

    // 어플리케이션 종료
    public static void killApp(Activity activity) {
        // finish only requests the close, and System.exit ends the process right after, so
        // lifecycle callbacks that follow finish may not run.
        activity.finish();

        // This should force the finalize methods to run before the app is dead
        System.runFinalization();

        // Kill the process.
        System.exit(0);

    }

    // 문자 전송
    public static void sendLMS(String recvNo, String contents) {

        // divideMessage splits contents into parts within the SMS size limit, which are sent as
        // one multipart message; the null intents mean no sent or delivery callbacks are reported.
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messageParts = smsManager.divideMessage(contents);
        smsManager.sendMultipartTextMessage(recvNo, null, messageParts, null, null);
    }
}
