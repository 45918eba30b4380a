/*
 * Chooses the agent service for an agent number by matching it against search and booking numbers
 * from AgentNumberEnum, the literal "suggest", and a default. A new instance is created on every
 * call and nothing is cached.
 */
package kd.fi.er.business.ai.agent;

import kd.fi.er.business.ai.agent.handle.DefaultAgent;
import kd.fi.er.business.ai.agent.handle.FlightBackBookAgent;
import kd.fi.er.business.ai.agent.handle.FlightBackSearchAgent;
import kd.fi.er.business.ai.agent.handle.FlightGoBookAgent;
import kd.fi.er.business.ai.agent.handle.FlightGoSearchAgent;
import kd.fi.er.business.ai.agent.handle.HotelBookAgent;
import kd.fi.er.business.ai.agent.handle.HotelSearchAgent;
import kd.fi.er.business.ai.agent.handle.SuggestSearchAgent;
import kd.fi.er.business.ai.agent.handle.TrainBackBookAgent;
import kd.fi.er.business.ai.agent.handle.TrainBackSearchAgent;
import kd.fi.er.business.ai.agent.handle.TrainGoBookAgent;
import kd.fi.er.business.ai.agent.handle.TrainGoSearchAgent;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.utils.ErStdConfig;

public class AgentServiceFactory {

    public static IAgentService createService(String agentNumber) {
        IAgentService service = null;
        // Any non-null value for "ai.h5.language" sets mockBooking. This disables the five search
        // branches, so those numbers drop through to the later checks and, unless they equal
        // "suggest" or a booking number, end up in a DefaultAgent.
        String language = ErStdConfig.get("ai.h5.language");
        boolean mockBooking = false;
        if (language != null) {
            mockBooking = true;
        }
        if (!mockBooking && AgentNumberEnum.FLIGHTGO.getSearch().equals(agentNumber)) {
            service = new FlightGoSearchAgent();
        }else if (!mockBooking && AgentNumberEnum.FLIGHTBACK.getSearch().equals(agentNumber)) {
            service = new FlightBackSearchAgent();
        }else if (!mockBooking && AgentNumberEnum.HOTEL.getSearch().equals(agentNumber)) {
            service = new HotelSearchAgent();
        }else if (!mockBooking && AgentNumberEnum.TRAINGO.getSearch().equals(agentNumber)) {
            service = new TrainGoSearchAgent();
        }else if (!mockBooking && AgentNumberEnum.TRAINBACK.getSearch().equals(agentNumber)) {
            service = new TrainBackSearchAgent();
        }else if ("suggest".equals(agentNumber)) {
            service = new SuggestSearchAgent();
        }else if (AgentNumberEnum.HOTEL.getBook().equals(agentNumber)) {
            service = new HotelBookAgent();
        }else if (AgentNumberEnum.TRAINGO.getBook().equals(agentNumber)) {
            service = new TrainGoBookAgent();
        }else if (AgentNumberEnum.TRAINBACK.getBook().equals(agentNumber)) {
            service = new TrainBackBookAgent();
        }else if (AgentNumberEnum.FLIGHTGO.getBook().equals(agentNumber)) {
            service = new FlightGoBookAgent();
        }else if (AgentNumberEnum.FLIGHTBACK.getBook().equals(agentNumber)) {
            service = new FlightBackBookAgent();
        } else {
            service =
                    new DefaultAgent(agentNumber);
        }
        return service;
    }
}
