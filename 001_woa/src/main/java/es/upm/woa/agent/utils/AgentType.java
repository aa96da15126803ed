package es.upm.woa.agent.utils;

/**
 * Enum for different agents for the game
 */
public enum AgentType {
    TRIBE,
    /**
     * Only WORLD causes directory registration in WOAAgent.setup.
     */
    WORLD,
    UNIT,
    REGISTRATION_DESK
}
