package com.lanlevo.appmovil.cerraduras.Onity;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups key and device identifiers with an access window and additional access categories. All
 * fields are public, so the setters are not the only way in.
 */
public class KeyDevicePermissionEntity {
    public int KeySerialNumber;
    public String Name;
    public String Payload;
    public String DeviceName;
    public String Description;
    /**
     * ID is a long, while both serial numbers are int.
     */
    public long ID;
    public int DeviceSerialNumber;
    public boolean IsOneTimeAccess;
    public String DeviceOwnerName;
    public AccessWindowEntity AccessWindow;
    /**
     * Names and category entities are separate lists. Nothing here keeps them the same length or
     * in the same order.
     */
    public ArrayList<String> AdditionalAccessCategoryNames;
    public ArrayList<AccessCategoryEntity> AdditionalAccessCategories;

    /**
     * Obtiene informacion de AccessWindow
     * @return AccessWindowEntity conteniendo informacion de ventana de acceso.
     */
    public AccessWindowEntity getAccessWindow() {
        return AccessWindow;
    }

    /**
     * Establece informacion de AccessWindow
     * @param accessWindow ventana de acceso.
     */
    public void setAccessWindow(AccessWindowEntity accessWindow) {
        // Stores the reference, so later changes to that window object show up here.
        AccessWindow = accessWindow;
    }

    /**
     * Obtiene informacion sobre categorias de acceso adicionales.
     * @return Lista conteniendo categorias de acceso adicionales.
     */
    public List<AccessCategoryEntity> getAdditionalAccessCategories() {
        // Returns the stored list itself, so changes made through it alter this entity.
        return AdditionalAccessCategories;
    }

    /**
     * Establece categorias de acceso adicionales.
     * @param additionalAccessCategories lista de categorias de acceso adicionales.
     */
    public void setAdditionalAccessCategories(ArrayList<AccessCategoryEntity> additionalAccessCategories) {
        // Stores the given list reference without copying it.
        AdditionalAccessCategories = additionalAccessCategories;
    }

    /**
     * Obtiene nombres de categorias adicionales de acceso.
     * @return Lista conteniendo nombre de categorias de acceso adicionales.
     */
    public List<String> getAdditionalAccessCategoryNames() {
        // Returns the stored list itself, not a copy.
        return AdditionalAccessCategoryNames;
    }

    /**
     * Establece nombres de las categorias adicionales de acceso.
     * @param additionalAccessCategoryNames lista de nombres de categorías de acceso adicionales.
     */
    public void setAdditionalAccessCategoryNames(ArrayList<String> additionalAccessCategoryNames) {
        AdditionalAccessCategoryNames = additionalAccessCategoryNames;
    }

    /**
     * Obtiene la descripcion de la llave.
     * @return descripcion de la llave.
     */
    public String getDescription() {
        return Description;
    }

    /**
     * Establece la descripcion de la llave.
     * @param description descripcion de la llave.
     */
    public void setDescription(String description) {
        Description = description;
    }

    /**
     * Obtiene nombre de dispositivo.
     * @return nombre de dispositivo.
     */
    public String getDeviceName() {

        return DeviceName;
    }

    /**
     * Establece nombre de dispositivo.
     * @param deviceName nombre de dispositivo.
     */
    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    /**
     * Obtiene el nombre del propietario del dispositivo.
     * @return nombre del propietario del dispositivo.
     */
    public String getDeviceOwnerName() {
        return DeviceOwnerName;
    }

    /**
     * Establece nombre del propietari del dispositivo.
     * @param deviceOwnerName nombre del propietario del dispositivo.
     */
    public void setDeviceOwnerName(String deviceOwnerName) {
        DeviceOwnerName = deviceOwnerName;
    }

    /**
     * Obtiene el numero serial del dispositivo.
     * @return numero serial del dispositivo.
     */
    public int getDeviceSerialNumber() {
        return DeviceSerialNumber;
    }

    /**
     * Establece el numero serial del dispositivo.
     * @param deviceSerialNumber numero serial del dispositivo.
     */
    public void setDeviceSerialNumber(int deviceSerialNumber) {
        DeviceSerialNumber = deviceSerialNumber;
    }

    /**
     * Obtiene el ID del dispositivo.
     * @return ID del dispositivo.
     */
    public long getID() {
        return ID;
    }

    /**
     * Establece el ID del dispositivo.
     * @param ID ID del dispositivo.
     */
    public void setID(long ID) {
        this.ID = ID;
    }

    /**
     * Establece si el acceso es de un solo uso.
     * @param oneTimeAccess si el acceso es de un solo uso.
     */
    public void setOneTimeAccess(boolean oneTimeAccess) {
        IsOneTimeAccess = oneTimeAccess;
    }

    /**
     * Obtiene si el acceso es de un solo uso.
     * @return si el acceso es de un solo uso.
     */
    public boolean getOneTimeAccess() {
        return IsOneTimeAccess;
    }

    /**
     * Obtiene el nombre del candado.
     * @return nombre del candado.
     */
    public String getName() {
        return Name;
    }

    /**
     * Establece el nombre del dispositivo.
     * @param name nombre del dispositivo.
     */
    public void setName(String name) {
        Name = name;
    }

    /**
     * Obtiene la carga util de la entidad.
     * @return carga util de la entidad.
     */
    public String getPayload() {
        return Payload;
    }

    /**
     * Obtiene el numero serial de la llave (keypad).
     * @return numero serial de la llave (keypad).
     */
    public int getKeySerialNumber() {
        return KeySerialNumber;
    }

    /**
     * Establece la carga util del dispositivo.
     * @param payload carga util del dispositivo.
     */
    public void setPayload(String payload) {
        Payload = payload;
    }

    /**
     * Establece el numero de serie de la llave (keypad).
     * @param keySerialNumber numero de serie de la llave (keypad).
     */
    public void setKeySerialNumber(int keySerialNumber) {
        KeySerialNumber = keySerialNumber;
    }

    /**
     * Leaves every reference field null, the numbers at 0 and IsOneTimeAccess false.
     */
    public KeyDevicePermissionEntity() {
    }

    /**
     * Arguments run roughly alphabetically, not in field order. Lists and the access window are
     * stored by reference, and nulls are accepted.
     */
    public KeyDevicePermissionEntity(AccessWindowEntity accessWindow, ArrayList<AccessCategoryEntity> additionalAccessCategories, ArrayList<String> additionalAccessCategoryNames, String description, String deviceName, String deviceOwnerName, int deviceSerialNumber, long ID, boolean isOneTimeAccess, int keySerialNumber, String name, String payload) {
        AccessWindow = accessWindow;
        AdditionalAccessCategories = additionalAccessCategories;
        AdditionalAccessCategoryNames = additionalAccessCategoryNames;
        Description = description;
        DeviceName = deviceName;
        DeviceOwnerName = deviceOwnerName;

        // Zero is skipped for the device serial and the ID, leaving their default 0, so the
        // outcome equals a plain assignment. KeySerialNumber is assigned even when 0.
        if(deviceSerialNumber != 0){
            DeviceSerialNumber = deviceSerialNumber;
        }

        if(ID != 0){
            this.ID = ID;
        }

        IsOneTimeAccess = isOneTimeAccess;
        KeySerialNumber = keySerialNumber;
        Name = name;
        Payload = payload;
    }
}
