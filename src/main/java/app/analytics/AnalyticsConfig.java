/*
 * Holds one analytics session's identifiers, credentials, remote configuration and privacy flag as
 * plain mutable fields, which AnalyticsController fills and reads.
 */
package app.analytics;

import java.util.Map;

public class AnalyticsConfig {

    public String userId;
    public String appSecret;
    public Map<String, String> customParams;
    public Map<String, Object> remoteConfig;
    public int type;

    public long lastActiveTime;

    public String appKey;

    public String customerId;

    public String firebaseId;

    public boolean privacyDisabled;
}
