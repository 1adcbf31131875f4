package com.dorrarex.SDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static class for various utility methods.
 */
public class SdkUtils {
    /**
     * Generates an id from the current timestamp followed by the MD5 hash of a random UUID.
     *
     * @return the generated id
     */
    public static String generateId() {
        // The result is 14 timestamp digits followed by 32 hex characters, 46 characters in all.
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        UUID uuid = UUID.randomUUID();
        return df.format(now) + md5Hex(uuid.toString());
    }

    /**
     * Files in the cache directory can be removed by the system when storage runs low. Anything
     * saved there may not survive.
     */
    public static String getCacheDirPath(Context context){
        String defaultConfigDocPath = context.getCacheDir().getPath();
        CentrixLogger.debug("Dorrarex","defaultConfigDocPath" + defaultConfigDocPath);
        return defaultConfigDocPath;
    }


    /**
     * Round-trips the text through UTF-8 bytes. Returns null only if UTF-8 is unsupported.
     */
    public static String normalizeUtf8(String editTextString) {
        String utf8String = null;
        try {
            utf8String = new String(editTextString.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return utf8String;
    }

    /**
     * Generates an id from the timestamp provided followed by the MD5 hash of a random UUID.
     *
     * @param now a Date representing the time
     * @return the generated id
     */
    public static String generateIdAt(Date now) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        UUID uuid = UUID.randomUUID();
        return df.format(now) + md5Hex(uuid.toString());
    }
    /**
     * Any existing file is deleted first, so a null object leaves no file behind. The object must
     * be Serializable. Write errors are printed and swallowed.
     */
    public static void writeObject(String fileName, Object object){
        File file = new File(fileName);
        if(file.exists()){
            file.delete();
        }

        if(object != null){
            try (FileOutputStream fileOut = new FileOutputStream(file);
                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                out.writeObject(object);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JSON text is stored as UTF-8, then Base64 without line breaks, inside a Java-serialized
     * String; readJson reverses these steps. Unlike writeObject, a null object leaves an existing
     * file untouched.
     */
    public static void writeJson(String fileName, JSONObject object){
        if(object != null) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fileOut = new FileOutputStream(file);
                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                byte[] bytes;
                bytes = object.toString().getBytes("UTF-8");
                String codeString = Base64.encodeToString(bytes, Base64.NO_WRAP);
                out.writeObject(codeString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a Bitmap to a byte array in PNG format.
     *
     * @param bitmap     describes the bitmap.
     * @param recycleSrc determines if the source bitmap should be recycled (deallocated)
     *                   or remain available (if available after the conversion,
     *                   the source bitmap should be manually recycled).
     * @return a byte array containing the PNG-formatted raw data.
     */
    public static byte[] bitmapToPng(Bitmap bitmap, boolean recycleSrc) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        // Recycling comes after compress because compress still needs the pixels.
        if (recycleSrc) {
            bitmap.recycle();
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * @param str String to be hashed using MD5
     * @return a String with a hex representation of the MD5 hash.
     */
    public static String md5Hex(String str) {
        char[] hexAlphabet = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        try {
            byte[] data = str.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] digest = md.digest();
            int j = 0;
            // Each digest byte becomes two hex characters, so the 16-byte MD5 digest gives 32
            // characters.
            char[] s = new char[digest.length * 2];
            for (byte byteDigest : digest) {
                // The & 0xff mask turns a signed byte into 0..255 before shifting. For example,
                // 0xAB is -85 as a byte and becomes 171, which maps to hexAlphabet[10] 'a' and
                // hexAlphabet[11] 'b'.
                int digestChar = byteDigest & 0xff;
                s[j++] = hexAlphabet[digestChar >>> 4 & 0xf];
                s[j++] = hexAlphabet[digestChar & 0xf];
            }
            return new String(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns null when the file is missing or cannot be deserialized. A file whose stored object
     * is null is deleted.
     */
    public static Object readObject(String fileName) {
        Object result = null;
        File myFile = new File(fileName);
        if (myFile.exists()) {
            try (FileInputStream fileIn = new FileInputStream(myFile);
                 ObjectInputStream inStream = new ObjectInputStream(fileIn)) {
                result = inStream.readObject();
                if (result == null) {
                    myFile.delete();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns null when the file is missing, holds an empty string, or does not decode to a JSON
     * object.
     */
    public static JSONObject readJson(String fileName) {
        JSONObject json = null;
        File myFile = new File(fileName);
        if (myFile.exists()) {
            try (FileInputStream fileIn = new FileInputStream(myFile);
                 ObjectInputStream inStream = new ObjectInputStream(fileIn)) {
                String retStr = (String) inStream.readObject();
                if (retStr.length()>0) {
                    try {
                        byte[] bytes;
                        bytes = retStr.getBytes("UTF-8");
                        byte[] newbytes = Base64.decode(bytes, Base64.NO_WRAP);
                        String jsonstring = new String(newbytes, "UTF-8");
                        json = new JSONObject(jsonstring);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    /**
     * Values are URL-decoded as UTF-8, and a later duplicate key overwrites an earlier one. For
     * example, "a=1&b=x%20y" gives {a=1, b="x y"}, and in "a=b=c" only "b" is kept as the value. A
     * value with a malformed escape, such as "%zz", is dropped. A null query gives an empty map.
     */
    public static Map parseQuery(String query) {
        Map ret;
        if (query != null){
            ret = new HashMap();
            if (query.indexOf('&') > 0)
            {
                String[] pairs = query.split("&");
                for (String param : pairs) {
                    String[] keyvals = param.split("=");
                    // In the multi-pair branch, a pair without a value, such as "flag" or "flag=",
                    // is dropped.
                    if (keyvals.length > 1 && keyvals[1] != null)
                    {
                        String val = null;
                        try {
                            val = URLDecoder.decode(keyvals[1], "utf-8");
                            if (val != null) {
                                ret.put(keyvals[0],val);
                            }
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            else {
                String[] keyvals = query.split("=");
                String val = null;
                try {
                    // As in the multi-pair branch, a lone "flag" or "flag=" gives no pair.
                    val = keyvals.length > 1 ? URLDecoder.decode(keyvals[1], "utf-8") : null;
                    if (val != null) {
                        ret.put(keyvals[0],val);
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else
        {
            ret = new HashMap();
        }
        return ret;
    }
}
