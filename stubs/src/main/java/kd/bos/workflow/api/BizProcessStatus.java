// Stand-in for the host platform: where a bill stands in its workflow (current node and its participants).
package kd.bos.workflow.api;

public class BizProcessStatus {
    private String currentNodeName;
    private String participantName;

    public BizProcessStatus() {
    }

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }
}
