package org.dalnenex.soapbox;

/**
 * The configuration a Processor applies to a message security context.
 */
public class SecurityConfig {
}
