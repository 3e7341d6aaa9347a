package br.com.quadevo.mdm.libs.android.core.database;

import android.content.Context;

import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.core.MDMCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one stored object (or one JSON text) per class, each in its own file in the app's private
 * storage.
 */
public final class Database {

    /**
     * Every public method is synchronized on Database.class, so within one process a read never
     * overlaps a save.
     */
    private static final String DIRECTORY = "mdm";

    private Database() {
    }

    /**
     * Returns null when nothing is stored or the stored object cannot be read.
     */
    public static synchronized <T extends Serializable> T read(Context context, Class<T> type) {
        File file = getFile(context, type, ".ser");
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file holding an object of another class fails this cast and, like any other read
            // error, yields null.
            return type.cast(in.readObject());
        } catch (Throwable t) {
            LogHandler.logException(t, MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
            return null;
        }
    }

    public static synchronized <T extends Serializable> void save(Context context, T object, Class<T> type) {
        // FileOutputStream empties the file first, so a write that fails midway leaves a partial
        // file that read then reports as null. Errors are only logged; the caller is not told
        // whether the save happened.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context, type, ".ser")))) {
            out.writeObject(object);
        } catch (Throwable t) {
            LogHandler.logException(t, MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    /**
     * Returns "" when nothing is stored.
     */
    public static synchronized String readJson(Context context, Class<?> type) {
        File file = getFile(context, type, ".json");
        if (!file.exists()) {
            // A missing file and a read error both give "", so a caller cannot tell them apart.
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8, the encoding saveJson writes.
            return out.toString("UTF-8");
        } catch (Throwable t) {
            LogHandler.logException(t, MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
            return "";
        }
    }

    public static synchronized void saveJson(Context context, String json, Class<?> type) {
        try (FileOutputStream out = new FileOutputStream(getFile(context, type, ".json"))) {
            out.write(json.getBytes("UTF-8"));
        } catch (Throwable t) {
            LogHandler.logException(t, MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    private static File getFile(Context context, Class<?> type, String extension) {
        // The application context's files directory is the same whichever context is passed.
        File directory = new File(context.getApplicationContext().getFilesDir(), DIRECTORY);
        // The result is not checked; if the directory cannot be made, opening the file fails and
        // is logged.
        directory.mkdirs();
        // An array class is stored under its component's name, e.g. MDMInboxItem[] as MDMInboxItem-array.
        String name = type.isArray() ? type.getComponentType().getName() + "-array" : type.getName();
        return new File(directory, name + extension);
    }
}
