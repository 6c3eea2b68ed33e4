package unnamed;

/** What a flow hands its elements to; AbortFlowException names the collector that stopped it. */
public interface FlowCollector {
}
