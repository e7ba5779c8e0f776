// Stand-in for the APM agent (the host), which cannot be had here: the steps of one transaction in
// the order they were added or pushed, and which pushed steps are not popped yet.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.Step;

public class Profile {

    private final List<Step> steps = new ArrayList<>();
    private final List<Step> open = new ArrayList<>();

    public synchronized void add(Step step) {
        steps.add(step);
    }

    public synchronized void push(Step step) {
        steps.add(step);
        open.add(step);
    }

    public synchronized void pop(Step step) {
        open.remove(step);
    }

    public synchronized List<Step> getSteps() {
        return new ArrayList<>(steps);
    }

    public synchronized boolean isOpen(Step step) {
        return open.contains(step);
    }
}
