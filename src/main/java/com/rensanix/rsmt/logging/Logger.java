/*
 * Prints leveled messages to standard output, tagging each with the level and the current thread
 * name. For example, info("x=%d", 3) on thread main prints "[INFO][in thread main]  x=3".
 */
package com.rensanix.rsmt.logging;

import com.rensanix.rsmt.agent.RsmtAgentConfiguration;

public class Logger {

	public static void configure(RsmtAgentConfiguration configuration) {
	}
	
	private static void log(String level,String format,Object ... args){
		System.out.println(String.format("[%s][in thread %s]  %s",level,Thread.currentThread().getName(),String.format(format, args)));
	}
	
	/**
	 * Instances hold no state, so handing out a new one on every call changes nothing.
	 */
	public static Logger getLogger(){
		return new Logger();
	}
	
	public void fatal(String format,Object ... args){
		log("FATAL",format,args);
	}
	
	public void error(String format,Object ... args){
		log("ERROR",format,args);
	}
	
	public void warn(String format,Object ... args){
		log("WARN",format,args);
	}
	
	public void info(String format,Object ... args){
		log("INFO",format,args);
	}
	
	public void trace(String format,Object ... args){
		log("TRACE",format,args);
	}
}
