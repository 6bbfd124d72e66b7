/*
 * Lists the kinds of server failure, each carrying a fixed integer that getCode returns. The
 * values run consecutively from 40961 through 40969, so a new entry needs its own distinct value.
 */
package com.brivono.fs.trframework;

/**
 * Server error codes.
 */
enum ServerErrorCode {

    TRServerErrorCodeUnexpectedResponse(40961), // 0xa001
    TRServerErrorCodeMissingHeaderField(40962), // 0xa002
    TRServerErrorCodeMissingBodyField(40963), // 0xa003
    TRServerErrorCodeDecryptFailed(40964), // 0xa004
    TRServerErrorCodeClientChallengeMismatch(40965), // 0xa005
    TRServerErrorCodeAuthorizationIdMismatch(40966), // 0xa006
    TRServerErrorCodeAppError(40967), // 0xa007
    TRServerErrorCodeTimeout(40968), // 0xa008
    TRServerErrorCodeNetworkFailure(40969); // 0xa009

    private int code;

    ServerErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
