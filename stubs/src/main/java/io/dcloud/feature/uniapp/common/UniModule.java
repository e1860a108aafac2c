// Stand-in for the uni-app runtime, which no registry serves: only what NsdModule uses.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * The base of a module that the host loads. The host sets mUniSDKInstance before JavaScript
 * calls the module.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
