package org.dalnenex.soapbox;

/**
 * Settings for username token authentication of a message.
 */
public class UTAuthenticationRequest extends SecurityRequest {
}
