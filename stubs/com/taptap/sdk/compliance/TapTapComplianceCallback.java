// Stand-in for the TapTap compliance callback: the real-name and play-time check is not rebuilt here.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ? extends Object> extras);
}
