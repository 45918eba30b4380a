/*
 * Lists the travel booking agents: flights and trains each way, and hotels. Each agent pairs a
 * search key with a booking key and a localized display name, and lookup goes by the search key.
 */
package kd.fi.er.business.ai.common;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum AgentNumberEnum {

    /** 航班去程订票 */
    FLIGHTGO("flightGo", "flightGoBook", ()-> ResManager.loadKDString("航班去程", "AgentNumberEnum_0", "fi-er-business")),
    /** 航班返程订票 */
    FLIGHTBACK("flightBack", "flightBackBook", ()-> ResManager.loadKDString("航班返程", "AgentNumberEnum_1", "fi-er-business")),
    /** 酒店订票 */
    HOTEL("hotel", "hotelBook", ()-> ResManager.loadKDString("酒店", "AgentNumberEnum_2", "fi-er-business")),
    /** 火车去程订票 */
    TRAINGO("trainGo", "trainGoBook", ()-> ResManager.loadKDString("火车去程", "AgentNumberEnum_3", "fi-er-business")),
    /** 火车返程订票 */
    TRAINBACK("trainBack", "trainBackBook", ()-> ResManager.loadKDString("火车返程", "AgentNumberEnum_4", "fi-er-business"));

    private String book;

    private String search;

    /**
     * A Supplier, so the resource string is looked up each time get() is called rather than once
     * when the enum loads.
     */
    private Supplier<String> agentName;

    /**
     * Arguments come search first and then book, the reverse of the field order; FLIGHTGO thus has
     * search flightGo and book flightGoBook.
     */
    AgentNumberEnum(String search, String book, Supplier<String> agentName) {
        this.search = search;
        this.book = book;
        this.agentName = agentName;
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public String getSearch() {
        return search;
    }

    public Supplier<String> getAgentName() {
        return agentName;
    }

    public void setAgentName(Supplier<String> agentName) {
        this.agentName = agentName;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    /**
     * Scans the constants with exact, case-sensitive matching and returns null when no search key
     * matches, including for a null argument.
     */
    public static AgentNumberEnum getAgentNumberEnum(String search) {
        for (AgentNumberEnum item : AgentNumberEnum.values()) {
            if (item.getSearch().equals(search)) {
                return item;
            }
        }
        return null;
    }


}
