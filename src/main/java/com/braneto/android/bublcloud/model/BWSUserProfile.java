package com.braneto.android.bublcloud.model;

/**
 * The signed-in user's account, as GET api/v1/users/me answers it.
 */
public class BWSUserProfile extends BWSModel {
    String name;
    String username;
    String email;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
