package org.dalnenex.ultraesb.core.mgt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.api.ConfigurationEvent.ElementType;
import org.dalnenex.ultraesb.core.Sequence;
import org.dalnenex.ultraesb.jmx.core.SequenceManagementMXBean;
import org.dalnenex.ultraesb.jmx.view.SequenceView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ConfigurationElementManagement for the Sequences
 */
public class SequenceManagement extends ConfigurationElementManagement implements SequenceManagementMXBean {
    private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();
    public static final Logger logger = LoggerFactory.getLogger(SequenceManagement.class);

    /**
     * Shuts down the SequenceManagement
     */
    public void shutdown() {
        // Walks a copy because unregisterSequence removes from the map during the loop.
        for (Sequence seq : new ArrayList<Sequence>(sequences.values())) {
            unregisterSequence(seq);
        }
    }

    /**
     * Registers a Sequence to the SequenceManagement
     * @param seq the Sequence to be registered
     */
    public void registerSequence(Sequence seq) {
        assertInitialized();
        // Keyed by id; registering a sequence with an existing id replaces the earlier one while
        // watchers still see an ADD.
        sequences.put(seq.getId(), seq);
        elementRegistered(ElementType.ELEMENT_TYPE_SEQUENCE, seq);
    }

    /**
     * Unregisters a Sequence to the Sequencemanagement
     * @param seq the Sequence to be unregistered
     */
    public void unregisterSequence(Sequence seq) {
        assertInitialized();
        sequences.remove(seq.getId());
        elementUnregistered(ElementType.ELEMENT_TYPE_SEQUENCE, seq);
    }

    /**
     * Marks a Sequence as outdated in the SequenceManagement
     * @param seq the Sequence to be outdated
     */
    public void outdateSequence(Sequence seq) {
        assertInitialized();
        // Same removal as unregistering; only the OUTDATE event type sent to watchers differs.
        sequences.remove(seq.getId());
        elementOutdated(ElementType.ELEMENT_TYPE_SEQUENCE, seq);
    }

    /**
     * Update the Sequence with the given SequenceView
     * @param view the SequenceView with which to update
     */
    public void updateSequence(SequenceView view) {
        logger.info("Updating the sequence with id : {}, of the running configuration", view.getId());
        // The view's id picks the sequence to update, so the view cannot change which sequence it
        // applies to.
        Sequence sequence = sequences.get(view.getId());
        if (sequence != null) {
            sequence.updateFromView(view);
        } else {
            throw new IllegalArgumentException("Invalid sequence id : " + view.getId());
        }
    }

    /**
     * Retrieve a detailed views of all the Sequences managed by the SequenceManagement
     *
     * @return a detailed views of all the Sequences managed by the SequenceManagement
     */
    public List<SequenceView> getSequences() {
        List<SequenceView> views = new ArrayList<SequenceView>(sequences.size());
        // Views are built from the live map, in HashMap iteration order.
        for (Sequence sequence : sequences.values()) {
            views.add(sequence.toDetailedView());
        }
        return views;
    }

    /**
     * Retrieve the detailed views of the Sequence identifed by the given id
     *
     * @param id the id of the Sequence needed
     * @return the detailed views of the Sequence identifed by the given id
     */
    public SequenceView getSequence(String id) {
        Sequence sequence = sequences.get(id);
        if (sequence != null) {
            return sequence.toDetailedView();
        } else {
            throw new IllegalArgumentException("Invalid sequence : " + id);
        }
    }

    /**
     * The count of the Sequences managed by the SequenceManagement
     *
     * @return the count of the Sequences managed by the SequenceManagement
     */
    public int getSequenceCount() {
        return sequences.size();
    }

    /**
     * Starts the Sequence identified by the given id
     *
     * @param id the id of the Sequence needed to be started
     */
    public void start(String id) {
        logger.info(
                "Starting the sequence with id : {}, of the running configuration", id);
        Sequence sequence = sequences.get(id);
        // An unknown id throws IllegalArgumentException rather than being ignored.
        if (sequence != null) {
            sequence.start();
        } else {
            throw new IllegalArgumentException("Invalid sequence : " + id);
        }
    }

    /**
     * Stops the Sequence identified by the given id
     *
     * @param id the id of the Sequence needed to be stopped
     */
    public void stop(String id) {
        logger.info(
                "Stopping the sequence with id : {}, of the running configuration", id);
        Sequence sequence = sequences.get(id);
        if (sequence != null) {
            sequence.stop();
        } else {
            throw new IllegalArgumentException("Invalid sequence : " + id);
        }
    }

    /**
     * Enables debug for the Sequence identified by the given id
     *
     * @param id the id of the Sequence
     */
    public void enableDebug(String id) {
        logger.info("Enabling debug of the sequence with id : {}, of the running configuration", id);
        Sequence sequence = sequences.get(id);
        if (sequence != null) {
            sequence.setDebugOn(true);
        } else {
            throw new IllegalArgumentException("Invalid sequence : " + id);
        }
    }

    /**
     * Disables debug for the Sequence identified by the given id
     *
     * @param id the id of the Sequence
     */
    public void disableDebug(String id) {
        logger.info("Disabling debug of the sequence with id : {}, of the running configuration", id);
        Sequence sequence = sequences.get(id);
        if (sequence != null) {
            sequence.setDebugOn(false);
        } else {
            throw new IllegalArgumentException("Invalid sequence : " + id);
        }
    }

    /**
     * Resets the statisticss of the Sequence identified by the given id
     *
     * @param id the id of the Sequence
     */
    public void resetStatistics(String id) {
        logger.info(
               "Resetting statistics of the sequence with id : {}, of the running configuration", id);
        Sequence sequence = sequences.get(id);
        if (sequence != null) {
            sequence.resetStatistics();
        } else {
            throw new IllegalArgumentException("Invalid sequence : " + id);
        }
    }

}
