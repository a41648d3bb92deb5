package com.rensanix.rsmt.agent.transformers.methodregister;

import com.rensanix.rsmt.agent.ITransformer;
import com.rensanix.rsmt.agent.RsmtTransformer;
import com.rensanix.rsmt.event.EventBroadcaster;
import com.rensanix.rsmt.event.RsmtUtils;

import rsmt.org.objectweb.asm.Opcodes;
import rsmt.org.objectweb.asm.Type;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.InsnNode;
import rsmt.org.objectweb.asm.tree.LabelNode;
import rsmt.org.objectweb.asm.tree.LdcInsnNode;
import rsmt.org.objectweb.asm.tree.MethodInsnNode;
import rsmt.org.objectweb.asm.tree.MethodNode;
import rsmt.org.objectweb.asm.tree.TryCatchBlockNode;

/**
 * Wraps each method body in a try/catch block that reports the uncaught
 * exception via {@link EventBroadcaster} and then rethrows it.
 */
public class TryCatchWrapperTransformer implements ITransformer {

    /**
     * Factory wrapping this transformer under a display name.
     */
    public static RsmtTransformer $() {
        return new RsmtTransformer(
                "uncaught exception wrapper transformer",
                new TryCatchWrapperTransformer());
    }
    
    /**
     * LabelNodes must begin and terminate try/catch blocks, so these labels must
     * be inserted into the code
     * 
     * @param cn
     * @param mn
     * @return the label inserted at the start of the method, or in a constructor right after
     *         its this/super call
     */
    private LabelNode injectInsertionPoint(ClassNode cn, MethodNode mn){
        LabelNode insertionPoint = new LabelNode();
        mn.instructions.insertBefore(
                TransformationHelper.getInstructionInsertionPoint(cn, mn),
                insertionPoint);
        return insertionPoint;
    }
    
    /**
     * Wraps the method body from tryInsertionPoint to its end in a try block
     * catching all throwables, and appends a handler that reports the
     * exception and rethrows it
     * 
     * @param cn
     * @param mn
     * @param methodId
     * @param tryInsertionPoint
     */
    private void wrapMethodInTryCatchBlock(ClassNode cn, MethodNode mn,String methodId,LabelNode tryInsertionPoint){

    	// The new block is appended after any existing try/catch blocks, so the JVM consults the
    	// method's own handlers first and this one sees only exceptions they let through.
    	LabelNode tryBegin = new LabelNode();
    	LabelNode tryEnd = new LabelNode();
    	LabelNode handlerBegin = new LabelNode();
        LabelNode insertionPoint = new LabelNode();
        
        /*
         * insert try/catch labels to delimit the try block
         */
        mn.instructions.insertBefore(tryInsertionPoint,tryBegin);
        // tryEnd is placed before the handler so the handler lies outside its own protected range;
        // otherwise its rethrow would be caught again by itself.
        mn.instructions.add(tryEnd);
        mn.instructions.add(handlerBegin);
        mn.instructions.add(insertionPoint);
        
        /*
         * build the TryCatchBlockNode to wrap the method body within a try
         * catch block
         */
        TryCatchBlockNode tryCatch = new TryCatchBlockNode(
        		tryBegin,//starts before mn instructions
        		tryEnd,//ends after exiting mn instructions
        		handlerBegin,
        		Type.getInternalName(Throwable.class));//catches all throwables
        //inject try/catch block into the method instructions
        mn.tryCatchBlocks.add(tryCatch);
        
        // Stack comments list the top first. On handler entry the stack holds only the caught
        // exception; this copy is kept for the rethrow.
        mn.instructions.insertBefore(insertionPoint,new InsnNode(Opcodes.DUP));//[ex ex]
        mn.instructions.insertBefore(insertionPoint,new LdcInsnNode(methodId));//[mId ex ex]
        // DUP2_X1 then POP2 reorders the stack so that uncaught receives the id below the
        // exception, matching its (String, Throwable) parameter order.
        mn.instructions.insertBefore(insertionPoint,new InsnNode(Opcodes.DUP2_X1));//[mId ex ex mId ex]
        mn.instructions.insertBefore(insertionPoint,new InsnNode(Opcodes.POP2));//[ex mId ex]
        mn.instructions.insertBefore(insertionPoint,new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                Type.getInternalName(EventBroadcaster.class),
                "uncaught",
                Type.getMethodDescriptor(
                        Type.VOID_TYPE, //return void
                        Type.getType(String.class),
                        Type.getType(Throwable.class)),
                false));//call uncaught(methodId, exceptionInstance)
        // The handler never falls through; it always rethrows the preserved exception.
        mn.instructions.insertBefore(insertionPoint,new InsnNode(Opcodes.ATHROW));//continue to throw the exception
    }
    
    /**
     * wraps a method in a try/catch block
     * 
     * @param classId
     * @param cn
     * @param mn
     * @return false for a method without instructions, which is left alone, else true
     */
    private boolean transformMethod(String classId,ClassNode cn, MethodNode mn) {
        if(mn.instructions.size()==0){
            return false;
        }

        LabelNode insertionPoint = injectInsertionPoint(cn, mn);

        // The same hashMethod scheme as ControlFlowTrackingTransformer, so both report a method
        // under the same id.
        String methodId = RsmtUtils.hashMethod(classId, mn.name, mn.desc);

        wrapMethodInTryCatchBlock(cn, mn, methodId, insertionPoint);
        
        return true;
    }
    
    @Override
    public boolean transform(String classId, ClassNode cn) {
        if(cn.methods == null){
            return false;
        }
        
        boolean transformed = false;
        
        for(MethodNode mn:cn.methods){
            // Every method with instructions counts as transformed.
            transformed |= transformMethod(classId, cn, mn);
        }
        
        return transformed;
    }
}
