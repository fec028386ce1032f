package oracle.spatial.network.nfe.model.rule.handler;

/**
 * <code>NFERuleHandler</code> is the interface for all concrete rule 
 * handlers.
 */
public interface NFERuleHandler {
	/**
	 * Returns the context associated with
	 * the handler
	 */
	public NFERuleHandlerContext getContext();
	
	/**
	 * Sets the context to
	 * use for processing
	 * 
	 * @param ctx  the context
	 */
	public void setContext(NFERuleHandlerContext ctx);
}
