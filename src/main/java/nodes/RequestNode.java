package nodes;

/**
 * A node that request slots link.
 */
public class RequestNode {}
