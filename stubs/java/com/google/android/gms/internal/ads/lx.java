// Stand-in for the ad SDK's ad response (no ads are served here): it holds a response id.
package com.google.android.gms.internal.ads;

public class lx
{
    private final String responseId;

    public lx(String responseId)
    {
        this.responseId = responseId;
    }

    public String a()
    {
        return responseId;
    }
}
