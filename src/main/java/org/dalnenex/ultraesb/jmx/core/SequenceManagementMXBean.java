package org.dalnenex.ultraesb.jmx.core;

import java.util.List;

import org.dalnenex.ultraesb.jmx.view.SequenceView;

/**
 * The MXBean interface of the SequenceManagement
 */
public interface SequenceManagementMXBean extends ArtifactManagementMXBean {

    /**
     * Update the Sequence with the given SequenceView
     * @param view the SequenceView with which to update
     */
    void updateSequence(SequenceView view);

    /**
     * Retrieve a detailed views of all the Sequences managed by the SequenceManagement
     * @return a detailed views of all the Sequences managed by the SequenceManagement
     */
    List<SequenceView> getSequences();

    /**
     * Retrieve the detailed views of the Sequence identifed by the given id
     * @param id the id of the Sequence needed
     * @return the detailed views of the Sequence identifed by the given id
     */
    SequenceView getSequence(String id);

    /**
     * The count of the Sequences managed by the SequenceManagement
     * @return the count of the Sequences managed by the SequenceManagement
     */
    int getSequenceCount();
}
