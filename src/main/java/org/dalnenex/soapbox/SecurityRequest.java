package org.dalnenex.soapbox;

/**
 * Base of the per-message settings for one security operation (encryption, signature, timestamp or
 * username token authentication), as held by a MessageSecurityContext.
 */
public abstract class SecurityRequest {
}
