/*
 * Declares an empty class with no fields or methods.
 */
package com.lanlevo.appmovil;

public class PushNotifications {

}
