package com.brivono.fs.trframework;

/**
 * The owner of authorized devices (e.g. the hotel), as the server sent it.
 */
public final class TROwner {

    private final OwnerRecord record;

    TROwner(OwnerRecord record) {
        this.record = record;
    }

    public String getName() {
        return record.getName();
    }

    public String getSystemCode() {
        return record.getSystemCode();
    }

    public String getAddress() {
        return record.getAddress();
    }

    public String getEmail() {
        return record.getEmail();
    }

    public String getPhone() {
        return record.getPhone();
    }

    public String getWebUrl() {
        return record.getWebUrl();
    }

    /**
     * @return the path of the cached logo file, or null if none is cached.
     */
    public String getLogoPath() {
        String key = record.getLogoKey();
        return BinaryFileCache.doesFileExist(key) ? BinaryFileCache.getFilePath(key) : null;
    }
}
