package bluetooth.comm;

/**
 * Extra open parameters of a reader (openDevice3's atsParam). No manager reads any yet; callers
 * pass null.
 */
public class CommRequest {
}
