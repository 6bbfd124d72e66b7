package com.lanlevo.appmovil.cerraduras.Onity;

/**
 * Plain data holder. The fields are public, so the getters and setters are not the only way to
 * read or change them.
 */
public class AccessCategoryEntity {

    public int AccessCategory_ID;
    public String Name;
    public  String Description;

    /**
     * Obtiene el nombre de la categoria del keypad.
     * @return nombre de la categoria del keypad.
     */
    public String getName() {
        return Name;
    }

    /**
     * Obtiene la descripcion de la categoria del keypad.
     * @return descripcion de la categoria del keypad.
     */
    public String getDescription() {
        return Description;
    }

    /**
     * Obtiene el numero ID de la categoria del keypad.
     * @return numero ID de la categoria del keypad.
     */
    public int getAccessCategory_ID() {
        return AccessCategory_ID;
    }

    /**
     * Establece el nombre de la categoria.
     * @param name nombre de la categoria del keypad.
     */
    public void setName(String name) {
        Name = name;
    }

    /**
     * Establece la descripcion de la categoria.
     * @param description descripcion de la categoria del keypad.
     */
    public void setDescription(String description) {
        Description = description;
    }

    /**
     * Establece el ID de la categoria.
     * @param accessCategory_ID ID de la categoria del keypad.
     */
    public void setAccessCategory_ID(int accessCategory_ID) {
        AccessCategory_ID = accessCategory_ID;
    }





    public AccessCategoryEntity() {
    }

    /**
     * Takes description before name, which is not the field order.
     */
    public AccessCategoryEntity(int accessCategory_ID, String description, String name) {
        // A zero ID is skipped, which leaves the default 0, so the result matches a plain
        // assignment. Null text is stored as given.
        if(accessCategory_ID != 0){
            AccessCategory_ID = accessCategory_ID;
        }

        Description = description;
        Name = name;
    }
}
