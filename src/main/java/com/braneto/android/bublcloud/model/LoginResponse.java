/*
 * Gson-mapped login reply carrying a token, a type string and a list of error maps.
 */
package com.braneto.android.bublcloud.model;

import java.util.List;
import java.util.Map;

public class LoginResponse extends BWSModel {
    public String type;
    public String token;
    public List<Map<String, String>> errors;

}
