/*
 * Turns a JSONArray into a Java list, either of its object elements or of every element as text.
 */
package com.quariria.customer.util;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A null array gives an empty list. Elements of another type are skipped.
 */
public class JsonUtil {

    public static ArrayList<JSONObject> toList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        // The null test sits in the loop condition, so a null array never enters the loop and an
        // empty list comes back.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Every element is kept as text, so the list's size equals the array's length.
            list.add(array.optString(i));
        }
        return list;
    }
}
