package org.dalnenex.soapbox;

/**
 * Settings for the wsu:Timestamp of a message.
 */
public class TimestampRequest extends SecurityRequest {
}
