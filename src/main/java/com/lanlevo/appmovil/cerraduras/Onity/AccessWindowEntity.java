package com.lanlevo.appmovil.cerraduras.Onity;

/**
 * Dates are kept as strings exactly as received. Nothing here parses them or checks that the start
 * comes before the end.
 */
public class AccessWindowEntity {

    public String AccessEndDateTime;
    public String AccessStartDateTime;
    public TypeOfAccessWindow WindowType;

    /**
     * Establece la fecha y hora final de acceso.
     * @param accessEndDateTime fecha y hora final de acceso.
     */
    public void setAccessEndDateTime(String accessEndDateTime) {
        AccessEndDateTime = accessEndDateTime;
    }

    /**
     * Establece la fecha y hora de inicio de acceso.
     * @param accessStartDateTime fecha y hora de inicio de acceso.
     */
    public void setAccessStartDateTime(String accessStartDateTime) {
        AccessStartDateTime = accessStartDateTime;
    }

    /**
     * Establece el tipo de ventana de acceso.
     * @param windowType tipo de ventana de acceso.
     */
    public void setWindowType(TypeOfAccessWindow windowType) {
        WindowType = windowType;
    }

    /**
     * Obtiene la fecha y hora final de acceso.
     * @return fecha y hora final de acceso.
     */
    public String getAccessEndDateTime() {
        return AccessEndDateTime;
    }

    /**
     * Obtiene la fecha y hora de inicio de acceso.
     * @return fecha y hora de inicio de acceso.
     */
    public String getAccessStartDateTime() {
        return AccessStartDateTime;
    }

    /**
     * Obtiene el tipo de ventana de acceso.
     * @return tipo de ventana de acceso.
     */
    public TypeOfAccessWindow getWindowType() {
        return WindowType;
    }


    public AccessWindowEntity() {
    }

    /**
     * Takes the end date before the start date. Swapping the two string arguments still compiles
     * but stores them reversed.
     */
    public AccessWindowEntity(String accessEndDateTime, String accessStartDateTime, TypeOfAccessWindow windowType) {

        // Each null check only skips an assignment whose target already defaults to null, so null
        // arguments still leave null fields.
        if(accessEndDateTime != null){
            AccessEndDateTime = accessEndDateTime;
        }

        if(accessStartDateTime != null){
            AccessStartDateTime = accessStartDateTime;
        }

        if(windowType != null){
            WindowType = windowType;
        }

    }
}
