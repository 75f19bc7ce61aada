/*
 * The field names keep the response's snake_case keys, so a name-based JSON mapper binds them
 * without renaming.
 */
package com.meltatec.children.model;

/**
 * Answer of oauth/token.
 */
public class LoginModel {
    public String access_token;
    public String refresh_token;
    public int expires_in;
    public String login_name;
    public String login_type;
    public String name;
    public String user_id;
    public String company_code;
}
