package com.callalin.core.session.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user as a sign-in provider (SNS) describes them.
 */
public class NXToyUserInfo {
    private String id;
    private String name;
    private String email;

    public Map<String, Object> toMap() {
        // Keys come out in the order id, name, email, and null fields are still put as null
        // values.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("email", email);
        return map;
    }
}
