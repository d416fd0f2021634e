package com.galneno.controls.statics;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization in Base64 text, so objects can be kept in files and SharedPreferences.
 */
public class Serializer {

    /** Null when the object cannot be serialized. */
    public static String ObjectToString(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(object); }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { ErrorHandler.PrintError(e); return null; }
    }

    /** Null for an empty or unreadable text. */
    public static Object StringToObject(String text) {
        if (Strings.isEmptyOrNull(text)) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) { ErrorHandler.PrintError(e); return null; }
    }
}
