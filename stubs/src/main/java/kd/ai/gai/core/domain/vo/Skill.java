// Stand-in for the host platform: a skill of an AI assistant (an agent or a process).
package kd.ai.gai.core.domain.vo;

public class Skill {
    public enum Type {
        AGENT, PROCESS
    }

    private String id;
    private String serviceDes;
    private Type type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
