package co.prisator.hbmx.mp;

/**
 * Two delivery modes for registration: SMS or text-to-speech.
 */
public enum RegistrationSendType {

    SMS,
    TEXT_TO_SPEECH
}
