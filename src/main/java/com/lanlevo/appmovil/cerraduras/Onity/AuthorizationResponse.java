package com.lanlevo.appmovil.cerraduras.Onity;

/**
 * Holds a single code. It stays null unless the constructor with a code or setCode fills it.
 */
public class AuthorizationResponse {

    public String Code;

    /**
     * Establece el codigo de autorizacion.
     * @param code codigo de autorizacion.
     */
    public void setCode(String code) {
        Code = code;
    }

    /**
     * Obtiene el codigo de autorizacion.
     * @return codigo de autorizacion.
     */
    public String getCode() {
        return Code;
    }

    public AuthorizationResponse() {
    }

    public AuthorizationResponse(String code) {
        Code = code;
    }
}
