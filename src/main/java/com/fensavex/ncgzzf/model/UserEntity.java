/*
 * Holds the logged-in user's session fields with non-null defaults; toString labels userId as
 * agentId and phone as mobile, and leaves out version.
 */
package com.fensavex.ncgzzf.model;

public class UserEntity {

    public String userId = "";

    public String token = "";

    public String phone = "";

    public Boolean hasPwd = false;
    public String version = "";


    @Override
    public String toString() {
        return "agentId:" + userId + "\n"
                + "token:" + token + "\n"
                + "mobile:" + phone + "\n"
                + "hasPwd:" + hasPwd;
    }
}
