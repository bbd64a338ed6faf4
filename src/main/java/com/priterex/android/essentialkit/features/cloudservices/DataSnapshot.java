/*
 * Wraps the JSONObject of synced values plus two meta keys, a tag stamped with the commit time and
 * a version code. The byte constructor reads plain JSON text and falls back to Base64-wrapped
 * JSON. If both fail it starts from an empty object.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Base64;

import com.priterex.android.essentialkit.utilities.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DataSnapshot
{
    public static String SNAPSHOT_TAG_KEY = "cpnp-snapshot-tag-key";
    public static String SNAPSHOT_VERSION_CODE_KEY = "cpnp-snapshot-version-code-key";

    JSONObject data;

    public DataSnapshot(byte[] data)
    {
        // The text is decoded with StringUtil.CHAR_SET, while a Base64 payload is decoded as
        // UTF-8.
        String str_data = new String(data, StringUtil.CHAR_SET);

        if(StringUtil.isNullOrEmpty(str_data)){
            setData(new JSONObject());
        }
        else {
            try {
                setData(new JSONObject(str_data));
            } catch (Exception e) {
                try {
                    // Invalid Base64 throws IllegalArgumentException.
                    byte[] dataArray = Base64.decode(str_data, Base64.DEFAULT);
                    setData(new JSONObject(new String(dataArray, "UTF-8")));
                } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException ex) {
                    setData(new JSONObject());
                }
            }
        }
    }

    public DataSnapshot(JSONObject data){
        setData(data);
    }

    private void setData(JSONObject data)
    {
        this.data = data;
    }

    public long getTag(){
        // A missing tag reads as the current time, so an untagged copy almost never equals another
        // tag and forces a merge.
        return data.optLong(SNAPSHOT_TAG_KEY, System.currentTimeMillis());
    }

    public int getVersionCode(){
        // An absent version reads as 1; CloudServices writes 2.
        return data.optInt(SNAPSHOT_VERSION_CODE_KEY, 1);
    }

    public static void removeMetaKeys(List<String> keys)
    {
        // Removes by value, one occurrence of each meta key.
        keys.remove(SNAPSHOT_TAG_KEY);
        keys.remove(SNAPSHOT_VERSION_CODE_KEY);
    }

    public void setVersionCode(int versionCode) {
        try {
            data.put(SNAPSHOT_VERSION_CODE_KEY, versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void setTag(long newTag){
        try {
            data.put(SNAPSHOT_TAG_KEY, newTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
