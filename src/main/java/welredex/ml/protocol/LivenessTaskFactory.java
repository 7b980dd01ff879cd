package welredex.ml.protocol;

/**
 * Supplied by the caller of a ProtocolStream to keep the transport alive; it may be null.
 */
public interface LivenessTaskFactory {
}
