package com.galdarix.sgj.bean;

/**
 * Reply of login, regist, resetPassword, auto_login and me.
 * user / me hold the User as JSON text, converted again by the caller.
 */
public class UserData {
	public String user;
	public String me;
	public String sk;
}
