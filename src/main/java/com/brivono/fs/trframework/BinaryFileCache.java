package com.brivono.fs.trframework;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file cache for binary data.
 */
class BinaryFileCache {

    private Context appContext;

    /**
     * Initializes a binary file cache.
     */
    BinaryFileCache(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Saves a file of binary data.
     */
    static void saveBinaryFile(String key, byte[] data) {
        BinaryFileCache fileCache = TRFramework.getFileCache();
        if (fileCache != null) {
            fileCache.internalSaveBinaryFile(key, data);
        }
    }

    /**
     * Checks if a given file exists.
     */
    static boolean doesFileExist(String key) {
        BinaryFileCache fileCache = TRFramework.getFileCache();
        return fileCache != null && fileCache.internalDoesFileExist(key);
    }

    /**
     * Gets the path to a file from its key.
     */
    static String getFilePath(String key) {
        String filePath = null;
        BinaryFileCache fileCache = TRFramework.getFileCache();
        if (fileCache != null) {
            File file = fileCache.getFile(key);
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Saves a file of binary data.
     */
    private String internalSaveBinaryFile(String key, byte[] data) {
        String saveFilePath = null;
        try {

            // toss all previous data that was stored here
            File saveFile = getFile(key);
            boolean deleted = saveFile.delete();
            Logger.info(getClass(), "internalSaveBinaryFile", "delete file " + saveFile.getAbsolutePath() + " returned " + deleted);

            ensureDataFolderExists();
            if (data != null) {
                try (FileOutputStream outputStream = new FileOutputStream(saveFile)) {
                    outputStream.write(data, 0, data.length);
                }
            } else {
                Logger.info(getClass(), "internalSaveBinaryFile", "Null data for file " + saveFile.getAbsolutePath());
            }
            saveFilePath = saveFile.getAbsolutePath();
        } catch (Exception ex) {
            Logger.error(BinaryFileCache.class, "internalSaveBinaryFile", ex);
        }
        return saveFilePath;
    }

    /**
     * Returns the file cache folder.
     */
    private File getDataFolder() {
        File cacheFolder = appContext.getCacheDir();
        File dataFolder = new File(cacheFolder, "BinaryData");
        return dataFolder;
    }

    /**
     * Ensures the binary data subfolder exists.
     * If not, this method will create it so you can store files in it.
     */
    private void ensureDataFolderExists() {
        File dataFolder = getDataFolder();
        boolean created = dataFolder.mkdirs();
        Logger.info(BinaryFileCache.class, "ensureBinardyDataFolderExists", "mkdirs returend " + created);
    }

    /**
     * Returns the File object for the file based on its key.
     */
    private File getFile(String key) {
        File dataFolder = getDataFolder();
        File file = new File(dataFolder, key);
        if (!isInsideFolder(dataFolder, file)) {
            throw new IllegalArgumentException("Invalid file key: " + key);
        }
        return file;
    }

    /**
     * Checks that a file resolves to a location inside the given folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Checks if the file actually exists.
     */
    private boolean internalDoesFileExist(String key) {
        boolean doesExist = false;
        try {
            File file = getFile(key);
            doesExist = file.exists();
            Logger.info(BinaryFileCache.class, "internalDoesFileExist", "file " + file.getAbsolutePath() + (doesExist ? " does exist." : " does not exist."));
        } catch (Exception ex) {
            Logger.error(BinaryFileCache.class, "internalDoesFileExist", ex);
        }
        return doesExist;
    }
}
