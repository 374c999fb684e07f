/*
 * Wraps a mediation object that start creates by reflection from the configured class name and
 * that execute runs on each message. execute is allowed only in the STARTED state, and registers
 * the sequence as a processor of the message around the mediation, so MessageImpl knows when
 * processing ends. Successes and failures are counted in atomic counters shown by toDetailedView.
 * updateFromView changes the class name only while stopped, so a new class takes effect at the
 * next start.
 */
package org.dalnenex.ultraesb.core;

import java.util.concurrent.atomic.AtomicLong;

import org.dalnenex.ultraesb.api.BusRuntimeException;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.jmx.element.SequenceMXBean;
import org.dalnenex.ultraesb.jmx.view.SequenceView;

/**
 * Runs the mediation class named by its configuration on a message
 */
public class Sequence extends AbstractConfigurationElement implements SequenceMXBean {

    /**
     * The mediation logic that a sequence runs, implemented by the class the configuration names
     */
    public interface Mediation {
        /**
         * Implementations need a no-argument constructor that start can call by reflection.
         */
        void execute(MessageImpl msg) throws Exception;
    }

    private String mediationClass;
    private Mediation mediation;

    private final AtomicLong executedMessageCount = new AtomicLong();
    private final AtomicLong failedMessageCount = new AtomicLong();

    /**
     * Runs the mediation on the given message
     * @param msg the message to mediate
     * @throws Exception when the mediation fails
     */
    public void execute(MessageImpl msg) throws Exception {
        if (!ConfigurationElement.State.STARTED.equals(state)) {
            throwIllegalStateException("Sequence " + id + " is not started");
        }
        if (debugOn) {
            logger.info("Sequence : {} executing message : {}", id, msg.getMessageUUID());
        }
        msg.beginProcessing(id);
        try {
            mediation.execute(msg);
            // Counted only after the mediation returns; a thrown exception is counted as failed
            // and rethrown, so a caller such as a proxy service runs its fault handling.
            executedMessageCount.incrementAndGet();
        } catch (Exception e) {
            failedMessageCount.incrementAndGet();
            throw e;
        } finally {
            msg.endProcessing(id);
        }
    }

    @Override
    public void start() {
        if (ConfigurationElement.State.STARTED.equals(state) || ConfigurationElement.State.STARTING.equals(state)) {
            throwIllegalStateException("Sequence " + id + " is already started or is being started");
        }
        state = ConfigurationElement.State.STARTING;
        try {
            // A missing or null class name, a class without a usable no-argument constructor, or a
            // class that is not a Mediation all end in the catch below.
            mediation = (Mediation) Class.forName(mediationClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Resets to STOPPED so that a later start can be tried again.
            state = ConfigurationElement.State.STOPPED;
            throw new BusRuntimeException("Cannot locate and/or instantiate the mediation class : " + mediationClass
                    + " of sequence : " + id, e);
        }
        state = ConfigurationElement.State.STARTED;
        logger.info("Sequence : {} started", id);
    }

    @Override
    public void stop() {
        if (ConfigurationElement.State.STOPPED.equals(state) || ConfigurationElement.State.STOPPING.equals(state)) {
            throwIllegalStateException("Sequence " + id + " is already stopped or is being stopped");
        }
        // Dropping the mediation makes the next start create a fresh instance; execute checks the
        // state before it uses the mediation.
        state = ConfigurationElement.State.STOPPED;
        mediation = null;
        logger.info("Sequence : {} stopped", id);
    }

    public void resetStatistics() {
        executedMessageCount.set(0);
        failedMessageCount.set(0);
    }

    public SequenceView toDetailedView() {
        SequenceView view = new SequenceView();
        view.setId(id);
        view.setState(state.toString());
        view.setDebugOn(debugOn);
        view.setMediationClass(mediationClass);
        view.setExecutedMessageCount(executedMessageCount.get());
        view.setFailedMessageCount(failedMessageCount.get());
        return view;
    }

    /**
     * Updates this sequence from the given view; only a stopped sequence can be updated
     * @param view the view with the new values
     */
    public void updateFromView(SequenceView view) {
        if (!ConfigurationElement.State.STOPPED.equals(state)) {
            throw new IllegalStateException("Sequence is in state : " + state + ", it has to be in "
                    + ConfigurationElement.State.STOPPED + " state to be updated");
        }
        // Only the name is stored; the class is loaded and instantiated at the next start.
        mediationClass = view.getMediationClass();
        debugOn = view.isDebugOn();
    }

    public String getMediationClass() {
        return mediationClass;
    }

    public void setMediationClass(String mediationClass) {
        this.mediationClass = mediationClass;
    }
}
