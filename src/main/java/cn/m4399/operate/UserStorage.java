/*
 * Persists objects with Java serialization, each to a file named after its class, and reads them
 * back. When the file is absent or cannot be read, it falls back to a newly constructed object.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per class in the app's files dir.
 */
public class UserStorage {

    private static File fileFor(Class<?> type) {
        // For example, a.b.Foo maps to a.b.Foo.dat in the files dir, so renaming or moving a class
        // leaves its stored data behind.
        return new File(Sdk.getAppContext().getFilesDir(), type.getName() + ".dat");
    }

    /**
     * Never null: a missing or unreadable file gives a fresh instance.
     */
    public static <T> T load(Class<T> type) {
        File file = fileFor(type);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // A file holding another type fails the cast, and that exception is caught like
                // any read error.
                return type.cast(in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Needs an accessible no-arg constructor; otherwise load throws IllegalStateException.
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void save(Object value) {
        // The file is keyed by the runtime class, so a subclass instance goes to the subclass's
        // file, not its parent's. Write errors are only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(value.getClass())))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
