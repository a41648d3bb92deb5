/*
 * Counts, per thread, how often each short chain of nested calls occurs beneath a configured entry
 * method, then writes those counts to a file. postEntry starts tracking a thread once the method
 * on top of its stack has a readable name containing an entry-point string, and records the stack
 * size at that moment. Deeper entries are then counted through visitStack. When an exit event
 * finds the stack one frame shorter than the recorded size, the thread's state is removed and dump
 * writes the report.
 */
package com.rensanix.rsmt.calltrace;

import com.rensanix.rsmt.agent.RsmtAgentConfiguration;
import com.rensanix.rsmt.callgraph.GraphBuildingListener;
import com.rensanix.rsmt.logging.Logger;
import com.rensanix.rsmt.naming.MethodName;
import com.rensanix.rsmt.naming.NameRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import rsmt.org.apache.commons.io.FileUtils;

public class CalltraceBuilder implements GraphBuildingListener.StackStateVisitor {

	private static final Logger logger = Logger.getLogger();
	
	/**
	 * Each thread reads and writes only its own key, but the maps are shared by every thread, so
	 * they are concurrent.
	 */
	private final Map<Thread,Map<Trace,AtomicLong>> threadsToCounts = new ConcurrentHashMap<>();
	/**
	 * Stack size when the entry method was detected, so the entry method sits at index size-1.
	 */
	private final Map<Thread,Integer> threadsToDepths = new ConcurrentHashMap<>();
	private final Set<String> entryPoints = new HashSet<>();
	
	/**
	 * Volatile so a call from another thread is seen. Only visitStack checks it, so entry
	 * detection and dumping still run after disable.
	 */
	private volatile boolean enabled = true;
	
	public void disable(){
		enabled = false;
	}

	private void visitStack(
			List<String> stack,
			final int entrypointDepth
			) {
		
		if(!enabled){
			return;
		}
		
		Thread t = Thread.currentThread();
		Map<Trace,AtomicLong> edgeCounts = threadsToCounts.get(t);
		
		if(edgeCounts==null){
			edgeCounts = new HashMap<>();
			threadsToCounts.put(t,edgeCounts);
		}
		
		//start DEPTH entries below the top of the stack
		int startingIndex = stack.size()-DEPTH;

		//move the index up if it is leaving out the entrypoint
		if(startingIndex<entrypointDepth){
			// Example: entry recorded at size 3 (index 2), stack size 5, DEPTH 10 gives -5, raised
			// to 2, so suffixes of length 3, 2 and 1 are counted. Traces always end at the top
			// frame and never go below the entry method or past DEPTH frames.
			startingIndex = entrypointDepth-1;
		}
		
		//never allow the above logic to generate an invalid index
		if(startingIndex<0){
			startingIndex = 0;
		}
		
		// With DEPTH of 0 or less, the start index is at least the stack size, so nothing is
		// counted.
		for(int i=startingIndex;i<stack.size();i++){
			
			List<String> subtrace = stack.subList(i, stack.size());
			// The subList view is copied into the Trace's own array, so later pushes and pops
			// leave stored keys unchanged.
			Trace trace = new Trace(subtrace);
			
			AtomicLong count = edgeCounts.get(trace);
			
			if(count == null){
				count = new AtomicLong(0);
				edgeCounts.put(trace, count);
			}
			
			count.incrementAndGet();
		}
	}
	
	/**
	 * Longest trace counted, in frames; also the number of depth sections dump writes.
	 */
	private final int DEPTH;
	
	private final long PRINT_THRESHOLD;
	
	public CalltraceBuilder(RsmtAgentConfiguration config){
		entryPoints.addAll(Arrays.asList(config.getEntryPoints()));
		
		DEPTH = config.getCallTraceDepth();
		PRINT_THRESHOLD = config.getListExcessivelyCalledClassesThreshold();
	}

	private static String getStackEntry(Stack<String> stack,int offset){
		return stack.get(stack.size()-1+offset);
	}
	
	private Map<String,Boolean> matchCache = new ConcurrentHashMap<>();
	
	private boolean isEntryPoint(String methodHash){
		
		// Both outcomes are cached, so a hash normally resolves its name once. Matching is by
		// substring, so one entry string can match many methods.
		if(matchCache.containsKey(methodHash)){
			return matchCache.get(methodHash);
		}
		
		String name = NameRegistry.getHumanReadable(methodHash);
		
		for(String entryPoint:entryPoints){
			if(name.contains(entryPoint)){
				logger.info("found entrypoint: " + name);
				matchCache.put(methodHash, true);
				return true;
			}
		}
		
		matchCache.put(methodHash, false);
		return false;
	}
	
	@Override
	public void postEntry(Stack<String> currentCallStack) {

		String top = getStackEntry(currentCallStack,0);
		
		Map<Trace,AtomicLong> counts = threadsToCounts.get(
				Thread.currentThread());
		
		if(counts==null){
			
			boolean match = isEntryPoint(top);
			
			if(!match){
				return;
			}
			
			threadsToCounts.put(
					Thread.currentThread(),
					new HashMap<Trace,AtomicLong>()
					);
			
			threadsToDepths.put(
					Thread.currentThread(),
					currentCallStack.size()
					);
		}
		
		final int startingStackSize = threadsToDepths.get(
				Thread.currentThread()
				);
		
		final int delta = currentCallStack.size() - startingStackSize;
		
		if(delta<0){
			logger.error(
					"ERROR: current stack size of %d undershoots starting stack size of %d\n",
					currentCallStack.size(),
					startingStackSize
					);
			
			return;
		}
		
		// The entry method's own entry gives delta 0 and is not counted; only calls beneath it
		// are.
		if(delta==0){
			return;
		}
		
		visitStack(currentCallStack,startingStackSize);
	}
	
	private void dump(Map<Trace,AtomicLong> counts){
		
		// Relative path under the working directory; the random UUID keeps repeated dumps from one
		// thread apart.
		File f = new File("threads/"
				+Thread.currentThread().getName()
				+"-trace"
				+"-"
				+UUID.randomUUID().toString()
				+".trace");
		
		StringBuilder sb = new StringBuilder();
		
		Set<String> entries = new HashSet<>();
		
		Map<String,Long> methodCallCounts = new HashMap<>();
		
		for(int i=1;i<=DEPTH;i++){
			sb.append("traces of depth "+i+"\n");
			
			for(Trace t:counts.keySet()){

				if(t.size()!=i){
					continue;
				}
				
				// Length-1 traces are exactly per-method call counts, keyed by internal class
				// name, method name and descriptor joined by spaces.
				if(t.size()==1){
					String hash = t.getTrace()[0];
					
					MethodName n = NameRegistry.getMethodName(hash);
					
					methodCallCounts.put(
							n.getClassName().getInternalClassName()
							+" "+n.getMethodName()
							+" "+n.getMethodDesc(), 
							counts.get(t).get()
							);
				}
				
				for(String s:t.getTrace()){
					sb.append(s);
					sb.append(" ");
					
					entries.add(s);
				}
				
				sb.append(counts.get(t).get());
				
				sb.append("\n");
			}
			
			sb.append("\n");
		}
		
		sb.append("\ndictionary:\n");
		
		for(String entry:entries){
			sb.append(NameRegistry.getHumanReadable(entry));
			sb.append("\n");
		}
		
		sb.append("printing methods called > "+PRINT_THRESHOLD+" times:\n");
		
		Set<String> classes = new HashSet<>();
		
		for(String methodName:methodCallCounts.keySet()){
			long count = methodCallCounts.get(methodName);
			
			// Strictly greater: with a threshold of 1000, a method called 1000 times is left out
			// and one called 1001 times is listed.
			if(count>PRINT_THRESHOLD){
				sb.append("\t"+methodName+" was called "+count+" times\n");
				
				String[] parts = methodName.split(" ");
				classes.add(parts[0]);
			}
		}
		
		sb.append("\n");

		sb.append("printing classes containing a method called > "
				+PRINT_THRESHOLD+" times:\n");
		
		for(String c:classes){
			sb.append("\t"+c+"\n");
		}
		
		sb.append("\n");
		
		sb.append("printing ignore prefixes\n");
		
		// Classes are joined by commas with no trailing comma; HashSet order is unspecified.
		Iterator<String> i = classes.iterator();
			
		while(i.hasNext()){
			String s = i.next();
			
			sb.append(s);
			
			if(i.hasNext()){
				sb.append(",");
			}
		}
		
		sb.append("\n\n");
		
		try {
			FileUtils.writeStringToFile(f, sb.toString());
		} catch (IOException e) {
			// Write failures surface unchecked in the instrumented call, after the thread's state
			// is already gone.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void postControlFlow(Stack<String> currentCallStack) {
	}

	private void postMethodExit(
			Stack<String> currentCallStack
			){
		Map<Trace,AtomicLong> counts = threadsToCounts.get(
				Thread.currentThread()
				);
		
		if(counts==null){
			return;
		}
		
		final int startingStackSize = threadsToDepths.get(
				Thread.currentThread()
				);
		
		final int delta = currentCallStack.size() - startingStackSize;
		
		if(delta == -1){
			//it is time to dump a stack and delete the map
			
			threadsToCounts.remove(Thread.currentThread());
			threadsToDepths.remove(Thread.currentThread());
			
			// State is removed before dump, so a failed write still lets the thread start a fresh
			// trace at its next entry point.
			dump(counts);
		}
		else if(delta<-1){
			logger.error(
					"ERROR: expected a delta of at least -1 but found %d\n",
					delta
					);
		}
	}
	
	@Override
	public void postReturn(Stack<String> currentCallStack) {
		postMethodExit(currentCallStack);
	}

	@Override
	public void postCatch(Stack<String> currentCallStack,Throwable t) {
		postMethodExit(currentCallStack);
	}

	@Override
	public void postUncaught(Stack<String> currentCallStack, Throwable t) {
		postMethodExit(currentCallStack);
	}
}
