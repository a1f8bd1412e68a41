package adrequest;

import android.os.Bundle;

/** What an ad request asks for; its data goes to the loader as it is. */
public class AdRequestConfig
{
    /**
     * getRequestData returns this same Bundle, so callers add entries to it directly.
     */
    private final Bundle requestData = new Bundle();

    public Bundle getRequestData()
    {
        return requestData;
    }
}
