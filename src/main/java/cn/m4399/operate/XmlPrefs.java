/*
 * Keeps key/value preferences in xml files in one directory, one file per name. getPreferences
 * restores a file from its .bak copy if one exists, reads it through XmlStore, and caches one
 * Store per file in stores. Store answers typed reads from its in-memory map. Changes go through
 * StoreEditor, which buffers them; commit applies them to the map, rewrites the whole file behind
 * a backup, then tells ChangeListeners which keys changed. The static globalLock is shared by all
 * instances and serializes cache lookups, backup restoration and every commit.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A stripped implementation of {@link android.content.SharedPreferences},
 * backed by xml files.
 */
public class XmlPrefs {
    private static final Object globalLock = new Object();
    /**
     * Guards reads of dir.
     */
    private final Object dirLock = new Object();
    /**
     * One Store per file per XmlPrefs instance. Later getPreferences() calls for the same name
     * reuse the cached Store rather than building a second one.
     */
    private HashMap<File, Store> stores = new HashMap<>();
    private File dir;

    public XmlPrefs(String dir) {
        // A null or empty directory is rejected at construction.
        if (dir == null || dir.length() <= 0) {
            throw new RuntimeException("Directory can not be empty");
        }
        this.dir = new File(dir);
    }

    private File childFile(File parent, String child) {
        // A name containing a separator, such as "a/b", is rejected, so every file lies directly
        // in dir.
        if (child.indexOf(File.separatorChar) >= 0)
            throw new IllegalArgumentException("File " + child +
                    " contains a path separator");
        return new File(parent, child);
    }

    private File getDir() {
        synchronized (dirLock) {
            return dir;
        }
    }

    private File fileFor(String name) {
        // For example, "user" maps to dir/user.xml.
        return childFile(getDir(), name + ".xml");
    }

    /**
     * Retrieve and hold the contents of the preferences file, returning a store
     * of the current contents.
     */
    public FilePreferences getPreferences(String prefName, int mode) {
        File file = fileFor(prefName);
        Store store;
        synchronized (globalLock) {
            store = stores.get(file);
            // A cached store that has not yet committed successfully is returned unchanged. A
            // ready one falls through and gets its values reloaded from disk.
            if (store != null && !store.isReady()) {
                return store;
            }
        }
        File backup = backupFile(file);
        synchronized (globalLock) {
            // A leftover .bak marks a write that did not finish, so it replaces the main file
            // before reading.
            if (backup.exists()) {
                file.delete();
                backup.renameTo(file);
            }
        }
        HashMap<String, ?> map = null;
        // A missing or unreadable file leaves map null: a new Store then starts empty, and an
        // existing store keeps its values.
        if (file.exists() && file.canRead()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                map = XmlStore.readMap(stream);
                stream.close();
            } catch (XmlPullParserException e1) {
                /*
                 * The xml is corrupted: drain the file and go on without its values.
                 */
                try {
                    // On a parse error the file is read once more and its bytes are discarded; map
                    // stays null, so its values are not loaded.
                    stream = new FileInputStream(file);

                    stream.read(new byte[stream.available()]);

                    stream.close();
                } catch (Exception e) {
                    // ignored
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        synchronized (globalLock) {
            // An existing store takes the new map only if one was read. Otherwise the cache is
            // checked again under the lock, so a store added by another thread between the two
            // locked sections is reused rather than replaced.
            if (store != null) {
                store.setValues(map);
            } else {
                store = stores.get(file);
                if (store == null) {
                    store = new Store(file, mode, map);
                    stores.put(file, store);
                }
            }
        }
        return store;
    }

    private static File backupFile(File file) {
        // For example, user.xml has user.xml.bak as its backup.
        return new File(file.getPath() + ".bak");
    }

    private final static class Store implements FilePreferences {
        private static final Object lock = new Object();
        private final File file;
        private final File backup;
        private final int mode;
        /**
         * Raw map; typed getters cast on read.
         */
        private Map values;
        /**
         * Weak keys mean registration alone does not keep a listener alive.
         */
        private WeakHashMap<ChangeListener, Object> listeners;
        /**
         * False until a commit has written the file successfully.
         */
        private boolean ready = false;

        Store(File file, int mode, Map values) {
            this.file = file;
            this.backup = backupFile(file);
            this.mode = mode;
            this.values = (values == null) ? new HashMap() : values;
            this.listeners = new WeakHashMap<>();
        }

        /**
         * Before writing, an existing file is renamed to the backup; if that rename fails, nothing
         * is written. If a backup already exists, it is the older complete copy, so the current
         * file is deleted instead and the backup kept. The whole map is then written.
         */
        private boolean writeToDisk() {
            if (file.exists()) {
                if (!backup.exists()) {
                    if (!file.renameTo(backup)) {
                        return false;
                    }
                } else {
                    file.delete();
                }
            }

            try {
                FileOutputStream out = openOutput(file);
                if (out == null) {
                    return false;
                }

                XmlStore.writeMap(values, out);
                out.close();

                // The backup is removed only after the new file is fully written and closed. Its
                // presence is what marks an unfinished write for getPreferences().
                backup.delete();
                return true;
            } catch(Exception e) {
                // A partial file is deleted so that the backup, still in place, is what
                // getPreferences() restores.
                if (file.exists()) {
                    file.delete();
                }
            }
            return false;
        }

        @Override
        public final boolean isValid() {
            // True only while the file exists on disk, checked at its absolute path.
            return this.file != null && new File(this.file.getAbsolutePath()).exists();
        }

        @Override
        public final Map<String, ?> getAll() {
            synchronized (this) {
                // Callers get a new map, so later commits do not change it, though the value
                // objects are shared.
                return new HashMap<>(values);
            }
        }

        public final boolean isReady() {
            synchronized (this) {
                return ready;
            }
        }

        public final void setReady(boolean ready) {
            synchronized (this) {
                this.ready = ready;
            }
        }

        public final void setValues(Map updated) {
            if (updated != null) {
                synchronized (this) {
                    values = updated;
                }
            }
        }

        @Override
        public final String getString(String key, String defValue) {
            synchronized (this) {
                // A missing key or a null value gives the default; a value of another type fails
                // the cast.
                String v = (String) values.get(key);
                return v != null ? v : defValue;
            }
        }

        @Override
        public final long getLong(String key, long defValue) {
            synchronized (this) {
                // The value must have been stored with putLong; an Integer from putInt fails the
                // cast.
                Long v = (Long) values.get(key);
                return v != null ? v : defValue;
            }
        }

        @Override
        public final Editor edit() {
            // Each call returns a fresh editor with its own pending changes.
            return new StoreEditor();
        }

        /**
         * Open output stream for the file.
         */
        private FileOutputStream openOutput(File file) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // If opening fails, the parent directory is created with a single mkdir and the
                // open is retried once; null is returned if either step fails.
                if (!file.getParentFile().mkdir()) {
                    return null;
                }
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException ex) {
                    return null;
                }
            }

            return out;
        }

        public final class StoreEditor implements Editor {
            /**
             * Pending changes keyed by name; the editor itself as a value marks a removal.
             */
            private final Map<String, Object> commits = new HashMap<>();
            /**
             * Set by clear() and consumed by the next commit.
             */
            private boolean clear = false;

            @Override
            public final Editor putString(String key, String value) {
                synchronized (this) {
                    commits.put(key, value);
                    return this;
                }
            }

            @Override
            public final Editor clear() {
                synchronized (this) {
                    clear = true;
                    return this;
                }
            }

            @Override
            public final Editor putInt(String key, int value) {
                synchronized (this) {
                    commits.put(key, value);
                    return this;
                }
            }

            @Override
            public final Editor putLong(String key, long value) {
                synchronized (this) {
                    commits.put(key, value);
                    return this;
                }
            }

            @Override
            public final Editor putFloat(String key, float value) {
                synchronized (this) {
                    commits.put(key, value);
                    return this;
                }
            }

            @Override
            public final Editor putBoolean(String key, boolean value) {
                synchronized (this) {
                    commits.put(key, value);
                    return this;
                }
            }

            @Override
            public final Editor remove(String key) {
                synchronized (this) {
                    // The editor is used as the marker because none of the put methods can store
                    // it.
                    commits.put(key, this);
                    return this;
                }
            }

            @Override
            public final boolean commit() {
                // Under globalLock the listeners are copied, then the store and the editor are
                // locked while changes are applied, so reads never see a half-applied edit.
                // In-memory changes remain even if the disk write then fails.
                boolean hasListeners;
                List<String> keysModified = null;
                Set<ChangeListener> listeners = null;
                boolean writeToDiskSuccess;

                synchronized (globalLock) {
                    hasListeners = Store.this.listeners.size() > 0;

                    if (hasListeners) {
                        keysModified = new ArrayList<>();
                        listeners = new HashSet<>(Store.this.listeners.keySet());
                    }

                    synchronized (Store.this) {
                    synchronized (this) {
                        if (clear) {
                            // The clear is applied before the pending puts, so
                            // edit().clear().putString("a", "1") leaves only "a".
                            values.clear();
                            clear = false;
                        }

                        // Attempt to commit these changes.
                        Iterator<Map.Entry<String, Object>> iterator;
                        iterator = commits.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Object> entry = iterator.next();
                            String k = entry.getKey();
                            Object v = entry.getValue();
                            if (v == this) {
                                values.remove(k);
                            } else {
                                values.put(k, v);
                            }

                            if (hasListeners) {
                                keysModified.add(k);
                            }
                        }
                        commits.clear();
                    }
                    }

                    // The write runs while globalLock is still held, so commits to any store are
                    // serialized and getPreferences cannot restore a backup mid-write. Only a
                    // successful write marks the store ready.
                    writeToDiskSuccess = writeToDisk();
                    if (writeToDiskSuccess) {
                        setReady(true);
                    }
                }

                // After the lock was released, notify all listeners.
                if (hasListeners) {
                    // Keys are taken in reverse order of collection, which itself follows HashMap
                    // iteration. Each listener from the snapshot gets one call per key, removed
                    // keys included, even when the write failed.
                    for (int i = keysModified.size() - 1; i >= 0; i--) {
                        String key = keysModified.get(i);
                        for (ChangeListener listener : listeners) {
                            if (listener != null) {
                                listener.onChanged(Store.this, key);
                            }
                        }
                    }
                }
                // False means memory was updated but the file was not.
                return writeToDiskSuccess;
            }
        }
    }
}
