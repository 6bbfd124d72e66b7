package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * The working values of a Connection's session: encryption state and keys, the pin, the access
 * cookies and the command in flight.
 */
class SessionVariables {
    boolean messageTimeoutSent;
    /** 6: fully encrypted; 4: encrypted after the configuration step. */
    int encryptionMode;
    boolean encryptionActive;
    byte[] key;
    /** The cipher register; the keystream functions update it in place. */
    byte[] iv;
    byte[] nonce;
    byte[] pdaEncryptionKey;
    byte[] encryptedKPin;
    long kPinAddress;
    String pinCode;
    byte[] encryptedCode;
    byte clockTicksToAdjust;
    boolean trustKeyTime;
    ArrayList<byte[]> accessCookies;
    BrokerCommand currentCommand;
    byte[] rtcCookie;
    long rtcUtcTicks;
}
