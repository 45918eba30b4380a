// Stand-in for the host platform: an AI assistant of the generative AI platform.
package kd.ai.gai.core.domain.dto;

public class Assistant {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
