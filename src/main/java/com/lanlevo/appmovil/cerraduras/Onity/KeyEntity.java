/*
 * Holds the state of one key as public fields with matching getters and setters. The fields use
 * boxed Boolean and Integer so that null can mark a value as absent. Two private inner classes
 * group nested data: KeyPendingEntity repeats the pin, key info, serial number, system code and
 * shackle flag, and ProductEntity holds a product code. The no-arg constructor leaves everything
 * null. The full constructor copies each argument but skips some when they are null.
 */
package com.lanlevo.appmovil.cerraduras.Onity;

public class KeyEntity {

    public String AuthorizationCode;
    public String Name;
    public String Description;
    public String Payload;
    /**
     * Boxed flags read as null, not false, when unset, so a caller that unboxes one into a boolean
     * gets a NullPointerException.
     */
    public Boolean AllowPinReleaseShackle;
    public Boolean Enabled;
    public Boolean EnableDebugging;
    public String CradleVersion;
    public String DisableReason;
    public String KeyInfo;
    public Boolean ForceSync;
    public String KeyVersion;
    public String Pin;
    public KeyPendingEntity Pending;
    public ProductEntity Product;
    public Boolean ScheduledForPinChange;
    /**
     * Dates are kept as plain strings; nothing here parses them or checks their format.
     */
    public String ProgrammingDate;
    public String RenewValidTo;
    /**
     * OwnerID and SerialNumber are Integer rather than the int used for serial numbers in
     * KeyDevicePermissionEntity, so they can hold null.
     */
    public Integer OwnerID;
    public Integer SerialNumber;
    public String SystemCode;

    public String getAuthorizationCode() {
        return AuthorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        AuthorizationCode = authorizationCode;
    }

    /**
     * Obtiene el nombre del keypad.
     * @return nombre del keypad
     */
    public String getName() {
        return Name;
    }

    /**
     * Establece el nombre del keypad.
     * @param name nombre del keypad.
     */
    public void setName(String name) {
        Name = name;
    }

    /**
     * Obtiene la descripcion del keypad.
     * @return descripcion del keypad.
     */
    public String getDescription() {
        return Description;
    }

    public String getPayload() {
        return Payload;
    }

    /**
     * Establece la descripcion del keypad.
     * @param description descripcion del keypad.
     */
    public void setDescription(String description) {
        Description = description;
    }

    public void setPayload(String payload) {
        Payload = payload;
    }

    public String getPin() {
        return Pin;
    }

    public String getKeyInfo() {
        return KeyInfo;
    }

    public String getSystemCode() {
        return SystemCode;
    }

    public Integer getSerialNumber() {
        return SerialNumber;
    }

    public Boolean getAllowPinReleaseShackle() {
        return AllowPinReleaseShackle;
    }

    public Boolean getEnabled() {
        return Enabled;
    }

    public Boolean getEnableDebugging() {
        return EnableDebugging;
    }

    public Boolean getForceSync() {
        return ForceSync;
    }

    public Boolean getScheduledForPinChange() {
        return ScheduledForPinChange;
    }

    public String getProgrammingDate() {
        return ProgrammingDate;
    }

    public String getRenewValidTo() {
        return RenewValidTo;
    }

    public Integer getOwnerID() {
        return OwnerID;
    }

    public String getCradleVersion() {
        return CradleVersion;
    }

    public String getDisableReason() {
        return DisableReason;
    }

    public String getKeyVersion() {
        return KeyVersion;
    }

    public ProductEntity getProduct() {
        return Product;
    }

    public KeyPendingEntity getPending() {
        return Pending;
    }

    public void setSerialNumber(Integer serialNumber) {
        SerialNumber = serialNumber;
    }

    public void setPin(String pin) {
        Pin = pin;
    }

    public void setKeyInfo(String keyInfo) {
        KeyInfo = keyInfo;
    }

    public void setAllowPinReleaseShackle(Boolean allowPinReleaseShackle) {
        AllowPinReleaseShackle = allowPinReleaseShackle;
    }

    public void setSystemCode(String systemCode) {
        SystemCode = systemCode;
    }

    public void setCradleVersion(String cradleVersion) {
        CradleVersion = cradleVersion;
    }

    public void setDisableReason(String disableReason) {
        DisableReason = disableReason;
    }

    public void setEnabled(Boolean enabled) {
        Enabled = enabled;
    }

    public void setEnableDebugging(Boolean enableDebugging) {
        EnableDebugging = enableDebugging;
    }

    public void setForceSync(Boolean forceSync) {
        ForceSync = forceSync;
    }

    public void setKeyVersion(String keyVersion) {
        KeyVersion = keyVersion;
    }

    public void setOwnerID(Integer ownerID) {
        OwnerID = ownerID;
    }

    public void setPending(KeyPendingEntity pending) {
        Pending = pending;
    }

    public void setProduct(ProductEntity product) {
        Product = product;
    }

    public void setProgrammingDate(String programmingDate) {
        ProgrammingDate = programmingDate;
    }

    public void setRenewValidTo(String renewValidTo) {
        RenewValidTo = renewValidTo;
    }

    public void setScheduledForPinChange(Boolean scheduledForPinChange) {
        ScheduledForPinChange = scheduledForPinChange;
    }

    /**
     * All twenty-one fields stay null until a setter or a direct field write fills them.
     */
    public KeyEntity() {

    }

    /**
     * Parameters run in a different order from the field declarations: alphabetical up to
     * systemCode, then payload, description, name and authorizationCode appended at the end. Many
     * neighbouring parameters share a type (String or Boolean), so swapping two of them still
     * compiles; match each argument to this signature by name.
     */
    public KeyEntity(Boolean allowPinReleaseShackle, String cradleVersion, String disableReason, Boolean enabled, Boolean enableDebugging, Boolean forceSync, String keyInfo, String keyVersion, Integer ownerID, KeyPendingEntity pending, String pin, ProductEntity product, String programmingDate, String renewValidTo, Boolean scheduledForPinChange, Integer serialNumber, String systemCode, String payload, String description, String name, String authorizationCode) {
        // Each guarded field starts null, so skipping a null argument gives the same result as
        // assigning it; guarded and unguarded fields both end up null when passed null.
        if(allowPinReleaseShackle != null){
            AllowPinReleaseShackle = allowPinReleaseShackle;
        }

        if(enabled != null){
            Enabled = enabled;
        }

        if(enableDebugging != null){
            EnableDebugging = enableDebugging;
        }

        if(ownerID != null){
            OwnerID = ownerID;
        }

        // Pin, Product and the unguarded string and Integer fields below are copied as given,
        // including null.
        Pin = pin;
        Product = product;

        if(programmingDate != null){
            ProgrammingDate = programmingDate;
        }

        SerialNumber = serialNumber;
        SystemCode = systemCode;
        Payload = payload;
        Description = description;
        Name = name;
        CradleVersion = cradleVersion;
        DisableReason = disableReason;

        if(forceSync != null){
            ForceSync = forceSync;
        }

        KeyInfo = keyInfo;
        KeyVersion = keyVersion;
        // The pending object is stored by reference, so later changes made through the caller's
        // reference show through getPending.
        Pending = pending;

        if(renewValidTo != null){
            RenewValidTo = renewValidTo;
        }

        if(scheduledForPinChange != null){
            ScheduledForPinChange = scheduledForPinChange;
        }

        if(authorizationCode != null){
            AuthorizationCode = authorizationCode;
        }
    }

    /**
     * A private non-static inner class: creating one needs an enclosing KeyEntity instance, and
     * only code inside KeyEntity can name the type. It repeats five of KeyEntity's own fields.
     */
    private class KeyPendingEntity{

        public Boolean AllowPinReleaseShackle;
        public String KeyInfo;
        public String Pin;
        public Integer SerialNumber;
        /**
         * These have the same names and types as the matching KeyEntity fields, but nothing copies
         * values between the two; each object is set on its own.
         */
        public String SystemCode;

        public Boolean getAllowPinReleaseShackle() {
            return AllowPinReleaseShackle;
        }

        public String getKeyInfo() {
            return KeyInfo;
        }

        public String getPin() {
            return Pin;
        }

        public Integer getSerialNumber() {
            return SerialNumber;
        }

        public String getSystemCode() {
            return SystemCode;
        }

        public void setAllowPinReleaseShackle(Boolean allowPinReleaseShackle) {
            AllowPinReleaseShackle = allowPinReleaseShackle;
        }

        public void setKeyInfo(String keyInfo) {
            KeyInfo = keyInfo;
        }

        public void setPin(String pin) {
            Pin = pin;
        }

        public void setSerialNumber(Integer serialNumber) {
            SerialNumber = serialNumber;
        }

        public void setSystemCode(String systemCode) {
            SystemCode = systemCode;
        }

        public KeyPendingEntity() {

        }

        /**
         * Guards only the shackle flag and the serial number; as in the outer constructor, a null
         * there simply leaves the field at its initial null.
         */
        public KeyPendingEntity(Boolean allowPinReleaseShackle, String keyInfo, String pin, Integer serialNumber, String systemCode) {
            if(allowPinReleaseShackle != null){
                AllowPinReleaseShackle = allowPinReleaseShackle;
            }

            KeyInfo = keyInfo;
            Pin = pin;

            if(serialNumber != null){
                SerialNumber = serialNumber;
            }

            SystemCode = systemCode;
        }


    }

    /**
     * Holds only a product code string; like KeyPendingEntity, it is a private non-static inner
     * class tied to an enclosing KeyEntity.
     */
    private class ProductEntity{

        public String ProductCode;

        public String getProductCode() {
            return ProductCode;
        }

        public void setProductCode(String productCode) {
            ProductCode = productCode;
        }

        public ProductEntity() {
        }

        public ProductEntity(String productCode) {
            ProductCode = productCode;
        }
    }
}
