/*
 * Holds the metadata of one Drive file as public fields and renders them as a JSON string.
 */
package com.belnorex.sync.drive;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveFile {

    public String id;
    public String name;
    public String mimeType;
    public String kind;
    public String createdTime;
    public String modifiedTime;
    public String[] parents;
    public long size;

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            json.put("mimeType", mimeType);
            json.put("kind", kind);
            json.put("createdTime", createdTime);
            json.put("modifiedTime", modifiedTime);
            json.put("size", size);
            JSONArray parentsJsonArray = new JSONArray();
            if (parents != null) {
                for (String parent : parents) {
                    parentsJsonArray.put(parent);
                }
            }
            // Parents are stored as the string form of the array rather than a nested array, so
            // two parents a and b come out as the escaped string "[\"a\",\"b\"]", and null parents
            // give "[]".
            json.put("parents", parentsJsonArray.toString());
            return json.toString();
        } catch (Exception e) {
            // If building the JSON throws, this falls back to Object's default class-and-hash form
            // instead of propagating the exception.
            return super.toString();
        }
    }
}
