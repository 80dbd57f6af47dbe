package pl.garbevio.m.comboclientmobile.exception;

/**
 * Thrown when the engine should be restarted.
 */
public class EngineRestartRequestException extends Exception {
    /**
     * Carries no message or fields; only its type signals the restart.
     */
    private static final long serialVersionUID = 6123952738670802479L;

}
