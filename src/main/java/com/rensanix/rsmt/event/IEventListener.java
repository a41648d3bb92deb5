/*
 * Callbacks fired on method entry, return, catch, uncaught throw and basic block execution, each
 * keyed by hash strings.
 */
package com.rensanix.rsmt.event;

public interface IEventListener {

	void reset();
	
	boolean postEntry(String methodHash);
	
	boolean preReturn(String methodHash);
	
	boolean postCatch(String methodHash,Throwable t);
	
	boolean uncaught(String methodHash,Throwable t);
	
	boolean postControlFlowPathTaken(String basicBlockHash);
}
