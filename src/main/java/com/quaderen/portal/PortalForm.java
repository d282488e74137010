/*
 * Holds one HTML form's id, name, action and input name/value pairs. toUrl joins them into the
 * action followed by a URL-encoded query string.
 */
package com.quaderen.portal;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Portal表单
 */
public class PortalForm {

    private String formId;
    private String formName;
    private String action;
    private Map<String, String> attrs;

    public PortalForm() {
        attrs = new HashMap<String, String>();
    }

    /**
     * Parameter order follows HashMap iteration, so it is not fixed. Empty or null values are
     * dropped, keys are not encoded, and a trailing & stays; for example, action /a with x=1 gives
     * /a?x=1&, and an empty map gives /a?.
     */
    public String toUrl() {
        String result = "";
        Iterator<String> itr = attrs.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String value = attrs.get(key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    result += key + "=" + value + "&";
                } catch (Exception e) {

                }
            }
        }
        return action + "?" + result;
    }

    public void setId(String id) {
        this.formId = id;
    }

    public void setName(String name) {
        this.formName = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String post) {
        this.action = post;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    @Override
    public String toString() {
        return "Form [id=" + formId + ", name=" + formName + ", action=" + action + ", attrs=" + attrs + "]";
    }


}
