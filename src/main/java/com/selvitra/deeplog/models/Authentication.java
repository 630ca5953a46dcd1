/*
 * Plain holder for a login session: access and refresh tokens, token expiry, client type, user
 * level and username.
 */
package com.selvitra.deeplog.models;

/**
 * Login state. A new one holds no tokens.
 */
public class Authentication
{
    public static final int CLIENT_TYPE_USER = 0;
    public static final int CLIENT_TYPE_DEVICE = 1;
    
    public static final int USER_TYPE_SYSTEM = 1;
    public static final int USER_TYPE_ADMIN = 2;
    public static final int USER_TYPE_USER = 3;
    public static final int USER_TYPE_DEVICE_REGISTER = 4;
    public static final int USER_TYPE_MONITORING = 5;
    public static final int USER_TYPE_ACCOUNTING = 6;
    
    public String token = "";
    public long token_expire = 0;
    public String refresh_token = "";
    /**
     * type takes a CLIENT_TYPE value and level a USER_TYPE value; a new object is a user client at
     * user level.
     */
    public int type = CLIENT_TYPE_USER;
    public int level = USER_TYPE_USER;
    public String username = "";
}
