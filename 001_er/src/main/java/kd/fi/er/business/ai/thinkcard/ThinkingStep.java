/*
 * Holds three strings for one thinking step: a cut task, an agent name and a task name. They are
 * set in the constructor and have no setters.
 */
package kd.fi.er.business.ai.thinkcard;

public class ThinkingStep {
    private String cutTask;
    private String agentName;
    private String taskName;

    public ThinkingStep(String cutTask, String agentName, String taskName) {
        this.cutTask = cutTask;
        this.agentName = agentName;
        this.taskName = taskName;
    }

    public String getCutTask() {
        return this.cutTask;
    }

    public String getAgentName() {
        return this.agentName;
    }

    public String getTaskName() {
        return this.taskName;
    }
}
