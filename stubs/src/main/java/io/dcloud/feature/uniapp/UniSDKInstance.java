// Stand-in for the uni-app runtime, which no registry serves: only what NsdModule uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * The page a module belongs to. Global events are printed as one line of JSON, where the real
 * runtime would hand them to JavaScript.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println(eventName + " " + JSON.toJSONString(params));
    }
}
