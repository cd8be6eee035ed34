/*
 * Login and logout entry points for the user service.
 */
package com.privavo.android.app.user;

public interface IUserService {
    void HandleLogin();
    void HandleLogout();
}
