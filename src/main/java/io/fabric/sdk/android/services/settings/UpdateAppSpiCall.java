package io.fabric.sdk.android.services.settings;

import io.fabric.sdk.android.Kit;
import io.fabric.sdk.android.services.network.HttpMethod;
import io.fabric.sdk.android.services.network.HttpRequestFactory;

public final class UpdateAppSpiCall extends AbstractAppSpiCall {
    public UpdateAppSpiCall(Kit kit, String overriddenHost, String url, HttpRequestFactory requestFactory) {
        // Passes the fixed value HttpMethod.PUT from io.fabric.sdk.android.services.network to the
        // superclass along with the given arguments.
        super(kit, overriddenHost, url, requestFactory, HttpMethod.PUT);
    }
}
