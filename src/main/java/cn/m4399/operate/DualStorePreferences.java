/*
 * Keeps one key-value store in two places: the app's private SharedPreferences and a
 * FilePreferences store in a directory under the external storage root. The constructor compares
 * timestamps stored inside each store, copies the whole of one store over the other, then writes a
 * second mark. putString and remove create one editor per store on first use and queue changes.
 * commit stamps the time, writes both stores and reopens them so their cached maps are refreshed.
 * Reads try the internal store first and fall back to the external one.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

public class DualStorePreferences {
    private Context context;


    private String prefName = "";
    private String cacheDirName = "";
    /**
     * Holds the commit time written in simple mode. The constructor compares it between stores to
     * pick the newer one, and putString and remove refuse this key.
     */
    private final String versionKey = "t";
    /**
     * Holds the mark written at construction. In preferExternal mode it replaces versionKey as the
     * value compared between stores.
     */
    private final String upgradeKey = "t2";

    private SharedPreferences prefs;


    private FilePreferences externalPrefs;

    private SharedPreferences.Editor prefsEditor;

    private FilePreferences.Editor externalEditor;

    private XmlPrefs externalDir;

    /**
     * Set once from the storage state. externalWritable later decides whether prepareEditors
     * creates the external editor.
     */
    private boolean externalReadable = false;
    private boolean externalWritable = false;

    private boolean mirrored = false;

    private boolean preferExternal = false;

    /**
     * constructor for SharedPreferences dispatcher, keeping data both in internal SharedPreferences and in a store on external storage,
     * the two stores are synchronized by their timestamps on creation.
     *
     * @param cacheDirName   directory name under the external storage root for the external store
     * @param prefName       The data store name of SharedPreferences and of the external store
     * @param duplicate      kept as the mirrored flag
     * @param preferExternal synchronize by the upgrade timestamps instead of the commit timestamps, and copy external data to internal storage when the external store is first opened on commit
     */
    @SuppressLint("ApplySharedPref")
    public DualStorePreferences(Context ctx, String cacheDirName, String prefName, boolean duplicate, boolean preferExternal) {
        this.mirrored = duplicate;
        this.preferExternal = preferExternal;
        this.prefName = prefName;
        this.cacheDirName = cacheDirName;
        context = ctx;

        // Both stay 0 when a store is missing or has no stamp, and the rules below read 0 as
        // unmarked.
        long localTime = 0;
        long externalTime = 0;

        // With a null context there is no internal store, and the external store is not opened
        // below either; only commit can open it later.
        if(ctx != null) {
            prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            localTime = prefs.getLong(versionKey, 0);
        } else {
            prefs = null;
        }

        String extStoreState = null;
        try {
            extStoreState = Environment.getExternalStorageState();
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(CommonUtils.isEmpty(extStoreState)) {
            externalWritable = false;
            externalReadable = false;
        } else if(extStoreState.equals(Environment.MEDIA_MOUNTED)) {
            externalWritable = true;
            externalReadable = true;
        } else if(extStoreState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            externalReadable = true;
            externalWritable = false;
        } else {
            externalWritable = false;
            externalReadable = false;
        }

        // The external store is opened only with a context and a non-empty directory name, and
        // this happens in read-only as well as writable state.
        if((externalReadable || externalWritable)) {
            boolean extDirAccessible = !CommonUtils.isEmpty(cacheDirName);
            if(ctx != null && extDirAccessible) {
                externalDir = openXmlPrefs(cacheDirName);

                try {
                    if(externalDir != null) {
                        externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                        externalTime = externalPrefs.getLong(versionKey, 0);

                        if(!this.preferExternal) {
                            // Simple mode copies the whole store with the larger commit time over
                            // the other. With local t = 1000 and external t = 900, internal data
                            // replaces the external copy, t included, so both then hold 1000.
                            if(localTime > externalTime) {
                                //copy data from internal store to external store
                                copyPrefsToExternal(prefs, externalPrefs);
                                externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                            } else if(localTime < externalTime) {
                                //copy data from external store to internal store
                                copyExternalToPrefs(externalPrefs, prefs);
                                prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            } else if(localTime == externalTime) {
                                //local always overwrites the remote in simple mode, when the time stamps are equal, prefer local store
                                copyPrefsToExternal(prefs, externalPrefs);
                                externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                            }
                        } else {
                            //sync by the upgrade timestamps, which also decide the marking below
                            localTime = prefs.getLong(upgradeKey, 0);
                            externalTime = externalPrefs.getLong(upgradeKey, 0);

                            // With both marks set, the store with the smaller mark is copied from:
                            // local 500 and external 800 copies internal to external, and the
                            // reverse copies external to internal. An unmarked side receives the
                            // other side's data. Equal marks, both 0 included, copy internal to
                            // external.
                            if(localTime < externalTime && localTime > 0) {
                                //do not copy data from external store to internal store, copy from internal to external
                                copyPrefsToExternal(prefs, externalPrefs);
                                externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                            } else if(localTime > externalTime && externalTime > 0) {
                                //copy data from external store to internal store
                                copyExternalToPrefs(externalPrefs, prefs);
                                prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            } else if(localTime == 0 && externalTime > 0) {
                                //sync from external store
                                copyExternalToPrefs(externalPrefs, prefs);
                                prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            } else if(externalTime == 0 && localTime > 0) {
                                //sync to external store
                                copyPrefsToExternal(prefs, externalPrefs);
                                externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                            } else if(localTime == externalTime) {
                                //equal time stamps, prefer local store
                                copyPrefsToExternal(prefs, externalPrefs);
                                externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                            }
                        }
                    }
                } catch(Exception e) {
                }
            }
        }

        //mark on every launching
        if(localTime != externalTime || (localTime == externalTime && localTime == 0)) {
            long curTime = System.currentTimeMillis();

            //only mark in simple mode, or when neither store has a time stamp yet
            if(!this.preferExternal || (this.preferExternal && localTime == 0 && externalTime == 0)) {
                if(prefs != null) {
                    SharedPreferences.Editor localEd = prefs.edit();
                    localEd.putLong(upgradeKey, curTime);
                    localEd.commit();
                }

                try {
                    if(externalPrefs != null) {
                        FilePreferences.Editor extEd = externalPrefs.edit();
                        extEd.putLong(upgradeKey, curTime);
                        extEd.commit();
                    }
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Returns null when there is no external storage root; otherwise it also caches the result in
     * externalDir.
     */
    private XmlPrefs openXmlPrefs(String cacheDirName) {
        XmlPrefs extStore;
        File dir = ensureExternalDir(cacheDirName);
        if(dir != null) {
            extStore = new XmlPrefs(dir.getAbsolutePath());
            externalDir = extStore;
            return externalDir;
        }

        return null;
    }

    private File ensureExternalDir(String dirName) {
        File extStore = Environment.getExternalStorageDirectory();
        if(extStore != null) {
            // The path is the storage root, a separator and dirName. The directory is created if
            // absent and returned either way.
            File dir = new File(String.format("%s%s%s", extStore.getAbsolutePath(), File.separator, dirName));
            if(!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } else {
            return null;
        }
    }

    /**
     * write all data changed and put down timestamp to identify which store has newer data
     *
     * @return false if committing the internal store or the external store failed
     */
    @SuppressLint("ApplySharedPref")
    public boolean commit() {
        // Stays true when nothing is pending, and becomes false if either store's commit fails.
        boolean lret = true;

        // timestamp for this commit
        long curTime = System.currentTimeMillis();

        // local store
        if(prefsEditor != null) {
            if(!preferExternal && prefs != null) {
                //local always overwrites the remote in simple mode
                prefsEditor.putLong(versionKey, curTime);
            }
            // prefsEditor exists only after a putString or remove, so a bare commit writes nothing
            // internally. The editor is kept for reuse, not reset.
            lret = prefsEditor.commit();
        }

        if(prefs != null && context != null) {
            prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }

        String extStoreState = null;
        try { extStoreState = Environment.getExternalStorageState(); } catch(Exception e) { e.printStackTrace(); }
        if(!CommonUtils.isEmpty(extStoreState)) {
            if(extStoreState.equals(Environment.MEDIA_MOUNTED)) {
                // Reached when storage is mounted but no external store is open yet. The whole
                // store is copied one way: internal to external in simple mode, which already
                // contains what was just committed, or external to internal in preferExternal
                // mode, which replaces it. Edits queued earlier went only to the internal editor.
                if(externalPrefs == null) {
                    XmlPrefs dir = openXmlPrefs(cacheDirName);
                    if(dir != null) {
                        externalPrefs = dir.getPreferences(prefName, Context.MODE_PRIVATE);

                        if(!preferExternal) {
                            copyPrefsToExternal(prefs, externalPrefs);
                        } else {
                            copyExternalToPrefs(externalPrefs, prefs);
                        }

                        externalEditor = externalPrefs.edit();
                    }
                } else if(externalEditor != null) {
                    // The reused external editor commits everything queued since the last commit.
                    if(!externalEditor.commit()) {
                        lret = false;
                    }
                }
            }

            // re-construct pref instance to refresh data map on every write/commit op
            if(extStoreState.equals(Environment.MEDIA_MOUNTED)
                    || extStoreState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && externalPrefs != null) {
                try {
                    if(externalDir != null) {
                        externalPrefs = externalDir.getPreferences(prefName, Context.MODE_PRIVATE);
                    }
                } catch(Exception e) {
                }
            }
        }

        return lret;
    }

    public void remove(String key) {
        // Same key rule as putString, so upgradeKey can still be removed. Nothing is removed until
        // commit.
        if(!CommonUtils.isEmpty(key) && !key.equals(versionKey)) {
            prepareEditors();

            if(prefsEditor != null) {
                prefsEditor.remove(key);
            }

            if(externalEditor != null) {
                externalEditor.remove(key);
            }
        }
    }

    /**
     * Replaces the external contents with every String, int, long, float and boolean entry, the t
     * and t2 stamps included, so both stores then compare equal. String-set values are dropped,
     * null arguments do nothing, and the commit result is ignored.
     */
    private void copyPrefsToExternal(SharedPreferences prefs, FilePreferences externPrefs) {
        if(prefs == null || externPrefs == null) {
            return;
        }

        FilePreferences.Editor ed = externPrefs.edit();
        if(ed != null) {
            //clear all first
            ed.clear();

            //copy all
            Map<String, ?> prefsMap = prefs.getAll();
            String key = null;
            Object value = null;
            for(Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                if(value instanceof String) {
                    ed.putString(key, (String)value);
                } else if(value instanceof Integer) {
                    ed.putInt(key, (Integer)value);
                } else if(value instanceof Long) {
                    ed.putLong(key, (Long)value);
                } else if(value instanceof Float) {
                    ed.putFloat(key, (Float)value);
                } else if(value instanceof Boolean) {
                    ed.putBoolean(key, (Boolean)value);
                }
            }

            ed.commit();
        }
    }

    // returns false without an external store; commits again when the external store's check fails
    private boolean isExternalSynced() {
        if(externalPrefs != null) {
            boolean bret = externalPrefs.isValid();
            // Reads and prepareEditors call this first, so a failing isValid check commits all
            // pending edits before that read or write.
            if(!bret) {
                commit();
            }
            return bret;
        } else {
            return false;
        }
    }

    /**
     * Same as copyPrefsToExternal in the other direction: clears the internal store and refills it
     * from the external one, with the same type rules and stamps included.
     */
    private void copyExternalToPrefs(FilePreferences externPrefs, SharedPreferences prefs) {
        if(externPrefs == null || prefs == null) {
            return;
        }

        SharedPreferences.Editor ed = prefs.edit();
        if(ed != null) {
            //clear all first
            ed.clear();

            //copy all
            Map<String, ?> prefsMap = externPrefs.getAll();
            String key = null;
            Object value = null;
            for(Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                if(value instanceof String) {
                    ed.putString(key, (String)value);
                } else if(value instanceof Integer) {
                    ed.putInt(key, (Integer)value);
                } else if(value instanceof Long) {
                    ed.putLong(key, (Long)value);
                } else if(value instanceof Float) {
                    ed.putFloat(key, (Float)value);
                } else if(value instanceof Boolean) {
                    ed.putBoolean(key, (Boolean)value);
                }
            }

            ed.commit();
        }
    }

    private void prepareEditors() {
        //only create one instance of editor and reuse it
        if(prefsEditor == null) {
            if(prefs != null) {
                prefsEditor = prefs.edit();
            }
        }
        // Created only if storage was writable at construction and the store is open. commit can
        // still create one later when it opens the store itself.
        if(externalWritable && externalEditor == null) {
            if(externalPrefs != null) {
                externalEditor = externalPrefs.edit();
            }
        }

        isExternalSynced();
    }

    /**
     * An empty internal value counts as missing, so internal "" with external "abc" returns "abc".
     * Returns "" when neither store has the key.
     */
    public String getString(String key) {
        isExternalSynced();

        if(prefs != null) {
            String result = prefs.getString(key, "");
            if(!CommonUtils.isEmpty(result)) {
                return result;
            }
        }

        if(externalPrefs != null) {
            return externalPrefs.getString(key, "");
        }
        return "";
    }

    public void putString(String key, String value) {
        // Empty keys and versionKey are ignored so the commit stamp cannot be overwritten. The
        // value is queued in each editor that exists and is stored only by commit.
        if(!CommonUtils.isEmpty(key) && !key.equals(versionKey)) {
            prepareEditors();

            if(prefsEditor != null) {
                prefsEditor.putString(key, value);
            }
            if(externalEditor != null) {
                externalEditor.putString(key, value);
            }
        }
    }
}
