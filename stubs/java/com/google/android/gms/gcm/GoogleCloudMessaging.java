// Stand-in for play-services-gcm's GoogleCloudMessaging (not the real library): only the token scope.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
