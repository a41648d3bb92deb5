/*
 * Builds a transformer named after this class that runs ControlFlowPathLabeler.
 */
package com.rensanix.rsmt.agent.transformers.tracer;

import com.rensanix.rsmt.agent.RsmtTransformer;

public class RsmtControlFlowTracer {
	
	public static RsmtTransformer getControlFlowTraceTransformer(){
		return new RsmtTransformer(
				RsmtControlFlowTracer.class.getName(),
				new ControlFlowPathLabeler());
	}

}
