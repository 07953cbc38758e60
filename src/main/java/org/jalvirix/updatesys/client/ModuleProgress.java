package org.jalvirix.updatesys.client;

/**
 * Step-weighted progress of a client's current job. Each step takes a share (volume) of the whole;
 * getValue() is the percentage done.
 */
public class ModuleProgress {

    private double done;
    private double stepVolume;
    private double stepProgress;

    public synchronized void reset() {
        done = 0;
        stepVolume = 0;
        stepProgress = 0;
    }

    /**
     * Starts a new step of the given share (e.g. 0.05); the current step counts as far as it got.
     */
    public synchronized void setStepVolume(double volume) {
        // Closes the running step at the share it reached. Example: volume 0.25 at progress 0.4
        // adds 0.1 to done.
        done += stepVolume * stepProgress;
        stepVolume = volume;
        stepProgress = 0;
    }

    /**
     * @param progress
     *            0..1 of the current step
     */
    public synchronized void setStepProgress(double progress) {
        // Values outside 0..1 are clamped, so a step never adds more than its volume.
        stepProgress = Math.max(0, Math.min(1, progress));
    }

    public synchronized void fillStep() {
        stepProgress = 1;
    }

    /**
     * Callers mark a step of unknown length (the package build); the shown progress is getValue()
     * alone, so nothing keeps the mark.
     */
    public void setIndeterminated(boolean indeterminated) {
    }

    /**
     * in percent, 0..100
     */
    public synchronized double getValue() {
        // Capped at 100 even when the step volumes add up to more than 1.
        return Math.min(100, (done + stepVolume * stepProgress) * 100);
    }
}
