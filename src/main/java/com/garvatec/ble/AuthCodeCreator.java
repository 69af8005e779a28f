package com.garvatec.ble;

/**
 * Gives the auth code for the device being connected. The code may be produced later (e.g. after
 * a server call); it is handed over through the deliverer, once.
 */
public interface AuthCodeCreator {

    void getAuthCode(AuthCodeDeliverer deliverer);

    interface AuthCodeDeliverer {
        /**
         * error null: authCode is used; otherwise the request fails with error.
         */
        void postAuthCode(String authCode, int authenticationSetValue, Throwable error);
    }
}
