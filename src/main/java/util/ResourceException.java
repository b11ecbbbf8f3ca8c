package util;

/**
 * Thrown by the resource reader when a resource file or entry is missing or damaged.
 */
public final class ResourceException extends RuntimeException {
    public static final int RESOURCE_NOT_FOUND = 1;
    public static final int DATA_ERROR = 2;
    public static final int NO_RESOURCES_FOR_BASE_NAME = 3;

    /**
     * One of the three constants above.
     */
    public final int code;

    public ResourceException(int code, String message) {
        super(message);
        this.code = code;
    }
}
