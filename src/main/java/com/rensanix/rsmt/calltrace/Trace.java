/*
 * Key for a sequence of method hashes: the list is copied into an array and its hash computed once
 * with multiplier 31337, so map lookups never rehash. Equality compares length, then each string
 * in order.
 */
package com.rensanix.rsmt.calltrace;

import java.util.List;

public class Trace {

	private final String[] trace;
	private final int hash;
	
	public Trace(List<String> trace){
		this.trace = trace.toArray(new String[trace.size()]);
		hash = hashOnce();
	}
	
	@Override
	public boolean equals(Object o){
		
		if(!(o instanceof Trace)){
			return false;
		}
		
		Trace t = (Trace)o;
		
		// Differing cached hashes reject quickly before the element scan.
		if(t.hash != this.hash){
			return false;
		}
		
		if(t.trace.length != this.trace.length){
			return false;
		}
		
		for(int i=0;i<this.trace.length;i++){
			if(!t.trace[i].equals(this.trace[i])){
				return false;
			}
		}
		
		return true;
	}
	
	private int hashOnce(){
		final int PRIME = 31337;
		
		int hash = 0;
		
		for(String s:trace){
			hash = (hash*PRIME) + s.hashCode();
		}
		
		return hash;
	}
	
	@Override
	public int hashCode(){
		return hash;
	}

	public String[] getTrace() {
		return trace;
	}
	
	public int size(){
		return trace.length;
	}
}
