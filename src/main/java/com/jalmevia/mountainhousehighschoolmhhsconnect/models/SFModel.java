/*
 * Base for JSON-backed models: it keeps an id string and offers helpers that subclasses use when
 * reading their own keys.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.models;

import org.json.JSONObject;

class SFModel {
    private String ID;

    /**
     * The call dispatches dynamically, so a subclass override runs here, before the subclass
     * constructor body.
     */
    SFModel(JSONObject resourceObject) {
        updateWithResourceJSON(resourceObject);
    }

    SFModel() {
    }

    public SFModel(SFModel copy) {
        this.ID = copy.ID;
    }

    @Override
    public String toString() {
        return "SFModel{" +
                "ID='" + ID + '\'' +
                '}';
    }

    /**
     * True only when the key exists and is not JSON null, so {"id": null} counts as absent.
     */
    boolean hasJSONKey(JSONObject json, String key) {
        return (json.has(key) && !json.isNull(key));
    }

    void updateWithResourceJSON(JSONObject json) {
        if (json != null) {
            if (hasJSONKey(json, "id"))
                setID(json.optString("id"));
        }
    }

    /**
     * A string is parsed as an int, so "1" gives true and "0" or "abc" gives false. A boolean is
     * returned as is. A missing key, JSON null or a number gives false.
     */
    public boolean getBooleanFromJson(JSONObject obj, String key) {
        boolean result = false;
        if (!obj.isNull(key)) {
            if (obj.opt(key).getClass().equals(String.class)) {
                result = obj.optInt(key, 0) != 0;
            } else if (obj.opt(key).getClass().equals(Boolean.class)) {
                result = obj.optBoolean(key, false);
            }
        }
        return result;
    }

    public String getID() {
        return ID;
    }

    private void setID(String ID) {
        this.ID = ID;
    }
}
