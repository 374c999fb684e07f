package org.dalnenex.ultraesb.jmx.element;

import org.dalnenex.ultraesb.jmx.view.SequenceView;

/**
 * The detailed MXBean of a Sequence
 */
public interface SequenceMXBean {

    /**
     * SequenceView has to keep its getters, setters and no-argument constructor for MXBean
     * mapping.
     */
    SequenceView toDetailedView();
}
