/*
 * premain runs before the application's main: it reads the settings, configures logging, hands the
 * Instrumentation to RsmtClassRedefiner and registers a listener that feeds reported events to a
 * CalltraceBuilder. It then assembles six transformation stages into one pipeline and registers a
 * ClassFileTransformer. For each class that is loaded for the first time by a non-bootstrap loader
 * and does not belong to an excluded package, the transformer parses the bytes, registers the
 * class to get its ID, runs the pipeline and, if the pipeline reports a change, writes the new
 * bytes, stores them with the redefiner and returns them.
 */
package com.rensanix.rsmt.agent;

import com.rensanix.rsmt.agent.transformation.RsmtTransformationHelper;
import com.rensanix.rsmt.agent.transformers.RsmtClassRedefiner;
import com.rensanix.rsmt.agent.transformers.TransformationPipeline;
import com.rensanix.rsmt.agent.transformers.methodregister.ControlFlowTrackingTransformer;
import com.rensanix.rsmt.agent.transformers.methodregister.MethodExitTransformer;
import com.rensanix.rsmt.agent.transformers.methodregister.PrinterTransformer;
import com.rensanix.rsmt.agent.transformers.methodregister.TryCatchWrapperTransformer;
import com.rensanix.rsmt.agent.transformers.tracer.RsmtControlFlowTracer;
import com.rensanix.rsmt.agent.transformers.trycatchwrapper.CatchBlockRethrowTransformer;
import com.rensanix.rsmt.callgraph.GraphBuildingListener;
import com.rensanix.rsmt.calltrace.CalltraceBuilder;
import com.rensanix.rsmt.event.EventBroadcaster;
import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.logging.Logger;
import com.rensanix.rsmt.naming.NameRegistry;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import rsmt.org.objectweb.asm.tree.ClassNode;

/**
 * The agent's start: joins the transformation pipeline to the JVM and the events to the
 * call-trace builder.
 */
public class RsmtAgent {

	private static final Logger logger = Logger.getLogger();

	public static void premain(String args, Instrumentation inst) {
		// Read first, because the logger and the CalltraceBuilder both take it.
		RsmtAgentConfiguration config = RsmtAgentConfiguration.acquire();
		Logger.configure(config);
		RsmtClassRedefiner.registerInstrumentation(inst);
		EventBroadcaster.registerListener(new GraphBuildingListener(new CalltraceBuilder(config)));

		TransformationPipeline pipeline = new TransformationPipeline();
		pipeline.addPipelineStage(ControlFlowTrackingTransformer.$());
		pipeline.addPipelineStage(MethodExitTransformer.$());
		pipeline.addPipelineStage(new CatchBlockRethrowTransformer());
		pipeline.addPipelineStage(TryCatchWrapperTransformer.$());
		pipeline.addPipelineStage(RsmtControlFlowTracer.getControlFlowTraceTransformer());
		pipeline.addPipelineStage(PrinterTransformer.$("transformed class"));

		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
					ProtectionDomain protectionDomain, byte[] classfileBuffer) {
				// A null loader means the bootstrap loader; classBeingRedefined is set on a
				// redefinition, such as a revertChanges call, whose bytes then pass through as
				// given; null keeps the class's bytes unchanged.
				if (className == null || loader == null || classBeingRedefined != null) {
					return null;
				}
				try {
					ClassNode cn = RsmtUtils.read(classfileBuffer);
					// Checked before registering, so excluded classes never get an ID.
					if (!RsmtTransformationHelper.isSafeToTransform(cn)) {
						return null;
					}
					String classId = NameRegistry.registerClass(classfileBuffer, loader, className, cn);
					// A false result leaves the class as loaded.
					if (!pipeline.transform(classId, cn)) {
						return null;
					}
					// Passing the defining loader lets frame computation read superclass files
					// through that loader.
					byte[] transformed = RsmtTransformationHelper.getClassBytes(cn, loader);
					RsmtClassRedefiner.registerClassBytes(className, transformed);
					return transformed;
				} catch (Throwable t) {
					logger.error("left %s as loaded: %s", className, t);
					return null;
				}
			}
		});
	}
}
