package co.prisator.hbmx.mp;

/**
 * Receives an ApiToken when one is created; registered through RestApiIntf.setCallbacks.
 */
public interface RestApiCallbackIntf {

    void onApiTokenCreated(ApiToken apiToken);
}
