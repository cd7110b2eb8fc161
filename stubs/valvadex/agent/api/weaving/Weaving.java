// Stands in for the agent's annotation: marks a class whose methods the agent merges into the library class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
