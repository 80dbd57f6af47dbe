/*
 * Callback that receives a login result and decides, from the user data, whether that user may
 * proceed.
 */
package pl.garbevio.client.comboclientmobile.engine.callbacks;

import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.LoginResult;

public interface LoginCallback {

    void onLoginResult(final LoginResult loginResult);

    boolean isUserAllowed(final ClientUserData userData);
}
