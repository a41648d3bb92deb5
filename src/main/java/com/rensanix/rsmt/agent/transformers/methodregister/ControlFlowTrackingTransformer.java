package com.rensanix.rsmt.agent.transformers.methodregister;

import com.rensanix.rsmt.agent.ITransformer;
import com.rensanix.rsmt.agent.RsmtTransformer;
import com.rensanix.rsmt.event.EventBroadcaster;
import com.rensanix.rsmt.event.RsmtUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.Type;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.FieldInsnNode;
import rsmt.org.objectweb.asm.tree.FieldNode;
import rsmt.org.objectweb.asm.tree.InsnList;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

/**
 * Adds a static String field holding the method id for each method of a class
 * and injects a call to {@link EventBroadcaster} at the start of each method
 * body that reports entry into that method.
 */
public class ControlFlowTrackingTransformer implements ITransformer {
	
	/*
	 * Per-class state mapping each method to the field holding its id
	 */
	private static class ClassAnalysisContext {
		/**
		 * Filled by addMethodIdFields and read by addEntryCalls, so field creation must run first
		 * for every method of the same ClassNode.
		 */
		private final Map<MethodNode,FieldNode>methodsToFieldTags = new HashMap<MethodNode, FieldNode>();
		
		/**
		 * given a field name, returns the field with the specified name if it
		 * exists in the specified class
		 * 
		 * @param cn
		 *            a class
		 * @param fieldName
		 *            the name of a field
		 * @return null if cn lacks a field named fieldName
		 */
		private static FieldNode getExisting(ClassNode cn, String fieldName) {
			List<FieldNode> fields = cn.fields;

			if (fields == null) {
				return null;
			}

			for (FieldNode f : fields) {
				if (f.name.equals(fieldName)) {
					return f;
				}
			}

			return null;
		}
		
		/**
		 * Returns true if at least one method got an entry call.
		 */
		private boolean addEntryCalls(ClassNode cn){
			if(cn.methods == null){
				return false;
			}
			
			boolean modified = false;
			
			for(MethodNode mn:cn.methods){
				modified |= addEntryCalls(cn,mn);
			}
			
			return modified;
		}
		
		private boolean addEntryCalls(ClassNode cn, MethodNode mn){
			if(mn.instructions == null){
				return false;
			}
			// Methods without a body, such as abstract or native ones, have nothing to insert into
			// and are left unchanged.
			if(mn.instructions.size()==0){
				return false;
			}
			
			InsnList injectThese = new InsnList();
			// methodsToFieldTags.get(mn) must be non-null, which holds only after
			// addMethodIdFields has run on this same ClassNode.
			injectThese.add(new FieldInsnNode(
					Opcodes.GETSTATIC, 
					cn.name, 
					methodsToFieldTags.get(mn).name, 
					Type.getDescriptor(String.class)));
			injectThese.add(new MethodInsnNode(
					Opcodes.INVOKESTATIC, 
					Type.getType(EventBroadcaster.class).getInternalName(), 
					"methodEnter", 
					Type.getMethodDescriptor(
							Type.VOID_TYPE, 
							Type.getType(String.class)),//methodId
					false));
			
			// The entry report runs where the uncaught wrapper's range starts: before the first
			// original instruction, or in a constructor right after its this/super call.
			mn.instructions.insertBefore(TransformationHelper.getInstructionInsertionPoint(cn, mn), injectThese);
			
			return true;
		}
		
		private boolean addMethodIdFields(String classId,ClassNode cn){
			if(cn.methods == null){
				return false;
			}
			
			boolean modified = false;
			
			for(MethodNode mn:cn.methods){
				// Every method gets a field, including bodiless ones, so the result is true
				// whenever the class has at least one method.
				modified = true;
				
				// The id hashes the class id, name and descriptor, so overloads with different
				// descriptors get distinct ids.
				String methodId = RsmtUtils.hashMethod(classId, mn.name, mn.desc);
				
				FieldNode f = acquireFieldForMethod(
						cn, 
						methodId, 
						"methodId");
				
				methodsToFieldTags.put(mn, f);
			}
			
			return modified;
		}

		/**
		 * builds a field name for a field associated with a particular method
		 * 
		 * @param methodId
		 *            a string identifier for a method
		 * @param purpose
		 *            the purpose the field serves (can be any identifier)
		 * @return the name of the field
		 */
		private static String getFieldNameForMethod(String methodId,
				String purpose) {
			// For example, methodId "a+b/c=" gives "aplbfsceq_methodId".
			return sanitizeMethodId(methodId) + "_" + purpose;
		}

		/**
		 * adds a public static final String field to cn whose name is based on
		 * a methodId and whose value is that methodId
		 * 
		 * @param cn
		 *            the class to add the field to
		 * @param methodId
		 *            a string identifier for a method
		 * @param purpose
		 *            the purpose the field serves
		 * @return the added field
		 */
		private static FieldNode acquireFieldForMethod(ClassNode cn,
				String methodId, String purpose) {
			String fieldName = getFieldNameForMethod(methodId, purpose);

			FieldNode existing = getExisting(cn, fieldName);

			if (existing != null) {
				// A name collision, such as from transforming the same class twice, aborts the
				// transformation.
				throw new RuntimeException("class " + cn.name
						+ " already contains a field with name " + fieldName);
			}

			// The final static field carries methodId as its constant value, so it needs no static
			// initializer code.
			FieldNode f = new FieldNode(
					Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
					fieldName,
					Type.getDescriptor(String.class), 
					null,
					methodId);

			if (cn.fields == null) {
				cn.fields = new ArrayList<FieldNode>();
			}

			cn.fields.add(f);

			return f;
		}

		private static String sanitizeMethodId(String methodId) {
			// '/' may not appear in a class-file field name, so these characters are spelled out.
			return methodId.replace("+", "pl").replace("/", "fs").replace("=",
					"eq");
		}
	}
	
	@Override
	public boolean transform(String classId, ClassNode cn) {
		boolean modified = false;
		
		ClassAnalysisContext c = new ClassAnalysisContext();
		
		// Must precede addEntryCalls, which looks up the fields created here.
		modified |= c.addMethodIdFields(classId,cn);
		modified |= c.addEntryCalls(cn);
		
    	System.out.printf("encountered class %s: %s\n",classId,cn.name);
		for(MethodNode mn:cn.methods){
	    	System.out.printf("\tencountered method %s: %s %s %s\n",
	    			RsmtUtils.hashMethod(classId, mn.name, mn.desc),
	    			cn.name,
	    			mn.name,
	    			mn.desc);
		}
		
		if(modified){
	    	System.out.printf("*** one or more changes made to %s\n",cn.name);
		}
    	
    	return modified;
	}
	
    /**
     * Factory wrapping this transformer under a display name.
     */
    public static RsmtTransformer $() {
        return new RsmtTransformer(
                "registration transformer", 
                new ControlFlowTrackingTransformer());
    }
}
