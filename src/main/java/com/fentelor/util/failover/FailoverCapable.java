package com.fentelor.util.failover;

/**
 * Implementations are handed out by FailoverManager. The manager tracks them by equals() in
 * Vectors and by identity in the out-of-rotation map, so they should not override equals()
 * loosely.
 */
public interface FailoverCapable {
	
        /**
         * Possible notification codes
         */
	public static int FC_RESTORED = 1;
	/**
	 * These codes are passed to notifyFailure. FC_FAILED is sent before the object is taken out of
	 * rotation, and FC_RESTORED before it goes back into the list.
	 */
	public static int FC_FAILED   = 2;
	public static int FC_ADDED    = 3;
	public static int FC_REMOVED  = 4;

	/**
	 * Determine if this Object is reentrant capable.  Called during the
	 * FailoverManager's process periodically.  If the result of this method
	 * changes between invocations, behaviour is undefined and could
	 * cause items to get locked up in various states, making them non-functional.
	 * 
	 * @Return boolean - indicating that this Object can be used in a reentrant
	 * fashion, returning true implies that a single Object can be used by
	 * multiple threads simultaneously.
	 */
	boolean isReentrant();
	
	/**
	 * Place whatever here you want performed while this Object is active.
	 * 
	 * @Return Object - the result of the operation.  A null result or any
	 * Exception thrown marks this Object as failed; after a null result the
	 * manager tries the next Object, an Exception is passed on to the caller.
	 * 
	 * @Param Object - can be anything that makes sense for this operation.
	 */

	Object perform(Object param) throws Exception;
	

	/**
	 * Called by the FailoverManager to notify this Object of a change of its
	 * state (restored, failed, added or removed).
	 * 
	 * @Param FailoverManager - the FailoverManager that is managing this
	 * @Param int - one of the FC_* notification codes
	 */
	
	void notifyFailure(FailoverManager fm, int notification);


}
