/*
 * Callbacks from GcmComm: the token, which is empty on failure, and whether deletion succeeded.
 */
package com.solsalix.unify.service;

public interface GcmTokenListener {
    void OnGetToken(String strToken);
    void OnDeleteToken(boolean bSucess);
}
