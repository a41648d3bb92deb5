/*
 * Runs each registered transformer in insertion order over one shared ClassNode, so every stage
 * sees the changes of the stages before it, and reports true if any stage reported a change.
 */
package com.rensanix.rsmt.agent.transformers;

import com.rensanix.rsmt.agent.ITransformer;

import java.util.ArrayList;
import java.util.List;

import rsmt.org.objectweb.asm.tree.ClassNode;

public class TransformationPipeline {
	
	private final List<ITransformer> pipeline = new ArrayList<ITransformer>();
	
	public boolean transform(
			String resourceUrl, 
			ClassNode cn
			){
		
		boolean wasTransformed = false;
		
		for(ITransformer transformer:pipeline) {
			// The |= does not short-circuit, so every stage still runs after one has returned
			// true.
			wasTransformed |= transformer.transform(resourceUrl,cn);
		}
		
		return wasTransformed;
	}
	
	public void clearPipeline() {
		pipeline.clear();
	}
	
	public void addPipelineStage(ITransformer transformer) {
		this.pipeline.add(transformer);
	}
	
}
