/*
 * Finds a writable external storage directory for the app and keeps it for the life of the
 * process. getExternalSDPath is the entry point. On KitKat and later it uses buildSdcardPath,
 * which prefers a removable volume found by reflection and falls back to /sdcard/ or the obb
 * directory, and then makes sure the directory exists. On older releases findFallbackPath scans
 * vold mounts parsed from the mount command. When neither yields a path, the obb directory and
 * then the external cache directory are tried.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import app.config.ConfigKeys;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

/**
 * 外存的工具类
 */
public class ALYSDCardUtil {

    /**
     * Set by the first call to getExternalSDPath that finds a non-empty path and returned as is
     * afterwards; failed lookups leave it null, so later calls search again.
     */
    private static String cachedPath;

    /**
     * Reads storage volumes by reflection, using class and method names from ConfigKeys. Returns
     * the path of the first volume whose removable flag equals wantRemovable. Returns null when none
     * match or any reflective step throws.
     */
    private static String findVolumePath(Context context, boolean wantRemovable){
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        try {
            Class<?> volumeInfo = Class.forName(ConfigKeys.volumeInfoClassName);
            Method getVolumes = storageManager.getClass().getMethod(ConfigKeys.getVolumesMethodName);
            Method getPath = volumeInfo.getMethod(ConfigKeys.getPathMethodName);
            Method isRemovable = volumeInfo.getMethod(ConfigKeys.isRemovableMethodName);


            // The result is read through java.lang.reflect.Array, so it must be an array; any
            // other type makes Array.getLength throw, and the catch then returns null.
            Object volumes = getVolumes.invoke(storageManager);


            int length = Array.getLength(volumes);
            for(int i=0; i<length; i++){
                Object volumeInfoObj = Array.get(volumes, i);
                String path = (String)getPath.invoke(volumeInfoObj);
                boolean removable = (Boolean)isRemovable.invoke(volumeInfoObj);
                // The scan stops at the first volume whose flag matches, so with several such
                // volumes only the earliest listed is used.
                if(wantRemovable==removable) {

                    return path;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String buildSdcardPath(Context context){
        String sdcardPath = findVolumePath(context, true);
        // With no removable volume, /sdcard/ is assumed and is replaced only when that directory
        // does not exist.
        if(TextUtils.isEmpty(sdcardPath)){
            File f = new File("/sdcard/");
            sdcardPath = "/sdcard/";
            if(!f.exists()){
                File obbDir = context.getObbDir();
                if(obbDir!=null && obbDir.exists()){
                    File obbParent = obbDir.getParentFile();
                    // Strips a trailing obb folder. For example, obb dir /s/Android/obb/com.app
                    // has parent /s/Android/obb, which becomes /s/Android, and the result is
                    // /s/Android/data/com.app/files.
                    if(obbParent.getAbsolutePath().endsWith("/obb")){
                        obbParent = obbParent.getParentFile();
                    }
                    if(obbParent!=null && obbParent.exists()){
                        File result = new File(obbParent, "data/"+context.getPackageName()+"/files");
                        return result.getAbsolutePath();
                    }
                }
                // Without a usable obb parent, the app's external files dir is returned, or null
                // when shared storage is unavailable.
                File filesDir = context.getExternalFilesDir(null);
                return filesDir!=null ? filesDir.getAbsolutePath() : null;
            }
        }
        // Called for its side effect: Android creates the app-specific external files directory
        // when it is missing.
        context.getExternalFilesDir(null);
        // For example, volume path /mnt/ext and package com.app give
        // /mnt/ext/Android/data/com.app/files.
        File res = new File(sdcardPath, "Android/data/"+context.getPackageName()+"/files");
        return res.getAbsolutePath();
    }

    private static HashSet<String> listVoldMounts(){
        HashSet<String> mounts = new HashSet<String>();
        String total = "";
        try {
            // stderr is merged into stdout, so any error text is parsed below as if it were mount
            // lines.
            ProcessBuilder pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
            Process p = pb.start();

            InputStream is = p.getInputStream();
            byte[] buff = new byte[1024];
            int ln = 0;
            while((ln=is.read(buff))!=-1){
                // Each chunk is decoded on its own with the platform charset; output read before a
                // failure is still parsed below.
                total+=new String(buff, 0, ln);
            }
            is.close();
            p.waitFor();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try{
            String[] lines = total.split("\n");
            for(String str : lines){
                if(str.toLowerCase(Locale.US).contains("asec")){
                    continue;
                }
                // Keeps vold lines naming a listed file system followed later by rw. For
                // "/dev/block/vold/179:1 /mnt/ext vfat rw", the vold device token is skipped and
                // /mnt/ext is added; the set drops duplicates.
                if(str.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")){
                    String[] tks = str.split(" ");
                    for(String info : tks){
                        if(info.startsWith("/") && !info.toLowerCase(Locale.US).contains("vold")){
                            mounts.add(info);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A parsing failure returns null instead of the mounts collected so far.
            return null;
        }
        return mounts;
    }

    private static String findFallbackPath(Context context){
        HashSet<String> mounts = listVoldMounts();
        String sdPath = null;
        File fallbackFp = context.getExternalFilesDir(null);
        if(null == fallbackFp ){
            return null;
        }
        String fallbackPath = fallbackFp.getAbsolutePath();
        for(String m : mounts){
            // Takes the first mount, in HashSet iteration order, that is not a prefix of the app's
            // own files path, so a mount that already holds that path is passed over.
            if(sdPath==null && !fallbackPath.startsWith(m)){
                sdPath = m;
            }
        }
        return (sdPath!=null)?sdPath:fallbackPath;
    }

    public static String getExternalSDPath(Context context){
        if(cachedPath!=null){
            return cachedPath;
        }
        String externalPath = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            externalPath = buildSdcardPath(context);
            if (!TextUtils.isEmpty(externalPath)) {
                File mFile = new File(externalPath);
                // A missing directory is created; if it still does not exist afterwards, the path
                // is discarded so the obb and cache fallbacks below are tried.
                if (!mFile.exists()) {
                    try {
                        mFile.mkdirs();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!mFile.exists()) {
                        externalPath = null;
                    }
                }
            }
        }else{
            externalPath = findFallbackPath(context);
        }


        if(!TextUtils.isEmpty(externalPath)){
            cachedPath = externalPath;
        } else {
            // Fallback directories are cached and returned at once.
            File obbFile = context.getObbDir();
            if( obbFile!=null && obbFile.exists() ) {
                cachedPath = obbFile.getAbsolutePath();
                return cachedPath;
            }
            obbFile = context.getExternalCacheDir();
            if (obbFile!=null && obbFile.exists()) {
                cachedPath = obbFile.getAbsolutePath();
                return cachedPath;
            }

        }
        // Returns the path just cached, or null or empty when every option failed; that outcome is
        // not cached.
        return externalPath;
    }


}
