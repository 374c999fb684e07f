/*
 * One processing step, given the security configuration and message context.
 */
package org.dalnenex.soapbox;

public interface Processor {
  void process(SecurityConfig config, MessageSecurityContext msgsc);
}
