/*
 * Holds one art record read from a JSON object: the base class keeps the id, and this class reads
 * category, name, media, height, width and orientation. Fields are filled only through
 * updateWithResourceJSON, and the private setters leave callers with read-only access.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.models;

import org.json.JSONObject;

public class SFArt extends SFModel {

    private String category;
    private String name;
    private String media;
    private int height;
    private int width;
    private String orientation;

    /**
     * Leaves every field at its default, null or 0, since no JSON is given.
     */
    public SFArt() {
        super();
    }

    public SFArt(JSONObject resourceObject) {
        super(resourceObject);
        updateWithResourceJSON(resourceObject);
    }

    /**
     * Merges rather than replaces: a key that is absent or JSON null leaves the current field as
     * it was, so a later call overwrites only what its JSON carries. The super call comes first so
     * the id is read as well.
     */
    @Override
    void updateWithResourceJSON(JSONObject json) {
        super.updateWithResourceJSON(json);

        if(json != null) {
            if(hasJSONKey(json, "category"))
                setCategory(json.optString("category"));
            if(hasJSONKey(json, "name"))
                setName(json.optString("name"));
            if(hasJSONKey(json, "media"))
                setMedia(json.optString("media"));
            // optInt coerces numeric strings, so "120" gives 120, while a non-numeric value gives
            // 0.
            if(hasJSONKey(json, "height"))
                setHeight(json.optInt("height"));
            if(hasJSONKey(json, "width"))
                setWidth(json.optInt("width"));
            if(hasJSONKey(json, "orientation"))
                setOrientation(json.optString("orientation"));
        }
    }

    /**
     * Appends the base class text, so the id follows the art fields.
     */
    @Override
    public String toString() {
        return "SFArt{" +
                "category='" + category + '\'' +
                ", name='" + name + '\'' +
                ", media='" + media + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", orientation='" + orientation + '\'' +
                "} " + super.toString();
    }

    public String getCategory() {
        return category;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getMedia() {
        return media;
    }

    private void setMedia(String media) {
        this.media = media;
    }

    public int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    public String getOrientation() {
        return orientation;
    }

    private void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
