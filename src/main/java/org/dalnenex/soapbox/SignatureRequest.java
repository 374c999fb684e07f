package org.dalnenex.soapbox;

/**
 * Settings for signing a message.
 */
public class SignatureRequest extends SecurityRequest {
}
